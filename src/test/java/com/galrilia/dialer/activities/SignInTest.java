/*
 * Checks sign-in end to end. The launcher entry is the main screen, which sends a user with no
 * session to LoginActivity, and the login form enables Next only for a valid email with a
 * non-empty password. A wrong password shows the invalid-credentials text and stays on the form. A
 * successful sign-in stores the account and clears saved settings only when the account has
 * changed. The error screen is opened as well.
 */
package com.galrilia.dialer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amplifyframework.core.Amplify;
import com.galrilia.dialer.R;
import com.galrilia.dialer.TestSupport;

import org.junit.Test;

public class SignInTest extends TestSupport {

    @Test
    public void newUserLandsOnSignInScreen() throws Exception {
        // The manifest's launcher is the main screen, not the login screen; with no session it
        // finishes in onCreate and starts LoginActivity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(CallJobsActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(launch(CallJobsActivity.class, launcher).get().isFinishing());
        assertEquals(LoginActivity.class, nextStarted());
    }

    @Test
    public void nextNeedsValidEmailAndPassword() {
        LoginActivity login = launch(LoginActivity.class).get();
        assertFalse(login.btnNext.isEnabled());
        login.ebEmail.setText("not-an-email");
        login.ebPassword.setText("secret");
        assertFalse(login.btnNext.isEnabled());
        login.ebEmail.setText(EMAIL);
        assertTrue(login.btnNext.isEnabled());
        login.ebPassword.setText("");
        assertFalse(login.btnNext.isEnabled());
    }

    @Test
    public void wrongPasswordShowsInvalidCredentials() throws Exception {
        LoginActivity login = launch(LoginActivity.class).get();
        login.ebEmail.setText(EMAIL);
        login.ebPassword.setText("wrong");
        login.btnNext.performClick();
        idle();
        assertEquals(login.getString(R.string.login_error_invalid_credentials), login.lbError.getText().toString());
        // A failed sign-in leaves no session and starts no other screen.
        assertNull(Amplify.Auth.getCurrentUser());
        assertNull(nextStarted());
    }

    @Test
    public void signInResetsSettingsOnlyForAnotherAccount() throws Exception {
        prefs.setAccount("other@dialer.example");
        prefs.setPhoneNum(PHONE);
        LoginActivity login = launch(LoginActivity.class).get();
        // Surrounding spaces are trimmed, so the session and the stored account are the bare
        // EMAIL. Because the stored account was a different one, the saved phone number is cleared
        // to empty.
        login.ebEmail.setText(" " + EMAIL + " ");
        login.ebPassword.setText(PASSWORD);
        login.btnNext.performClick();
        idle();
        assertEquals(EMAIL, Amplify.Auth.getCurrentUser());
        assertEquals(EMAIL, prefs.getAccount());
        assertEquals("", prefs.getPhoneNum());
        assertTrue(login.isFinishing());
        assertEquals(CallJobsActivity.class, nextStarted());

        // the same account again keeps its settings
        prefs.setPhoneNum(PHONE);
        // Signing in again as the stored account keeps the saved number.
        login = launch(LoginActivity.class).get();
        login.ebEmail.setText(EMAIL);
        login.ebPassword.setText(PASSWORD);
        login.btnNext.performClick();
        idle();
        assertEquals(PHONE, prefs.getPhoneNum());
    }

    @Test
    public void errorScreenOpens() {
        ErrorActivity error = launch(ErrorActivity.class).get();
        ViewGroup content = error.findViewById(android.R.id.content);
        // The first child of the error screen's content is a text view showing the error message.
        assertEquals(error.getString(R.string.error_message), ((TextView) content.getChildAt(0)).getText().toString());
    }
}
