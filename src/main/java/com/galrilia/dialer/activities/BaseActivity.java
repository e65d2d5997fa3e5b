package com.galrilia.dialer.activities;

import androidx.appcompat.app.AppCompatActivity;

import com.galrilia.dialer.utils.TDPProgressDialog;

/**
 * Common base of the app's screens: one blocking progress dialog, shown and dismissed on the UI
 * thread, because sign-in and network callbacks call handleProgress.
 */
public class BaseActivity extends AppCompatActivity {

    public TDPProgressDialog mProgressDialog;

    public void handleProgress(boolean show) {
        runOnUiThread(() -> {
            if (show) {
                if (mProgressDialog == null)
                    mProgressDialog = new TDPProgressDialog(this);
                mProgressDialog.show();
            } else if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        });
    }
}
