/*
 * Drives the call loop of CallJobsActivity against the local job API, the shadowed
 * TelephonyManager call state and the main looper's clock. Each test starts with open, which sets
 * up a user who has done the first-run setup, serves the given job lines and waits for the screen
 * to settle in STOPPED. The test then presses the button, changes the call state and advances
 * time, and the loop moves through GETTING_NEW_JOB, WAIT_ANSWER, WAIT_HANGUP and REQUEST_NEW_JOB
 * in response. Ended calls are counted through a TelecomManager shadow, and placed calls are read
 * back as ACTION_CALL intents. Further tests cover the permission request through Dexter and the
 * drawer menu.
 */
package com.galrilia.dialer.activities;

import static com.galrilia.dialer.activities.CallJobsActivity.FSM_STATE.GETTING_NEW_JOB;
import static com.galrilia.dialer.activities.CallJobsActivity.FSM_STATE.REQUEST_NEW_JOB;
import static com.galrilia.dialer.activities.CallJobsActivity.FSM_STATE.STOPPED;
import static com.galrilia.dialer.activities.CallJobsActivity.FSM_STATE.WAIT_ANSWER;
import static com.galrilia.dialer.activities.CallJobsActivity.FSM_STATE.WAIT_HANGUP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.amplifyframework.core.Amplify;
import com.galrilia.dialer.R;
import com.galrilia.dialer.TestSupport;
import com.galrilia.dialer.api.ApiHandler;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelecomManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Registering the shadow for the whole class replaces TelecomManager.endCall in every test, so
 * ending a call only increments a counter.
 */
@Config(shadows = MainScreenTest.EndCallRecorder.class)
public class MainScreenTest extends TestSupport {

    /** Counts the calls that the app ends. */
    @Implements(TelecomManager.class)
    public static class EndCallRecorder extends ShadowTelecomManager {
        /**
         * Kept per shadow instance; tests read it by extracting the shadow of the app's
         * TelecomManager.
         */
        public int ended;

        @Implementation
        @Override
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    ActivityController<CallJobsActivity> controller;
    CallJobsActivity main;

    /**
     * Waits for STOPPED because the first API answers arrive on other threads after the launch has
     * returned.
     */
    void open(String... jobs) throws Exception {
        setUpUser();
        startApi(jobs);
        controller = launch(CallJobsActivity.class);
        main = controller.get();
        idleUntil(() -> main.mFsmState == STOPPED);
    }

    /**
     * Moves the looper clock forward and runs every delayed message due within the span, which
     * fires the app's timers without real waiting.
     */
    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Skips intents that are not calls, such as the screen reopening itself, and returns null when
     * no call was placed.
     */
    Intent nextCall() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && !Intent.ACTION_CALL.equals(intent.getAction()))
            intent = shadowOf(app).getNextStartedActivity();
        return intent;
    }

    /**
     * The assertions right after these calls show that the app reacts to the new state within the
     * call itself, with no idle needed.
     */
    void setCallState(int state) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state);
    }

    /** Hands the phone one job, as if it had been called before. */
    void requestJob() throws Exception {
        // Asks the API for a job directly over HTTP with a bearer header, so one job counts as
        // handed to PHONE without the app placing a call; %2B is the encoded plus sign of PHONE.
        HttpURLConnection connection = (HttpURLConnection) new URL(api.url() + "/jobs?phone=%2B34911234567").openConnection();
        connection.setRequestProperty("Authorization", "Bearer test");
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void showsNumberAndMinutes() throws Exception {
        // Minutes start at 0. Clicking the count sets it to ? while it reloads, and once one job
        // has been handed out it reads 2.
        open("15555550101,0,125,First done", "15555550102,0,60,Second done");
        assertEquals("+34 911 23 45 67", main.mNumberTextView.getText().toString());
        assertEquals("0", main.mCountTextView.getText().toString());
        assertEquals(main.getString(R.string.call_jobs_status_press_start), main.mStatusTextView.getPrintingText());
        assertEquals(main.getString(R.string.call_jobs_button_start), main.mStartStopButton.getText().toString());

        requestJob();
        main.mCountTextView.performClick();
        assertEquals("?", main.mCountTextView.getText().toString());
        idleUntil(() -> "2".equals(main.mCountTextView.getText().toString()));

        // With the API down, a fresh screen cannot load the count and keeps showing ?.
        api.stop();
        main = launch(CallJobsActivity.class).get();
        idleUntil(() -> main.mFsmState == STOPPED);
        assertEquals("?", main.mCountTextView.getText().toString());
    }

    @Test
    public void callLoopDialsEndsAndFollowsJobs() throws Exception {
        // The first number has no plus sign and the second does; both calls are placed as tel:
        // with a leading plus.
        open("15555550101,2,5,First done", "+15555550102,0,7,Second done");
        EndCallRecorder telecom = Shadow.extract(app.getSystemService(TelecomManager.class));
        main.mStartStopButton.performClick();
        idle();
        assertEquals(main.getString(R.string.call_jobs_button_stop), main.mStartStopButton.getText().toString());
        idleUntil(() -> main.mFsmState == WAIT_ANSWER);
        assertEquals(Uri.parse("tel:+15555550101"), nextCall().getData());

        // Going off-hook moves the loop to WAIT_HANGUP and starts a timer: the call is still up at
        // 7.9 s and has been ended by 8.1 s.
        setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(WAIT_HANGUP, main.mFsmState);
        advance(7900);
        assertEquals(0, telecom.ended);
        advance(200);
        assertEquals(1, telecom.ended);

        // Going idle shows the job's comment, moves on to asking for the next job and starts the
        // main screen again with the continue_calling extra set.
        setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(REQUEST_NEW_JOB, main.mFsmState);
        assertEquals("First done", main.mStatusTextView.getPrintingText());
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(CallJobsActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("continue_calling", false));

        // the app comes back, twice: the next job follows the first job's wait and is asked for once
        controller.pause().resume();
        // Counted from idle, the loop is still in REQUEST_NEW_JOB at 1.9 s and has sent its
        // request by 2.1 s.
        controller.pause().resume();
        advance(1900);
        assertEquals(REQUEST_NEW_JOB, main.mFsmState);
        advance(200);
        idleUntil(() -> main.mFsmState == WAIT_ANSWER);
        assertEquals(Uri.parse("tel:+15555550102"), nextCall().getData());
        // Real time passes here, not only looper time, so work on other threads can finish before
        // the call state changes.
        Thread.sleep(300);
        idle();
        setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("Second done", main.mStatusTextView.getPrintingText());
        controller.pause().resume();

        // the final job stops the loop with its comment
        idleUntil(() -> main.mFsmState == STOPPED);
        // With no job left, the status names PHONE, no call is placed and the button turns back to
        // Start.
        assertEquals("No more jobs for " + PHONE, main.mStatusTextView.getPrintingText());
        assertNull(nextCall());
        idle();
        assertEquals(main.getString(R.string.call_jobs_button_start), main.mStartStopButton.getText().toString());
    }

    /**
     * Starts the loop and expects it to stop by itself without dialing, leaving the button on
     * Start.
     */
    void startUntilStopped() throws Exception {
        main.mStartStopButton.performClick();
        idleUntil(() -> main.mFsmState == STOPPED);
        assertEquals(main.getString(R.string.call_jobs_button_start), main.mStartStopButton.getText().toString());
        assertNull(nextCall());
    }

    @Test
    public void jobErrorsStopTheLoop() throws Exception {
        // The first line has an empty number and the second has null timings; each start uses up
        // one job and stops. Clearing the token makes the next request fail, and the status then
        // joins the get-job error text and the API's message with a newline.
        open(",0,5,No number", "15555550101,null,null,No talk time");
        startUntilStopped();
        startUntilStopped();
        assertEquals("No talk time", main.mStatusTextView.getPrintingText());

        ApiHandler.getInstance(main).setAuthToken(null);
        startUntilStopped();
        assertEquals(main.getString(R.string.call_jobs_status_error_get_job) + "\nMissing or invalid bearer token",
                main.mStatusTextView.getPrintingText());
    }

    @Test
    public void stopDropsTheJobUnderWay() throws Exception {
        open("15555550101,0,5,First done", "15555550102,0,60,Second done");
        synchronized (api) { // the stand-in answers after STOP
            main.mStartStopButton.performClick();
            advance(200);
            assertEquals(GETTING_NEW_JOB, main.mFsmState);
            main.mStartStopButton.performClick();
        }
        // After both real time and looper time have passed, the late answer has been handled, yet
        // the loop stays STOPPED with no call placed and the button enabled on Start.
        Thread.sleep(500);
        idle();
        advance(300);
        assertEquals(STOPPED, main.mFsmState);
        assertNull(nextCall());
        assertEquals(main.getString(R.string.call_jobs_button_start), main.mStartStopButton.getText().toString());
        assertTrue(main.mStartStopButton.isEnabled());

        // STOP during a call ends it
        EndCallRecorder telecom = Shadow.extract(app.getSystemService(TelecomManager.class));
        main.mStartStopButton.performClick();
        idleUntil(() -> main.mFsmState == WAIT_ANSWER);
        setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        main.mStartStopButton.performClick();
        // STOP ends the off-hook call exactly once.
        assertEquals(1, telecom.ended);
    }

    @Test
    public void closingTheScreenEndsTheLoop() throws Exception {
        // Destroying the screen mid-call ends the call once. Seventy seconds later no timer has
        // ended it a second time, and going idle starts nothing, so the loop leaves no pending
        // work behind.
        open("15555550101,0,60,First done");
        EndCallRecorder telecom = Shadow.extract(app.getSystemService(TelecomManager.class));
        main.mStartStopButton.performClick();
        idleUntil(() -> main.mFsmState == WAIT_ANSWER);
        nextCall();
        setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        controller.pause().stop().destroy();
        assertEquals(1, telecom.ended);
        advance(70000);
        assertEquals(1, telecom.ended);
        setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void asksForCallPermissionsThroughDexter() throws Exception {
        // The user is set up and the call permissions are then denied again, so the screen has to
        // ask for them.
        setUpUser();
        shadowOf(app).denyPermissions(CALL_PERMISSIONS);
        startApi();
        main = launch(CallJobsActivity.class).get();
        assertFalse(main.isFinishing());
        // The screen stays open and starts Dexter's own activity, which requests the three call
        // permissions, in any order.
        Intent dexterIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), dexterIntent.getComponent().getClassName());
        DexterActivity dexter = launch(DexterActivity.class, dexterIntent).get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        assertEquals(new HashSet<>(Arrays.asList(CALL_PERMISSIONS)), new HashSet<>(Arrays.asList(request.requestedPermissions)));

        shadowOf(app).grantPermissions(CALL_PERMISSIONS);
        // Granting them and passing the result finishes Dexter, and the main screen then settles
        // in STOPPED.
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0, 0});
        idle();
        assertTrue(dexter.isFinishing());
        idleUntil(() -> main.mFsmState == STOPPED);
    }

    @Test
    public void drawer() throws Exception {
        // No job lines are given, since the drawer needs only an open screen.
        open();
        android.widget.TextView version = main.mNavigationView.getHeaderView(0).findViewById(R.id.lbVersion);
        assertEquals("v1.0.8", version.getText().toString());

        // The privacy entry opens a fixed page with ACTION_VIEW, and settings opens the phone
        // number screen for a result with the settings extra set.
        main.mNavigationView.getMenu().performIdentifierAction(R.id.nav_privacy, 0);
        Intent privacy = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://www.dialerapp.example/politica-privacidad/", privacy.getDataString());

        main.mNavigationView.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SetupANIActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertTrue(settings.intent.getBooleanExtra("settings", false));

        // Logout signs out, clears the skip-overlay choice, finishes the screen and returns to
        // sign-in.
        main.mNavigationView.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        assertNull(Amplify.Auth.getCurrentUser());
        assertFalse(prefs.shouldSkipOnTop());
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class, nextStarted());
    }
}
