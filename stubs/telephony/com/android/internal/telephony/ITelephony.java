/*
 * Compile-only stand-in for the framework's hidden ITelephony, which CallManager calls below API 28.
 * android-all 15 holds an ITelephony without endCall(), so CallManager would not compile against it.
 * The build deletes this class after compiling, so that the framework's own ITelephony loads at run time.
 */
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall();
}
