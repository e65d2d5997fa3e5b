/*
 * Shows a modal progress dialog in the Custom_Dialog style that neither the back key nor an
 * outside touch can dismiss, with its spinner tinted to colorPrimaryDark.
 */
package com.galrilia.dialer.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.galrilia.dialer.R;

public class TDPProgressDialog extends AlertDialog {

    public TDPProgressDialog(Context context) {
        super(context, R.style.Custom_Dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
        ProgressBar progressBar = findViewById(R.id.progressBar);
        // The tint is skipped if the layout has no view with this ID.
        if (progressBar != null) {
            progressBar.getIndeterminateDrawable()
                    .setColorFilter(getContext().getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
        }
    }
}
