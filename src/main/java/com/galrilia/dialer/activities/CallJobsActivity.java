/*
 * Runs the app's main call loop as a screen-driven state machine: onFsmEvent is the only place
 * that changes mFsmState, and user clicks, focus, status and job replies and CallManager's
 * phone-state callbacks all enter through it as FSM_EVENTs. On start it checks login, setup and
 * permission, loads the minutes count and moves from LOADING to STOPPED. Start then repeats a
 * cycle: wait, ask the API for a job, dial its destination, hang up after its talk time, and wait
 * again. Delayed steps are queued on the shared handler, so the stop path and onDestroy clear that
 * handler to cancel pending requests and hang-up timers.
 */
package com.galrilia.dialer.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.os.HandlerCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.amplifyframework.auth.cognito.AWSCognitoAuthSession;
import com.amplifyframework.auth.cognito.AWSCognitoUserPoolTokens;
import com.amplifyframework.core.Amplify;
import com.galrilia.dialer.Application;
import com.galrilia.dialer.BuildConfig;
import com.galrilia.dialer.Constants;
import com.galrilia.dialer.R;
import com.galrilia.dialer.api.ApiHandler;
import com.galrilia.dialer.api.models.CallJob;
import com.galrilia.dialer.services.CallService;
import com.galrilia.dialer.utils.AppPreferences;
import com.galrilia.dialer.utils.CallManager;
import com.galrilia.dialer.utils.MiscUtils;
import com.galrilia.dialer.utils.UIUtils;
import com.galrilia.dialer.utils.typewriter.TypeWriterView;
import com.google.android.material.navigation.NavigationView;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class CallJobsActivity extends BaseActivity
        implements
            CallManager.CallStateListener,
            NavigationView.OnNavigationItemSelectedListener,
            View.OnClickListener
{
    /**
     * Minutes count shown in lbCount, kept as text; reset to Constants.DEFAULT_COUNT_VALUE while
     * unknown or after a status error.
     */
    public String mCount;
    public AppCompatTextView mCountTextView;
    public AppCompatButton mStartStopButton;
    public TypeWriterView mStatusTextView;

    /**
     * Raw number from preferences, sent to every job and status request; mMyNumberFormatted is its
     * display form, or "" when it cannot be parsed.
     */
    public String mMyNumber;
    public String mMyNumberFormatted;
    public String mDefaultCountry;

    public AppCompatTextView mNumberTextView;

    public NavigationView mNavigationView;

    /**
     * SystemClock.elapsedRealtime() of the last successful status reply; 0 until the first one
     * arrives, which blocks the refresh in onResume.
     */
    public long mLastStatsUpdate;

    public AppPreferences preferences;

    /**
     * States of the call loop: LOADING until the first status reply, STOPPED idle, REQUEST_NEW_JOB
     * waiting before asking, GETTING_NEW_JOB while a request is pending or a job is held, then
     * WAIT_ANSWER and WAIT_HANGUP during a call.
     */
    public enum FSM_STATE {
        LOADING,
        STOPPED,
        REQUEST_NEW_JOB,
        GETTING_NEW_JOB,
        WAIT_ANSWER,
        WAIT_HANGUP
    };

    public enum FSM_EVENT {
        STATUS_LOADED,      // load current minutes
        STATUS_ERROR,       // minutes could not be loaded
        APP_FOCUS,          // gain app focus
        BUTTON_CLICK,       // start or stop
        JOB_RECEIVED,
        JOB_ERROR,
        RINGING,
        CONNECTED,
        HANGUP
    };

    // acts as state. If true indicates transition and should not react to events
    public boolean cancelSignal;

    public FSM_STATE mFsmState;
    public CallManager mCallManager;
    /**
     * Job being worked on; set to null when a new request starts and replaced when the reply
     * arrives, so null in GETTING_NEW_JOB means the reply is still pending.
     */
    public CallJob mCurrentCallJob;

    /**
     * Created on the thread that builds the activity, so every delayed FSM step runs on the UI
     * thread; tasks tagged with FSM_STATE.REQUEST_NEW_JOB can be removed apart from the others.
     */
    public final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Lets this screen show over the lock screen and wake the display, so it can be seen when
        // it is brought back after a call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        mCallManager = new CallManager(getApplicationContext(), this);

        // initial state
        mCount = Constants.DEFAULT_COUNT_VALUE;
        mFsmState = FSM_STATE.LOADING;
        mCurrentCallJob = null;
        cancelSignal = false;

        mLastStatsUpdate = 0;

        setContentView(R.layout.activity_calljobs);

        // Views and listeners are bound before the redirects below, because onResume and onStart
        // still run and use these views when onCreate returns early.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        mNavigationView = findViewById(R.id.nav_view);

        TextView lbVersion = mNavigationView.getHeaderView(0).findViewById(R.id.lbVersion);
        lbVersion.setText(String.format("v%s", BuildConfig.VERSION_NAME));

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        );
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        mNavigationView.setNavigationItemSelectedListener(this);

        mNumberTextView = findViewById(R.id.lbMyNumber);
        mNumberTextView.setOnClickListener(this);

        AppCompatTextView lbSIM = findViewById(R.id.lbSIM);
        lbSIM.setOnClickListener(this);

        AppCompatImageView imgNut = findViewById(R.id.imgNut);
        imgNut.setOnClickListener(this);

        mStartStopButton = findViewById(R.id.btn_start_stop);
        mStartStopButton.setOnClickListener(this);

        mCountTextView = findViewById(R.id.lbCount);
        mStatusTextView = findViewById(R.id.lbStatus);
        mCountTextView.setOnClickListener(this);

        // The checks run in order and each redirect returns at once: login, then a saved phone
        // number, then the disclaimer, then the draw-on-top permission unless the user chose to
        // skip it.
        if(Amplify.Auth.getCurrentUser() == null) {
            goToLoginPage();
            return;
        }

        handleProgress(true);

        try {
            // The network country becomes the default region for parsing numbers without a leading
            // +, so it must be set before updateMyNumber runs below.
            final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            mDefaultCountry = tm.getNetworkCountryIso();
            if(!TextUtils.isEmpty(mDefaultCountry))
                mDefaultCountry = mDefaultCountry.toUpperCase();
            Log.d("dialerapp", "Default country set to: " + mDefaultCountry);
        } catch (Exception e) {
            Log.w("dialerapp", "Error detecting country", e);
            updateStatusMessage(R.string.call_jobs_status_error_country);
        }

        preferences = new AppPreferences(getApplicationContext());

        updateMyNumber(preferences.getPhoneNum());

        if(TextUtils.isEmpty(preferences.getPhoneNum())) {
            UIUtils.goToActivity(this, SetupANIActivity.class, true);
            return;
        }

        if (!preferences.isDisclaimerAccepted()){
            UIUtils.goToActivity(this, DisclaimerActivity.class, true);
            return;
        }

        if (!preferences.shouldSkipOnTop() && !MiscUtils.checkAppOnTopPermission(this)) {
            UIUtils.goToActivity(this, AppOnTopPermission.class, true);
            return;
        }

        updateUI();

        Log.d("dialerapp", "onCreate CallJobsActivity - " + savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        // The call loop ends with its screen, as on STOP, and nothing queued or listening outlives it.
        if(mFsmState != FSM_STATE.LOADING && mFsmState != FSM_STATE.STOPPED)
            internal_fsm_do_stop();
        handler.removeCallbacksAndMessages(null);
        mCallManager.telephonyManager.listen(mCallManager, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("dialerapp", "onResume");

        mNavigationView.setCheckedItem(R.id.nav_call_jobs);

        // The minutes are only refreshed when an earlier status has loaded; for example, returning
        // 3 minutes after the last load passes the 2-minute limit, while a screen still in LOADING
        // waits for the request started in onStart.
        updateUI();

        // refresh stats. If last update was older than 2 min
        // if it is not loading
        if (mFsmState != FSM_STATE.LOADING) {
            long now = SystemClock.elapsedRealtime();
            // UPDATE_STATS_INTERVAL is 2 minutes. elapsedRealtime is monotonic and counts deep
            // sleep, so clock changes do not affect it. 0 means no status has loaded yet.
            if(mLastStatsUpdate > 0 && (now - mLastStatsUpdate) > Constants.UPDATE_STATS_INTERVAL) {
                Log.d("dialerapp", String.format("Refreshing stats - %d -> %d = %d",
                        mLastStatsUpdate,
                        now,
                        now - mLastStatsUpdate));
                doUpdateStats();
            }
        }

        // Every resume counts as APP_FOCUS; in REQUEST_NEW_JOB this is what schedules the next job
        // after a call brings the screen back.
        onFsmEvent(FSM_EVENT.APP_FOCUS);
    }


    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Returning false leaves no menu item marked as selected; onResume marks the call-jobs item
     * itself.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.nav_call_jobs:
                break;
            case R.id.nav_settings:
                UIUtils.goToSIMConfig(this);
                break;
            case R.id.nav_logout:
                // Logout returns without closing the drawer; after a successful sign-out,
                // skipOnTop is cleared so the draw-on-top permission screen is shown again on the
                // next start.
                Amplify.Auth.signOut(
                        () -> {
                            Log.i("dialerapp AUTH", "Signed out successfully");
                            preferences.setSkipOnTop(false);
                            goToLoginPage();
                        },
                        error -> Log.e("dialerapp AUTH", error.toString())
                );
                return false;
            case R.id.nav_privacy:
                final Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.dialerapp.example/politica-privacidad/"));
                startActivity(i);
                break;
            default:
                Log.d("Navigation", "Unhandled menu id: " + item.getItemId());
                break;
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return false;
    }

    @Override
    public void onCallRinging() {
        onFsmEvent(FSM_EVENT.RINGING);
    }

    @Override
    public void onCallConnected() {
        onFsmEvent(FSM_EVENT.CONNECTED);
    }

    /**
     * Brings this activity to the front with an explicit start and again with a PendingIntent,
     * before telling the state machine that the call ended.
     */
    @Override
    public void onCallHangup() {
        // go back to the app
        final Intent intent = new Intent(getApplicationContext() , CallJobsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Constants.INTENT_EXTRA_CONTINUE_CALLING, true);
        startActivity(intent);

        // PendingIntent.send() throws CanceledException when the intent has been cancelled; that
        // case is only logged and HANGUP is still delivered.
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(),1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pIntent.send();
        } catch (PendingIntent.CanceledException e) {
            Log.e("dialerapp", "error bringing back the app", e);
        }
        onFsmEvent(FSM_EVENT.HANGUP);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v)
    {
        // Tapping the count resets it to the default and asks for a fresh status; outside LOADING
        // the status events are ignored, so only the count text changes.
        switch (v.getId()) {
            case R.id.btn_start_stop:
                onFsmEvent(FSM_EVENT.BUTTON_CLICK);
                break;
            case R.id.lbCount:
                mCount = Constants.DEFAULT_COUNT_VALUE;
                updateUI();
                doUpdateStats();
                break;
            case R.id.lbMyNumber:
            case R.id.imgNut:
            case R.id.lbSIM:
                Log.d("dialerapp", "change number");
                UIUtils.goToSIMConfig(this);
                break;
            default:
                Log.d("dialerapp", "unhandled item: " + v.toString());
                break;
        }
    }

    /**
     * Events that a state does not list are ignored, and several branches call onFsmEvent again,
     * so a single event can pass through more than one state in one call.
     */
    public final void onFsmEvent(FSM_EVENT fsm_event)
    {
        Log.d("dialerapp",
                "onFsmEvents - " +
                        "Current State: " + mFsmState.name() +
                        " event: " + fsm_event.name());
        switch (mFsmState) {
            case LOADING:
                switch (fsm_event) {
                    // STATUS_ERROR falls through on purpose: after resetting the count, it leaves
                    // LOADING the same way a successful load does.
                    case STATUS_ERROR:
                        mCount = Constants.DEFAULT_COUNT_VALUE;
                    case STATUS_LOADED:
                        mFsmState = FSM_STATE.STOPPED;
                        updateUI();
                        handleProgress(false);
                        break;
                }
                break;

            case STOPPED:
                // Entering STOPPED by any event clears the flag set by internal_fsm_do_stop, so
                // the next run handles HANGUP normally.
                cancelSignal = false;
                switch (fsm_event) {
                    case BUTTON_CLICK:
                        // The foreground service is started before the first request, and every
                        // path back to STOPPED sends it STOP_ACTION.
                        ContextCompat.startForegroundService(this, new Intent(this, CallService.class).setAction(CallService.ACTION.START_ACTION));
                        mStartStopButton.setEnabled(false);
                        updateStatusMessage(R.string.call_jobs_status_starting);
                        mFsmState = FSM_STATE.REQUEST_NEW_JOB;
                        updateUI();
                        // send a focus event shortly after, if the app is still in foreground
                        handler.postDelayed(() -> {
                            if(Application.getInstance().isInForeground()) {
                                onFsmEvent(FSM_EVENT.APP_FOCUS);
                            }
                        }, 200);
                        break;
                }
                break;

            case REQUEST_NEW_JOB:
                switch (fsm_event) {
                    case APP_FOCUS:
                        // wait the time requested by the previous job before asking for a new one
                        // A request already waiting is replaced, so repeated focus asks only once.
                        long wait = mCurrentCallJob != null && mCurrentCallJob.getWait() != null ? mCurrentCallJob.getWait() : 0;
                        handler.removeCallbacksAndMessages(FSM_STATE.REQUEST_NEW_JOB);
                        HandlerCompat.postDelayed(handler, this::internal_fsm_request_new_job, FSM_STATE.REQUEST_NEW_JOB, wait * 1000);
                        break;
                    case BUTTON_CLICK:
                        internal_fsm_do_stop();
                        break;
                }
                break;

            case GETTING_NEW_JOB:
                switch (fsm_event) {
                    case APP_FOCUS:
                        // ignore
                        if(mCurrentCallJob == null)
                            break;
                        Log.d("dialerapp", "Focus received when getting job. Restarting call...");
                    case JOB_RECEIVED:
                        // may be null due to focus event
                        if(mCurrentCallJob != null) {
                            // final job, also when it gives no talk time
                            if(mCurrentCallJob.getMaxTalk() == null || mCurrentCallJob.getMaxTalk() <= 0) {
                                startService(new Intent(this, CallService.class).setAction(CallService.ACTION.STOP_ACTION));
                                mFsmState = FSM_STATE.STOPPED;
                                updateUI();
                                updateStatusMessage(mCurrentCallJob.getFinalMessage());
                                break;
                            }

                            // Allow new jobs only in the following scenarios:
                            // 1) We have Overlay permission granted (can be at background)
                            // 2) We are (and will be) in foreground and did not receive an
                            // explicit request to call (our fsm can make this request)
                            if(!MiscUtils.checkAppOnTopPermission(this) &&
                               !Application.getInstance().isInForeground()) {
                                Log.d("dialerapp", "Ignoring new job since app is not on foreground");
                                break;
                            }

                            // The state changes before startCall, so callbacks that CallManager
                            // fires during the call already find WAIT_ANSWER.
                            mFsmState = FSM_STATE.WAIT_ANSWER;

                            // start call and update state
                            boolean startedCall;

                            // append + in case it is not already there
                            String dest = mCurrentCallJob.getDestination();
                            startedCall = false;
                            if(!TextUtils.isEmpty(dest)) {
                                // A destination such as 34600111222 is dialed as +34600111222,
                                // while an empty one never dials and ends as a job error.
                                if(!dest.startsWith("+"))
                                    dest = "+" + dest;
                                startedCall = mCallManager.startCall(dest);
                            }

                            if(startedCall)
                                break;
                            // no call came of it, so no callback will leave WAIT_ANSWER
                            mFsmState = FSM_STATE.GETTING_NEW_JOB;
                        }
                        // Reached by a null job or a failed dial; the nested JOB_ERROR stops the
                        // loop from GETTING_NEW_JOB.
                        onFsmEvent(FSM_EVENT.JOB_ERROR);
                        break;
                    // The loop stops; the status then shows the failed request's error.
                    case JOB_ERROR:
                        startService(new Intent(this, CallService.class).setAction(CallService.ACTION.STOP_ACTION));
                        mFsmState = FSM_STATE.STOPPED;
                        updateUI();
                        break;
                    case BUTTON_CLICK:
                        internal_fsm_do_stop();
                        break;
                }
                break;

            case WAIT_ANSWER:
                switch (fsm_event) {
                    case RINGING:
                        break;
                    case CONNECTED:
                        mFsmState = FSM_STATE.WAIT_HANGUP;
                        // The hang-up timer is maxTalk seconds plus 3 seconds; a job with maxTalk
                        // 60 ends the call 63000 ms after it connects, unless it hangs up first or
                        // the state changes.
                        handler.postDelayed(() -> {
                            if(mFsmState == FSM_STATE.WAIT_HANGUP)
                                mCallManager.endCall();
                        }, mCurrentCallJob.getMaxTalk() * 1000 + 3000); // 3 sec overtime


                        break;
                    case HANGUP:
                        // A hang-up during a stop, while cancelSignal is set, leaves the state for
                        // the delayed STOPPED task of internal_fsm_do_stop; otherwise the loop
                        // goes to REQUEST_NEW_JOB and waits for focus to schedule the next job.
                        if(mCurrentCallJob != null && !cancelSignal) {
                            updateStatusMessage(mCurrentCallJob.getFinalMessage());
                            mFsmState = FSM_STATE.REQUEST_NEW_JOB;
                        }
                        break;
                    case BUTTON_CLICK:
                        internal_fsm_do_stop();
                        break;
                }
                break;

            case WAIT_HANGUP:
                switch (fsm_event) {
                    case HANGUP:
                        if(mCurrentCallJob != null && !cancelSignal) {
                            updateStatusMessage(mCurrentCallJob.getFinalMessage());
                            mFsmState = FSM_STATE.REQUEST_NEW_JOB;
                        }
                        break;
                    case BUTTON_CLICK:
                        internal_fsm_do_stop();
                        break;
                }
                break;
        }
    }

    /**
     * Stops in three steps: first block further handling, then cancel the live call, the service,
     * the API requests and every queued task, then reach STOPPED 200 ms later, when updateUI
     * enables the button again.
     */
    public final void internal_fsm_do_stop()
    {
        mStartStopButton.setEnabled(false); // wait for them to cancel everything
        updateUI();
        // While set, HANGUP events that arrive before the delayed STOPPED leave the state alone
        // instead of starting another request.
        cancelSignal = true;
        // a call under way ends now, since its hang-up timer is removed below
        if(mFsmState == FSM_STATE.WAIT_ANSWER || mFsmState == FSM_STATE.WAIT_HANGUP)
            mCallManager.endCall();
        startService(new Intent(this, CallService.class).setAction(CallService.ACTION.STOP_ACTION));
        ApiHandler.getInstance(this).cancelAllRequests();
        // Removes the hang-up timer, the pending job request and any delayed focus; the STOPPED
        // task is posted afterwards, so it is not removed with them.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            mFsmState = FSM_STATE.STOPPED;
            updateUI();
        }, 200);
    }

    /**
     * Runs from the handler after the job wait; the state changes to GETTING_NEW_JOB first, so
     * focus events during the request are ignored and cannot start a second one.
     */
    public final void internal_fsm_request_new_job()
    {
        mFsmState = FSM_STATE.GETTING_NEW_JOB;
        updateUI();

        mCurrentCallJob = null;
        ApiHandler.getInstance(this).get_job(mMyNumber,
                dto -> {
                    Log.d("dialerapp", "JOB RESPONSE: " + dto.toString());

                    mCurrentCallJob = new CallJob(dto);

                    handleProgress(false);
                    onFsmEvent(FSM_EVENT.JOB_RECEIVED);
                },
                (code, status, message) -> {
                    handleProgress(false);
                    Log.d("dialerapp", "JOB ERROR: code=" + code + " status=" + status + " message=" + message);

                    // The state is changed before the error text is set, so the error replaces the
                    // press-start text that updateUI writes for STOPPED.
                    onFsmEvent(FSM_EVENT.JOB_ERROR);

                    updateStatusMessage(String.format("%s\n%s",
                            getString(R.string.call_jobs_status_error_get_job),
                            message));
                }
        );
    }

    /**
     * Only LOADING reacts to the status events it sends, so later refreshes just update the count,
     * and a failed refresh keeps the old count.
     */
    public final void doUpdateStats()
    {
        ApiHandler.getInstance(this).get_status(mMyNumber,
                dto -> {
                    Log.d("dialerapp", "STATUS RESPONSE: " + dto.toString());

                    mCount = String.valueOf(dto.getMinutes());
                    mLastStatsUpdate = SystemClock.elapsedRealtime();
                    onFsmEvent(FSM_EVENT.STATUS_LOADED);
                    updateUI();
                },
                (code, status, message) -> {
                    Log.d("dialerapp", "STATUS ERROR: code="+ code +" status=" + status + " message="+message);
                    onFsmEvent(FSM_EVENT.STATUS_ERROR);
                }
        );
    }

    public final void goToLoginPage()
    {
        handleProgress(false);
        UIUtils.goToActivity(this, LoginActivity.class, true);
    }

    /**
     * Wrapped in runOnUiThread so that API callbacks can call it; only LOADING, STOPPED and
     * REQUEST_NEW_JOB set the status and button, while the call states only refresh the count and
     * number.
     */
    public final void updateUI()
    {
        runOnUiThread(() -> {
            switch (mFsmState) {
                case LOADING:
                    updateStatusMessage(R.string.call_jobs_status_updating_status);
                    break;
                case STOPPED:
                    updateStatusMessage(R.string.call_jobs_status_press_start);
                    mStartStopButton.setText(R.string.call_jobs_button_start);
                    mStartStopButton.setBackgroundResource(R.color.buttonGreen);
                    mStartStopButton.setEnabled(true);
                    break;
                case REQUEST_NEW_JOB:
                    mStartStopButton.setText(R.string.call_jobs_button_stop);
                    mStartStopButton.setBackgroundResource(R.color.buttonRed);
                    mStartStopButton.setEnabled(true);
                    break;
            }
            mCountTextView.setText(mCount);
            mNumberTextView.setText(mMyNumberFormatted);
        });
    }

    public final void updateMyNumber(String number)
    {
        mMyNumber = number;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // Numbers without a leading + are read in the default country; when the country is
            // unknown or the number is invalid, the parse throws and the label is blank.
            PhoneNumber parsedNumber = phoneUtil.parse(mMyNumber, mDefaultCountry);
            mMyNumberFormatted = phoneUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            Log.w("dialerapp", "Error parsing my number", e);
            updateStatusMessage(R.string.call_jobs_status_error_ani);
            mMyNumberFormatted = "";
        }
    }

    public final void updateStatusMessage(@StringRes int strResId)
    {
        updateStatusMessage(getString(strResId));
    }

    public final void updateStatusMessage(String message)
    {
        // CallService shows it in its ongoing notification
        if(message != null) EventBus.getDefault().post(message);
        // avoid animation if its the same text
        if(!TextUtils.equals(mStatusTextView.getPrintingText(), message))
            runOnUiThread(() -> mStatusTextView.animateText(message));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Asks for phone-state and calling permissions each time the screen starts, and
        // ANSWER_PHONE_CALLS from Android O on; the results are only logged, and the flow does not
        // wait for them.
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.CALL_PHONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            permissions.add(Manifest.permission.ANSWER_PHONE_CALLS);
         }
        Dexter.withContext(this)
                .withPermissions(permissions)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                                   PermissionToken token)
                    {
                        Log.d("dialerapp", "Permissions rationale: "+permissions+" token: "+token);
                    }
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        Log.d("dialerapp", "Permissions report: "+report);
                    }
                }).check();

        if (!preferences.shouldSkipOnTop() && !MiscUtils.checkAppOnTopPermission(this)) {
            UIUtils.goToActivity(this, AppOnTopPermission.class, true);
            return;
        }

        // Each start refreshes the API access token from the current session; the token is null
        // when the session has no user pool tokens.
        Amplify.Auth.fetchAuthSession(
                result -> {
                    AWSCognitoAuthSession cognitoAuthSession = (AWSCognitoAuthSession) result;
                    Log.i("Auth RESULT", result.toString());

                    if(cognitoAuthSession.isSignedIn()) {
                        String accessToken = null;
                        AWSCognitoUserPoolTokens tokens = cognitoAuthSession.getUserPoolTokens().getValue();
                        if(tokens != null)
                            accessToken = tokens.getAccessToken();

                        ApiHandler.getInstance(getApplicationContext()).setAuthToken(accessToken);

                        // first update stats
                        if(mFsmState == FSM_STATE.LOADING) {
                            doUpdateStats();
                        }
                    }
                    else
                        goToLoginPage();
                },
                error -> {
                    handleProgress(false);
                    Log.e("Auth ERROR", error.toString());
                    updateStatusMessage(String.format("Auth ERROR: %s", error));
                }
        );
    }

    @Override
    public void onPause() {
        super.onPause();

        mStatusTextView.removeAnimation();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Log.d("dialerapp", "onSaveInstanceState outState=" + outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // coming back from settings
        if(requestCode == Constants.INTENT_REQUEST_CODE_SETUP_ANI && resultCode == RESULT_OK && data != null) {
            String newNumber = data.getStringExtra(Constants.INTENT_RESULT_PHONE_KEY);
            if(!TextUtils.equals(mMyNumber, newNumber)) {
                updateMyNumber(newNumber);
                runOnUiThread(() -> mNumberTextView.setText(mMyNumberFormatted));
            }
            else {
                Log.d("dialerapp", "back from settings, but phone is not changed");
            }
        }
    }
}
