/*
 * Collects the user's own phone number with a country code picker and stores it in AppPreferences.
 * On start it fills the picker from the stored number. If none is stored and a phone permission is
 * granted, it uses the line number reported by TelephonyManager and saves that too. The picker
 * enables Next only while the number is valid. A "settings" intent extra chooses between two
 * flows: returning the saved number as an activity result, or saving it and moving on to the
 * disclaimer screen. Back navigation is blocked while no number is stored.
 */
package com.galrilia.dialer.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.galrilia.dialer.Constants;
import com.galrilia.dialer.R;
import com.galrilia.dialer.utils.AppPreferences;
import com.galrilia.dialer.utils.UIUtils;
import com.hbb20.CountryCodePicker;

public class SetupANIActivity extends BaseActivity {

  public CountryCodePicker mCCPicker;
  public EditText mPhoneNumberEdit;
  public Button mNextButton;

  public AppPreferences prefs;

  @Override
  public void onBackPressed() {
    // prevent going back until a phone number is set
    if (!TextUtils.isEmpty(prefs.getPhoneNum()))
      super.onBackPressed();
  }

  @SuppressLint("HardwareIds")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_setup_ani);

    // initialize privacy dialog
    AppCompatTextView lbNumberPrivacy = findViewById(R.id.lbNumberPrivacy);
    // OR-ing in the underline flag keeps the label's existing paint flags and adds the underline.
    lbNumberPrivacy.setPaintFlags(lbNumberPrivacy.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
    lbNumberPrivacy.setOnClickListener(v -> {
      new AlertDialog.Builder(SetupANIActivity.this, R.style.AppTheme_AlertDialog)
          .setMessage(R.string.setup_ani_dialog_privacy)
          .setPositiveButton(R.string.setup_ani_dialog_ok, (dialog, which) -> dialog.dismiss()).show();
    });


    // initialize Country Code Picker component
    prefs = new AppPreferences(getApplicationContext());
    mCCPicker = findViewById(R.id.ccp);
    mPhoneNumberEdit = findViewById(R.id.ebCarrierNumber);
    mNextButton = findViewById(R.id.btn_next);

    // Binding the edit text lets the picker combine its selected country code with the typed
    // digits, which both the validity listener and getFullNumberWithPlus depend on.
    mCCPicker.registerCarrierNumberEditText(mPhoneNumberEdit);
    mCCPicker.setPhoneNumberValidityChangeListener(isValidNumber -> mNextButton.setEnabled(isValidNumber));

    // get current number
    String phoneNum = prefs.getPhoneNum();
    // A stored number takes precedence, so the device line number is only read when nothing is
    // stored yet.
    if (TextUtils.isEmpty(phoneNum)) {
      TelephonyManager tMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

      // Either permission is enough. If neither is granted, phoneNum stays empty and the user
      // types the number by hand.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED ||
              ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
        phoneNum = tMgr.getLine1Number();  // needs READ_PHONE_NUMBERS or READ_PHONE_STATE
        if (!TextUtils.isEmpty(phoneNum))
          prefs.setPhoneNum(phoneNum);
      }
    }

    // The whole number, including its country code, is handed to the picker to preset both the
    // country and the digits.
    if (!TextUtils.isEmpty(phoneNum))
      mCCPicker.setFullNumber(phoneNum);

    // The flag defaults to false, so a launch without the extra takes the first-setup branch.
    if (getIntent().getBooleanExtra("settings", false)) {
      // opened from Settings activity
      mNextButton.setText(R.string.settings_button_save);
      mNextButton.setOnClickListener(view -> {
        final String fullPhone = mCCPicker.getFullNumberWithPlus();
        // Storing first matters because onBackPressed only lets the activity close once a
        // non-empty number is stored.
        prefs.setPhoneNum(fullPhone);

        Intent intent = new Intent();
        intent.putExtra(Constants.INTENT_RESULT_PHONE_KEY, fullPhone);
        // The caller receives the saved number in the result intent under INTENT_RESULT_PHONE_KEY.
        setResult(RESULT_OK, intent);
        onBackPressed();
      });
    } else {
      mNextButton.setOnClickListener(view -> {
        // save number
        prefs.setPhoneNum(mCCPicker.getFullNumberWithPlus());
        // go to disclaimer acceptance screen
        UIUtils.goToActivity(this, DisclaimerActivity.class);
      });
    }
  }

}
