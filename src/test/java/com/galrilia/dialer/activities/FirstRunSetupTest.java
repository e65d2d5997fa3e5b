/*
 * Tests the chain of setup screens that the main screen sends a signed-in user through before it
 * stays open: the phone number screen, then the disclaimer, then the overlay permission screen.
 * Each gate check launches CallJobsActivity, expects it to finish in onCreate and reads which
 * screen it started instead. The test then meets that gate, either in AppPreferences or in the
 * shadowed system, and launches again. The screen tests drive each setup activity's widgets
 * directly and check what is stored and which activity comes next. Flows opened for a result are
 * checked by passing the started intent back with receiveResult.
 */
package com.galrilia.dialer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galrilia.dialer.R;
import com.galrilia.dialer.TestSupport;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

public class FirstRunSetupTest extends TestSupport {

    /**
     * Launches the main screen, which must finish at once because a setup step is still missing,
     * and returns the class it started instead; nextStarted pops the started intent, so each gate
     * call sees only its own.
     */
    Class<?> gate() throws Exception {
        assertTrue(launch(CallJobsActivity.class).get().isFinishing());
        return nextStarted();
    }

    @Test
    public void gatesRunInOrder() throws Exception {
        // Only sign-in is done here, so every setup value starts empty and the first gate is the
        // phone number.
        signIn();
        assertEquals(SetupANIActivity.class, gate());
        prefs.setPhoneNum(PHONE);
        assertEquals(DisclaimerActivity.class, gate());
        prefs.setDisclaimerAccept(true);
        assertEquals(AppOnTopPermission.class, gate());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(CALL_PERMISSIONS);
        // The API is started only for the final launch, which stays open and calls it; with all
        // gates met, no other activity is started.
        startApi();
        assertFalse(launch(CallJobsActivity.class).get().isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void phoneNumberScreen() throws Exception {
        signIn();
        SetupANIActivity setup = launch(SetupANIActivity.class).get();
        // Next stays disabled until the number is valid for the chosen country: under ES five
        // digits are not enough, while the nine digits of 911234567 are.
        assertFalse(setup.mNextButton.isEnabled());
        setup.mCCPicker.setCountryForNameCode("ES");
        setup.mPhoneNumberEdit.setText("91123");
        assertFalse(setup.mNextButton.isEnabled());
        setup.mPhoneNumberEdit.setText("911234567");
        assertTrue(setup.mNextButton.isEnabled());

        // The privacy label opens a dialog whose message is the privacy string.
        setup.findViewById(R.id.lbNumberPrivacy).performClick();
        TextView privacy = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(setup.getString(R.string.setup_ani_dialog_privacy), privacy.getText().toString());

        // Back is ignored before a number is saved; once Next has stored the ES number as the full
        // international PHONE and started the disclaimer, back finishes the screen.
        setup.onBackPressed();
        assertFalse(setup.isFinishing());
        setup.mNextButton.performClick();
        assertEquals(PHONE, prefs.getPhoneNum());
        assertEquals(DisclaimerActivity.class, nextStarted());
        setup.onBackPressed();
        assertTrue(setup.isFinishing());
    }

    @Test
    public void simLineNumberIsTaken() {
        // With READ_PHONE_NUMBERS granted and a SIM line number set, the screen fills in and saves
        // the number on its own at launch, so Next is enabled without any typing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(PHONE);
        SetupANIActivity setup = launch(SetupANIActivity.class).get();
        assertEquals(PHONE, prefs.getPhoneNum());
        assertEquals(PHONE, setup.mCCPicker.getFullNumberWithPlus());
        assertTrue(setup.mNextButton.isEnabled());
    }

    @Test
    public void numberFromSettingsReturnsToMainScreen() throws Exception {
        // The number label on the main screen opens the phone number screen for a result, and that
        // same intent is launched so the screen sees its extras.
        setUpUser();
        startApi();
        CallJobsActivity main = launch(CallJobsActivity.class).get();
        assertEquals("+34 911 23 45 67", main.mNumberTextView.getText().toString());
        main.findViewById(R.id.lbMyNumber).performClick();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;

        SetupANIActivity setup = launch(SetupANIActivity.class, settings).get();
        // Opened this way the button reads Save, and saving finishes the screen with RESULT_OK.
        assertEquals(setup.getString(R.string.settings_button_save), setup.mNextButton.getText().toString());
        setup.mPhoneNumberEdit.setText("612345678");
        setup.mNextButton.performClick();
        assertEquals("+34612345678", prefs.getPhoneNum());
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());

        // Feeding the result back makes the main screen show the new number, grouped as +34 612 34
        // 56 78.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, shadowOf(setup).getResultIntent());
        idle();
        assertEquals("+34 612 34 56 78", main.mNumberTextView.getText().toString());
    }

    @Test
    public void disclaimerNeedsTheBoxTicked() throws Exception {
        // Next follows the checkbox; clicking it records acceptance and starts the main screen.
        DisclaimerActivity disclaimer = launch(DisclaimerActivity.class).get();
        Button next = disclaimer.findViewById(R.id.btn_next);
        CheckBox box = disclaimer.findViewById(R.id.cbDisclaimer);
        assertFalse(next.isEnabled());
        box.setChecked(true);
        assertTrue(next.isEnabled());
        next.performClick();
        assertTrue(prefs.isDisclaimerAccepted());
        assertEquals(CallJobsActivity.class, nextStarted());
    }

    @Test
    public void overlayPermissionScreen() throws Exception {
        AppOnTopPermission onTop = launch(AppOnTopPermission.class).get();
        // on Android O, which has the permission as the SDK of the run has
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared by the whole run, so it is put back in finally, even
        // when an assertion fails, before later code reads it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
        Intent settings;
        try {
            // Next is enabled either by ticking skip or by the overlay permission; with neither it
            // stays disabled.
            assertFalse(onTop.btnNext.isEnabled());
            onTop.cbSkipOnTop.setChecked(true);
            assertTrue(onTop.btnNext.isEnabled());
            onTop.cbSkipOnTop.setChecked(false);
            assertFalse(onTop.btnNext.isEnabled());

            // The settings label opens the system overlay permission page for this package. On
            // return the screen checks the permission again whatever the result code is, so a
            // RESULT_CANCELED with the permission now granted still enables Next.
            onTop.findViewById(R.id.lbAppSettings).performClick();
            settings = shadowOf(onTop).getNextStartedActivityForResult().intent;
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", settings.getAction());
        assertEquals(Uri.parse("package:com.galrilia.dialer"), settings.getData());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(onTop).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(onTop.btnNext.isEnabled());

        // Ticking skip and pressing Next stores the skip flag and goes on to the main screen.
        onTop.cbSkipOnTop.setChecked(true);
        onTop.btnNext.performClick();
        assertTrue(prefs.shouldSkipOnTop());
        assertEquals(CallJobsActivity.class, nextStarted());
    }
}
