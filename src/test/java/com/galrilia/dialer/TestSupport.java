package com.galrilia.dialer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.amplifyframework.core.Amplify;
import com.galrilia.dialer.api.ApiHandler;
import com.galrilia.dialer.stubs.DialerApiStub;
import com.galrilia.dialer.utils.AppPreferences;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the tests: sign-in through the stand-in, the stand-in API on a free port, and
 * activities driven as the framework drives them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

    public static final String EMAIL = "demo@dialer.example";
    public static final String PASSWORD = "demo-password";
    public static final String PHONE = "+34911234567";
    public static final String[] CALL_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS};

    public final Application app = (Application) RuntimeEnvironment.getApplication();
    public final AppPreferences prefs = new AppPreferences(app);
    public DialerApiStub api;

    @After
    public void stopApi() {
        if (api != null)
            api.stop();
        System.clearProperty("dialer.api.url");
        if (ApiHandler.mInstance != null)
            ApiHandler.mInstance.mRequestHandler.getRequestQueue().stop();
        ApiHandler.mInstance = null;
    }

    public void signIn() {
        Amplify.Auth.signIn(EMAIL, PASSWORD, result -> {}, error -> { throw new AssertionError(error); });
    }

    /** A signed-in user who has gone through the first-run setup and granted the call permissions. */
    public void setUpUser() {
        signIn();
        shadowOf(app).grantPermissions(CALL_PERMISSIONS);
        prefs.setAccount(EMAIL);
        prefs.setPhoneNum(PHONE);
        prefs.setDisclaimerAccept(true);
        prefs.setSkipOnTop(true);
    }

    public void startApi(String... jobLines) throws Exception {
        Path jobs = Files.createTempFile("jobs", ".csv");
        Files.write(jobs, Arrays.asList(jobLines));
        api = new DialerApiStub(0, jobs);
        api.start();
        System.setProperty("dialer.api.url", api.url());
    }

    /** Creates the activity and, unless it finished in onCreate, starts and resumes it. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).create();
        if (!controller.get().isFinishing())
            controller.start().postCreate(null).resume().visible();
        idle();
        return controller;
    }

    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass) {
        return launch(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    /** The class of the next activity that the app started, or null. */
    public Class<?> nextStarted() throws ClassNotFoundException {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, letting time pass, until the condition holds (API answers come from other threads). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
