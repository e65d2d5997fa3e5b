/*
 * Stand-in for Amplify's Cognito tokens, part of the sign-in stand-in in stubs/amplify (see README).
 */
package com.amplifyframework.auth.cognito;

public class AWSCognitoUserPoolTokens {

    public final String accessToken;

    public AWSCognitoUserPoolTokens(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
