/*
 * Stand-in for Amplify's Cognito session, part of the sign-in stand-in in stubs/amplify (see README).
 */
package com.amplifyframework.auth.cognito;

public class AWSCognitoAuthSession {

    public final Result<AWSCognitoUserPoolTokens> userPoolTokens;

    public AWSCognitoAuthSession(AWSCognitoUserPoolTokens tokens) {
        userPoolTokens = new Result<>(tokens);
    }

    public boolean isSignedIn() {
        return userPoolTokens.getValue() != null;
    }

    public Result<AWSCognitoUserPoolTokens> getUserPoolTokens() {
        return userPoolTokens;
    }

    @Override
    public String toString() {
        return "AWSCognitoAuthSession{signedIn=" + isSignedIn() + "}";
    }

    public static class Result<T> {
        public final T value;

        public Result(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }
    }
}
