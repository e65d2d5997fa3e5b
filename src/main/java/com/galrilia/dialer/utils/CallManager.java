/*
 * Tracks the phone's call state and can start or end calls. The constructor registers the object
 * with TelephonyManager, after which onCallStateChanged maps each RINGING, OFFHOOK or IDLE report
 * onto the smaller CallStatus and calls the matching CallStateListener method only when the status
 * changes. startCall and endCall check a permission first and return false on a missing permission
 * or any exception instead of throwing.
 */
package com.galrilia.dialer.utils;

import static com.galrilia.dialer.Constants.LOG_TAG;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

public class CallManager extends PhoneStateListener {

    public final Context           context;
    public final TelephonyManager  telephonyManager;
    public final CallStateListener callStateListener;

    public enum CallStatus {
        IDLE, RINGING, CONNECTED;
    }

    public interface CallStateListener {
        public void onCallConnected();
        public void onCallRinging();
        public void onCallHangup();
    }

    /**
     * Starts as IDLE and changes only inside onCallStateChanged.
     */
    public CallStatus currentCallStatus;

    public CallManager(Context context, CallStateListener callStateListener) {
        this.context = context;
        this.callStateListener = callStateListener;
        this.currentCallStatus = CallManager.CallStatus.IDLE;
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // callStateListener and currentCallStatus are set above before this call, since listen
        // lets call-state callbacks begin.
        this.telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public boolean endCall() {
        try {
            Method m;
            // From Android P the public TelecomManager.endCall is used and needs
            // ANSWER_PHONE_CALLS; older versions reach the hidden ITelephony through reflection
            // and need CALL_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                    Log.w(LOG_TAG, "No permission for endCall");
                    return false;
                }
                TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                tm.endCall();
            } else {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    Log.w(LOG_TAG, "No permission for endCall");
                    return false;
                }
                // Get the hidden getITelephony() method
                m = telephonyManager.getClass().getDeclaredMethod("getITelephony");
                m.setAccessible(true);
                // A failed lookup or invoke throws and lands in the catch, which returns false.
                ITelephony telephony = (ITelephony) m.invoke(telephonyManager);
                telephony.endCall();
            }
            return true;
        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception trying to end call", e);
            return false;
        }
    }

    public boolean startCall(String number) {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Log.w(LOG_TAG, "No permission for startCall/read phone status");
                return false;
            }
            Log.d(LOG_TAG, "Making call to: " + number);
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // Surrounding spaces are trimmed, so " 12345 " becomes "tel:12345"; a null number
            // throws here and the catch returns false.
            callIntent.setData(Uri.parse("tel:" + number.trim()));
            // NEW_TASK lets the call screen start when context is not an Activity.
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(callIntent);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception occurred in startCall", e);
            return false;
        }
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        Log.d(LOG_TAG, "onCallStateChange - state: " + state + " phoneNum: " + incomingNumber);
        // RINGING always updates the status and notifies the listener, even when already RINGING.
        if (TelephonyManager.CALL_STATE_RINGING == state) {
            currentCallStatus = CallStatus.RINGING;
            Log.i(LOG_TAG, "RINGING - number: " + incomingNumber + " currentCallStatus: " + currentCallStatus.name());
            callStateListener.onCallRinging();
        } else if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
            Log.i(LOG_TAG, "OFFHOOK - currentCallStatus: " + currentCallStatus.name());
            // OFFHOOK counts as connected when coming from IDLE (an outgoing call) or RINGING (an
            // answered one); a repeated OFFHOOK while CONNECTED does nothing.
            if (currentCallStatus == CallStatus.IDLE || currentCallStatus == CallStatus.RINGING) {
                currentCallStatus = CallStatus.CONNECTED;
                callStateListener.onCallConnected();
            }
        } else if (TelephonyManager.CALL_STATE_IDLE == state) {
            Log.i(LOG_TAG, "IDLE - currentCallStatus: " + currentCallStatus.name());
            // IDLE reports a hangup only after RINGING or CONNECTED, so an IDLE report while
            // already IDLE, such as one at registration, fires nothing.
            if (currentCallStatus == CallStatus.RINGING || currentCallStatus == CallStatus.CONNECTED) {
                currentCallStatus = CallStatus.IDLE;
                callStateListener.onCallHangup();
            }
        }
    }

}
