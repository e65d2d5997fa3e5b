package com.galrilia.dialer.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.ConnectivityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.amplifyframework.util.Quotes;
import com.galrilia.dialer.TestSupport;
import com.galrilia.dialer.activities.LoginActivity;

import org.junit.Test;

public class UtilsTest extends TestSupport {

    @Test
    public void resetKeepsTheUniqueId() {
        String id = prefs.getUniqueID();
        prefs.setAccount(EMAIL);
        prefs.setPhoneNum(PHONE);
        prefs.setDisclaimerAccept(true);
        prefs.setSkipOnTop(true);
        prefs.resetPreferences();
        assertNull(prefs.getAccount());
        assertEquals("", prefs.getPhoneNum());
        assertFalse(prefs.isDisclaimerAccepted());
        assertFalse(prefs.shouldSkipOnTop());
        assertEquals(id, new AppPreferences(app).getUniqueID());
    }

    @Test
    public void miscRules() {
        assertTrue(MiscUtils.validateEmail(EMAIL));
        assertFalse(MiscUtils.validateEmail("demo@"));
        assertFalse(MiscUtils.validateEmail(null));

        Throwable root = new IllegalStateException("root");
        assertSame(root, MiscUtils.findRootCause(new Exception(new RuntimeException(root))));
        Throwable selfCaused = new Exception() {
            @Override
            public synchronized Throwable getCause() {
                return this;
            }
        };
        assertSame(selfCaused, MiscUtils.findRootCause(selfCaused));
        assertNull(MiscUtils.findRootCause(null));

        assertTrue(MiscUtils.isConnected(app));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(MiscUtils.isConnected(app));
    }

    @Test
    public void permissionsAndFieldsOfAScreen() {
        LoginActivity activity = launch(LoginActivity.class).get();
        String[] permissions = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        assertFalse(MiscUtils.checkAndRequestPermissions(activity, permissions, 7));
        assertArrayEquals(permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(MiscUtils.checkAndRequestPermissions(activity, permissions, 7));

        activity.ebEmail.setText("  " + EMAIL + " ");
        assertEquals(EMAIL, UIUtils.getEditTextValueAsString(activity.ebEmail, true));
        assertEquals("  " + EMAIL + " ", UIUtils.getEditTextValueAsString(activity.ebEmail));
        assertNull(UIUtils.getEditTextValueAsString((EditText) null));

        // Robolectric's activity reports the focus that a test sets
        InputMethodManager keyboard = app.getSystemService(InputMethodManager.class);
        shadowOf(activity).setCurrentFocus(activity.ebEmail);
        keyboard.showSoftInput(activity.ebEmail, 0);
        UIUtils.hideSoftKeyboard(activity);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void quotes() {
        assertEquals("\"a \"b\"\"", Quotes.wrapInDouble("a \"b\""));
        assertEquals("'a'", Quotes.wrapInSingle("a"));
        assertNull(Quotes.wrapInDouble(null));
        assertNull(Quotes.wrapInSingle(null));
    }
}
