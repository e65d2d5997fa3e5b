/*
 * Stand-in for Amplify's error type, part of the sign-in stand-in in stubs/amplify (see README).
 */
package com.amplifyframework;

public class AmplifyException extends Exception {

    public AmplifyException(String message, Throwable cause) {
        super(message, cause);
    }
}
