/*
 * Keeps a process-wide handle to the application, tracks whether any activity is currently
 * started, and sets up device-name lookup and Amplify with the Cognito auth plugin at creation.
 * The constructor stores the instance and registers lifecycle callbacks that update a shared
 * started-activity counter and the foreground flag. The handler is created on the thread that
 * constructs the application, so runOnUiThread and runOnUiThreadDelay post work to that thread's
 * looper.
 */
package com.galrilia.dialer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.amplifyframework.AmplifyException;
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin;
import com.amplifyframework.core.Amplify;
import com.jaredrummler.android.device.DeviceName;

import java.util.concurrent.atomic.AtomicInteger;

public class Application extends MultiDexApplication {

    public static final String LOG_TAG = Application.class.getSimpleName();

    /**
     * Set in the constructor; getInstance throws IllegalStateException if it is read before then.
     */
    public static Application instance;
    public boolean inForeground;
    public final Handler handler;
    public AtomicInteger runningActivities;

    public Application() {
        super();
        instance = this;
        handler = new Handler();
        runningActivities = new AtomicInteger();
        // Counts started activities to know whether the app is in the foreground
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Each start increments and each stop decrements, so the flag stays true while at
                // least one activity is started; for example, A started (1), B started (2), A
                // stopped (1) keeps it true.
                if (runningActivities.incrementAndGet() > 0)
                    inForeground = true;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Only a stop that brings the count to zero or below clears the flag.
                if (runningActivities.decrementAndGet() <= 0)
                    inForeground = false;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Application getInstance() {
        if (instance == null)
            throw new IllegalStateException();
        return instance;
    }

    public boolean isInForeground() {
        return inForeground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "App created");
        DeviceName.init(this);
        try {
            // The plugin is added before configure; a failure in either step is logged and startup
            // continues without Amplify.
            Amplify.addPlugin(new AWSCognitoAuthPlugin());
            Amplify.configure(getApplicationContext());
            Log.i(LOG_TAG, "Initialized Amplify");
        } catch (AmplifyException e) {
            Log.e(LOG_TAG, "Could not initialize Amplify", e);
        }
    }

    public void runOnUiThread(Runnable r) {
        handler.post(r);
    }

    public void runOnUiThreadDelay(Runnable r, long delayMillis) {
        handler.postDelayed(r, delayMillis);
    }

}
