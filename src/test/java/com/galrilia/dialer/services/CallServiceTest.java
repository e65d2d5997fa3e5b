package com.galrilia.dialer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import com.galrilia.dialer.R;
import com.galrilia.dialer.TestSupport;
import com.galrilia.dialer.activities.CallJobsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class CallServiceTest extends TestSupport {

    @Test
    public void ongoingNotificationShowsTheStatus() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        ServiceController<CallService> service = Robolectric.buildService(CallService.class,
                new Intent().setAction(CallService.ACTION.START_ACTION)).create().startCommand(0, 1);
        assertEquals(CallService.SERVICE_STATE.STARTED, CallService.getState());
        service.startCommand(0, 2);
        assertEquals(app.getString(R.string.app_name),
                shadowOf(shadowOf(notifications).getNotification(911200001)).getContentTitle());

        CallJobsActivity main = Robolectric.buildActivity(CallJobsActivity.class).create().get();
        main.updateStatusMessage("Calling +1 555 555 0101");
        assertEquals("Calling +1 555 555 0101",
                shadowOf(shadowOf(notifications).getNotification(911200001)).getContentText());

        service.withIntent(new Intent().setAction(CallService.ACTION.STOP_ACTION)).startCommand(0, 3);
        assertEquals(CallService.SERVICE_STATE.STOPPED, CallService.getState());
        assertNull(shadowOf(notifications).getNotification(911200001));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void startAndStopDriveTheService() throws Exception {
        setUpUser();
        startApi();
        CallJobsActivity main = launch(CallJobsActivity.class).get();
        idleUntil(() -> main.mFsmState == CallJobsActivity.FSM_STATE.STOPPED);
        main.mStartStopButton.performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(CallService.class.getName(), start.getComponent().getClassName());
        assertEquals(CallService.ACTION.START_ACTION, start.getAction());
        main.mStartStopButton.performClick();
        assertEquals(CallService.ACTION.STOP_ACTION, shadowOf(app).getNextStartedService().getAction());
    }
}
