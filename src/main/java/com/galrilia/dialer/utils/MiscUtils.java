package com.galrilia.dialer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Custom utils
 */
public class MiscUtils {

    /**
     * Check for missing app permissions
     *
     * @param context            - context
     * @param permissions        array with permissions
     * @param permissionResultId request code
     * @return true if all permissions are granted
     */
    public static boolean checkAndRequestPermissions(Activity context, String[] permissions, int permissionResultId) {
        // An empty array returns true without asking for anything.
        for (String p : permissions) {
            int result = ContextCompat.checkSelfPermission(context, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                // Requests the whole array, not just the missing ones. false means a request is
                // pending, and the answer arrives in onRequestPermissionsResult with
                // permissionResultId.
                ActivityCompat.requestPermissions(context, permissions, permissionResultId);
                return false;
            }
        }
        return true;
    }

    /**
     * Check if is app on top is granted
     * Permission "Allow appear on top" is treated as granted below API M, which lacks it
     *
     * @param context - context
     * @return true if the app may draw on top of other apps
     */
    public static boolean checkAppOnTopPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Follows getCause to the deepest throwable and stops at one that is its own cause. null input
     * returns null.
     */
    public static Throwable findRootCause(Throwable throwable) {
        if (throwable != null) {
            while (throwable.getCause() != null && throwable.getCause() != throwable) {
                throwable = throwable.getCause();
            }
        }
        return throwable;
    }

    public static boolean isConnected(Context context) {

        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A connecting network counts as connected. No active network returns false.
        return netInfo != null && netInfo.isConnectedOrConnecting();

    }

    public static boolean validateEmail(String email) {

        // null and "" return false before the pattern is tried.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

}
