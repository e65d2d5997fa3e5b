/*
 * Screen that asks the user to grant the overlay permission, or to opt out of it, before moving on
 * to CallJobsActivity. The next button is enabled only when the skip checkbox is ticked or
 * MiscUtils.checkAppOnTopPermission returns true; this is re-checked whenever the checkbox changes
 * and when the settings screen returns. Tapping the settings label opens the system overlay
 * settings for this package, and the next button saves the skip choice to AppPreferences before
 * leaving.
 */
package com.galrilia.dialer.activities;

import static com.galrilia.dialer.Constants.INTENT_REQUEST_CODE_APP_TOP;
import static com.galrilia.dialer.Constants.LOG_TAG;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;

import com.galrilia.dialer.R;
import com.galrilia.dialer.utils.AppPreferences;
import com.galrilia.dialer.utils.MiscUtils;
import com.galrilia.dialer.utils.UIUtils;

public class AppOnTopPermission extends AppCompatActivity implements View.OnClickListener {

    public AppCompatCheckBox cbSkipOnTop;
    public AppCompatButton btnNext;
    public AppPreferences preferences;

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with the on-top request code re-check the button; other request codes are
        // ignored.
        switch (requestCode) {
            case INTENT_REQUEST_CODE_APP_TOP:
                runOnUiThread(() -> btnNext.setEnabled(cbSkipOnTop.isChecked() || MiscUtils.checkAppOnTopPermission(AppOnTopPermission.this)));
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) switch (view.getId()) {
            case R.id.lbAppSettings:
                // Below Android M there is no such permission, and the user only sees an error
                // toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                       Uri.parse("package:" + getPackageName())), INTENT_REQUEST_CODE_APP_TOP);
                else {
                    Log.e(LOG_TAG, "Cannot request on-top permission");
                    Toast.makeText(this, "Error launching settings", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btn_next:
                // The skip choice is saved before navigating away, so it is stored even though
                // this screen is left.
                preferences.setSkipOnTop(cbSkipOnTop.isChecked());
                UIUtils.goToActivity(AppOnTopPermission.this, CallJobsActivity.class, true);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_on_top_permission);
        preferences = new AppPreferences(getApplicationContext());
        btnNext = findViewById(R.id.btn_next);
        // Starts disabled until ticking the box or returning from settings re-evaluates it.
        btnNext.setEnabled(false);
        btnNext.setOnClickListener(this);

        cbSkipOnTop = findViewById(R.id.cbSkipOnTop);
        cbSkipOnTop.setChecked(false);
        // Any toggle re-evaluates the button, so unticking disables it again unless the permission
        // check passes.
        cbSkipOnTop.setOnCheckedChangeListener((compoundButton, isChecked) -> updateUI());

        AppCompatTextView lbAppSettings = findViewById(R.id.lbAppSettings);
        lbAppSettings.setClickable(true);
        lbAppSettings.setFocusable(true);
        lbAppSettings.setOnClickListener(this);
    }

    /**
     * Uses the same condition as onActivityResult; runOnUiThread runs it at once on the main
     * thread and posts it from any other thread.
     */
    public final void updateUI() {
        runOnUiThread(() -> {
            btnNext.setEnabled(cbSkipOnTop.isChecked() || MiscUtils.checkAppOnTopPermission(AppOnTopPermission.this));
        });
    }
}
