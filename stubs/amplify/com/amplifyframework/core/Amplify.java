/*
 * Stand-in for Amplify's entry point, part of the sign-in stand-in in stubs/amplify (see README):
 * Cognito cannot be reached here, so Amplify.Auth is the added AWSCognitoAuthPlugin stand-in.
 */
package com.amplifyframework.core;

import android.content.Context;

import com.amplifyframework.AmplifyException;
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin;

public final class Amplify {

    public static AWSCognitoAuthPlugin Auth;

    public static void addPlugin(AWSCognitoAuthPlugin plugin) throws AmplifyException {
        Auth = plugin;
    }

    public static void configure(Context context) throws AmplifyException {
        if (Auth == null)
            throw new AmplifyException("No auth plugin added", null);
        Auth.configure(context);
    }
}
