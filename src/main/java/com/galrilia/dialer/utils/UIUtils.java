/*
 * Static helpers for activities: reading EditText text, starting screens, opening SIM setup for a
 * result and hiding the soft keyboard.
 */
package com.galrilia.dialer.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.galrilia.dialer.Constants;
import com.galrilia.dialer.activities.SetupANIActivity;

public class UIUtils {

    public static String getEditTextValueAsString(final EditText editText) {
        return getEditTextValueAsString(editText, false);
    }

    /**
     * Returns null when the field or its text is null; otherwise returns the text, trimmed only
     * when trim is true.
     */
    public static String getEditTextValueAsString(final EditText editText, boolean trim) {
        if (editText != null && editText.getText() != null) {
            return trim ? editText.getText().toString().trim() : editText.getText().toString();
        }
        return null;
    }

    public static void goToActivity(Activity ctx, Class<?> newActivity) {
        // Defaults to keeping the current activity on the back stack.
        goToActivity(ctx, newActivity, false);
    }

    public static void goToActivity(Activity ctx, Class<?> newActivity, boolean finishCurrentActivity) {
        Intent intent = new Intent(ctx, newActivity);
        if (finishCurrentActivity) {
            // NEW_TASK with CLEAR_TASK empties the task so the new activity becomes its root;
            // finish then also ends the current one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        ctx.startActivity(intent);
        if (finishCurrentActivity) {
            ctx.finish();
        }
    }

    /**
     * Its request code identifies the result in onActivityResult. The "settings" extra marks that
     * the screen was opened from settings.
     */
    public static void goToSIMConfig(Activity ctx) {
        Intent intent = new Intent(ctx, SetupANIActivity.class);
        intent.putExtra("settings", true);
        ctx.startActivityForResult(intent, Constants.INTENT_REQUEST_CODE_SETUP_ANI);
    }

    public static void hideSoftKeyboard(Activity activity) {
        final View view = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (view != null) {
            view.clearFocus();
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }


}
