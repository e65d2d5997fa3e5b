/*
 * Runs as a foreground service controlled by start and stop intents and mirrors status text into
 * its ongoing notification. A START_ACTION intent creates a silent notification channel where
 * needed, builds the notification, calls startForeground and registers the service on the default
 * EventBus. After that, each String posted to that bus reaches onStatusMessage, which reuses the
 * same builder and notification ID to replace the text. Any other action stops the service and
 * unregisters it, and the static mServiceState records these steps for callers of getState.
 */
package com.galrilia.dialer.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.galrilia.dialer.R;
import com.galrilia.dialer.activities.CallJobsActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CallService extends Service {

    public static final String        LOG_TAG            = CallService.class.getSimpleName();
    /**
     * Static, so getState reports it without a service instance; onCreate resets it to NOT_INIT
     * each time a new instance is created.
     */
    public static       SERVICE_STATE mServiceState      = SERVICE_STATE.NOT_INIT;
    public              NotificationManager mNotificationManager;
    public              NotificationCompat.Builder notificationBuilder;

    public CallService() {
    }

    public static SERVICE_STATE getState() {
        return mServiceState;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        Log.d(LOG_TAG, "onCreate");
        mServiceState = SERVICE_STATE.NOT_INIT;
        mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION.START_ACTION:
                    Log.i(LOG_TAG, "Received start Intent");
                    mServiceState = SERVICE_STATE.STARTING;

                    String channelId = "cnc_channel_id";
                    // The channel is created only when missing, so later starts keep the existing
                    // one and its settings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager.getNotificationChannel(channelId) == null) {
                        CharSequence name = getString(R.string.app_name);
                        // Sound and vibration are turned off below so the ongoing notification
                        // stays silent.
                        NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
                        channel.setSound(null, null);
                        channel.enableVibration(false);
                        mNotificationManager.createNotificationChannel(channel);
                    }
                    // Before Android O the builder takes no channel ID.
                    notificationBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new NotificationCompat.Builder(this, channelId) : new NotificationCompat.Builder(this);
                    notificationBuilder.setContentIntent(PendingIntent.getActivity(this.getApplicationContext(), 0, new Intent(this, CallJobsActivity.class), 0)).setContentTitle(this.getString(R.string.app_name)).setSmallIcon(R.mipmap.ic_launcher).setCategory(NotificationCompat.CATEGORY_SERVICE).setOnlyAlertOnce(true).setOngoing(true).setAutoCancel(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The full notification shows on the lock screen.
                        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                    }
                    // onStatusMessage posts under this same ID, so each update replaces this
                    // notification instead of adding another.
                    this.startForeground(911200001, notificationBuilder.build());

                    mServiceState = SERVICE_STATE.STARTED;
                    // a start while running keeps its one registration
                    if (!EventBus.getDefault().isRegistered(this))
                        EventBus.getDefault().register(this);
                    break;
                case ACTION.STOP_ACTION:
                    Log.i(LOG_TAG, "Received stop Intent");
                // STOP_ACTION has no break, so it shares this stopping branch with any unknown
                // action.
                default:
                    mServiceState = SERVICE_STATE.STOPPING;
                    this.stopForeground(true);
                    this.stopSelf();
                    mServiceState = SERVICE_STATE.STOPPED;
                    EventBus.getDefault().unregister(this);
            }
        } else {
            // A null intent or null action stops the service without updating mServiceState.
            this.stopForeground(true);
            this.stopSelf();
        }

        // The system does not recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    /**
     * The status that CallJobsActivity shows becomes the text of the ongoing notification.
     */
    @Subscribe
    public void onStatusMessage(String message) {
        // Relies on notificationBuilder from START_ACTION; registration happens only after the
        // builder is set, so no event can arrive before it exists. Only the content text changes.
        mNotificationManager.notify(911200001, notificationBuilder.setContentText(message).build());
    }

    public enum SERVICE_STATE {
        NOT_INIT, STARTING, STARTED, STOPPING, STOPPED;
    }

    /**
     * The action strings onStartCommand switches on; senders must use these exact values.
     */
    public static class ACTION {
        public static final String START_ACTION = "cnc_service.start";
        public static final String STOP_ACTION  = "cnc_service.stop";
    }
}
