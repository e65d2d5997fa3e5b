/*
 * Wraps the app's default SharedPreferences, giving typed getters and setters for the account,
 * phone number, a unique ID, the disclaimer flag and the skip-on-top flag. Each writer opens an
 * editor, stores its change and saves it, so each setter call persists on its own.
 */
package com.galrilia.dialer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.galrilia.dialer.Constants;

import java.util.UUID;

public class AppPreferences {

    public SharedPreferences preferences;

    public AppPreferences(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getAccount() {
        // Returns null when no account is stored, whereas getPhoneNum returns DEFAULT_PHONE_NUM_VALUE.
        return preferences.getString("acct", null);
    }

    public void setAccount(String account) {
        Editor editor = preferences.edit();
        editor.putString("acct", account);
        editor.apply();
        editor.commit();
    }

    public String getPhoneNum() {
        return preferences.getString("phone", Constants.DEFAULT_PHONE_NUM_VALUE);
    }

    public void setPhoneNum(String phoneNum) {
        Editor editor = preferences.edit();
        editor.putString("phone", phoneNum);
        editor.apply();
        editor.commit();
    }

    /**
     * Creates a random UUID on the first call and stores it under "uid"; later calls return the
     * stored value.
     */
    public String getUniqueID() {
        String uniqueId = preferences.getString("uid", null);
        if(uniqueId == null) {
            uniqueId = UUID.randomUUID().toString();
            Editor editor = preferences.edit();
            editor.putString("uid", uniqueId);
            editor.apply();
            editor.commit();
        }
        return uniqueId;
    }

    public void setDisclaimerAccept(boolean value){
        Editor editor = preferences.edit();
        editor.putBoolean("disclaimer", value);
        editor.apply();
        editor.commit();
    }

    /**
     * Reads false until setDisclaimerAccept stores a value.
     */
    public boolean isDisclaimerAccepted(){
        return preferences.getBoolean("disclaimer", false);
    }

    /**
     * Also false until setSkipOnTop is called.
     */
    public boolean shouldSkipOnTop() {
        return preferences.getBoolean("skipontop", false);
    }

    public void setSkipOnTop(boolean skipOnTop) {
        Editor editor = preferences.edit();
        editor.putBoolean("skipontop", skipOnTop);
        editor.apply();
        editor.commit();
    }

    /**
     * Takes a raw key such as "acct", so it must match the string a setter uses.
     */
    public void remove(String keyToRemove) {
        Editor editor = preferences.edit();
        editor.remove(keyToRemove);
        editor.apply();
        editor.commit();
    }



    /**
     * Clears the four user settings but keeps "uid", so getUniqueID returns the same ID after a
     * reset.
     */
    public void resetPreferences() {
        Editor editor = preferences.edit();
        editor.remove("acct");
        editor.remove("phone");
        editor.remove("disclaimer");
        editor.remove("skipontop");
        editor.apply();
        editor.commit();
    }
}
