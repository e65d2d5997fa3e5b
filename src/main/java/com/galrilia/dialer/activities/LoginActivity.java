/*
 * Shows an email and password form, keeps the Next button disabled until the email passes
 * validation and the password is non-empty, and signs in through Amplify Auth when Next is
 * pressed. The activity is the text watcher on both fields, so every edit clears the error label
 * and re-runs the same check in updateUI. A completed sign-in clears the stored preferences when
 * the email differs from the saved account, then opens the jobs screen. A failure maps the root
 * cause's class name to a message in the error label.
 */
package com.galrilia.dialer.activities;

import static com.galrilia.dialer.Constants.LOG_TAG;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.amplifyframework.core.Amplify;
import com.galrilia.dialer.R;
import com.galrilia.dialer.utils.AppPreferences;
import com.galrilia.dialer.utils.MiscUtils;
import com.galrilia.dialer.utils.UIUtils;

public class LoginActivity extends BaseActivity implements
    TextWatcher {
  public AppCompatEditText ebEmail;
  public AppCompatEditText ebPassword;
  public AppCompatButton btnNext;
  public AppCompatTextView lbError;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);


    ebEmail = findViewById(R.id.ebEmail);
    ebPassword = findViewById(R.id.ebPassword);
    lbError = findViewById(R.id.lbError);
    btnNext = findViewById(R.id.btn_next);

    // Registering the activity on both fields makes afterTextChanged run for an edit in either
    // one, so the button state follows the current values of both.
    ebEmail.addTextChangedListener(this);
    ebPassword.addTextChangedListener(this);

    final TextView linkTextView = findViewById(R.id.lbCreateAccount);
    linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
    linkTextView.setLinkTextColor(Color.GREEN);

    // press the NEXT button
    btnNext.setOnClickListener(view -> {
      handleProgress(true);

      final String email = UIUtils.getEditTextValueAsString(ebEmail, true);
      final String password = UIUtils.getEditTextValueAsString(ebPassword);

      // The result callback and the error callback each turn the progress indicator off first, so
      // it clears whether sign-in completes, stays incomplete or fails.
      Amplify.Auth.signIn(email, password,
          result -> {
            handleProgress(false);
            Log.i(LOG_TAG, result.isSignInComplete() ? "Sign in succeeded" : "Sign in not complete");
            if (result.isSignInComplete()) {
              // reset stored preferences when a different account signs in
              AppPreferences prefs = new AppPreferences(getApplicationContext());
              String user = prefs.getAccount();
              // On a first sign-in with no stored account the comparison fails, so preferences are
              // reset and the new email is stored as the account.
              if (!TextUtils.equals(email, user)) {
                prefs.resetPreferences();
                prefs.setAccount(email);
              }

              // go to Jobs screen
              UIUtils.goToActivity(this, CallJobsActivity.class, true);
            }
          },
          error -> {
            handleProgress(false);
            Log.e(LOG_TAG, error.toString());

            // Only the root cause's simple class name picks the message, e.g. a chain ending in
            // UnknownHostException shows the invalid-host string. A null root cause leaves the
            // label as it was.
            Throwable cause = MiscUtils.findRootCause(error);
            if (cause != null) {
              String message;
              switch(cause.getClass().getSimpleName()) {
                case "NotAuthorizedException":
                  message = getString(R.string.login_error_invalid_credentials);
                  break;
                case "UnknownHostException":
                  message = getString(R.string.login_error_invalid_host);
                  break;
                default:
                  message = cause.getLocalizedMessage();
              }
              // Copied into an effectively final local because the runOnUiThread lambda cannot
              // capture the reassigned message variable.
              String finalMessage = message;
              // post error message
              runOnUiThread(() -> {
                lbError.setText(finalMessage);
                lbError.setSelected(true);  // make scroll running
              });
            }
          });
    });

    // Run once at start so the button state matches whatever the fields hold when the screen
    // opens.
    updateUI();
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {}

  @Override
  public void afterTextChanged(Editable s) {
    updateUI();
  }

  public final void updateUI() {
    // Clearing the error here means any edit to either field removes the last sign-in error.
    lbError.setText(null);
    // For example, a valid email with an empty password leaves Next disabled.
    btnNext.setEnabled(MiscUtils.validateEmail(UIUtils.getEditTextValueAsString(ebEmail)) &&
        !TextUtils.isEmpty(UIUtils.getEditTextValueAsString(ebPassword)));
  }

}
