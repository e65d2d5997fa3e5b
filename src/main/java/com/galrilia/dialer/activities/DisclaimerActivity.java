/*
 * Shows the disclaimer and keeps the Next button disabled until the box is ticked;
 * onNextButtonClick saves acceptance in AppPreferences and opens CallJobsActivity, whose onCreate
 * sends users here until the flag is set.
 */
package com.galrilia.dialer.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.galrilia.dialer.R;
import com.galrilia.dialer.utils.AppPreferences;
import com.galrilia.dialer.utils.UIUtils;

public class DisclaimerActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_disclaimer);

        Button btnNext = findViewById(R.id.btn_next);
        btnNext.setEnabled(false);

        CheckBox cbDisclaimer = findViewById(R.id.cbDisclaimer);

        // The box starts unticked each time the screen is created, so acceptance has to be given
        // again.
        cbDisclaimer.setChecked(false);
        cbDisclaimer.setOnCheckedChangeListener((buttonView, isChecked) -> btnNext.setEnabled(isChecked));
    }

    public void onNextButtonClick(View ignored){
        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
        appPreferences.setDisclaimerAccept(true);

        UIUtils.goToActivity(this, CallJobsActivity.class, true);
    }
}
