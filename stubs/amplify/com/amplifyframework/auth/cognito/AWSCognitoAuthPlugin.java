/*
 * Stand-in for Amplify's Cognito sign-in plugin (see README): the user pool is
 * amplify-users.properties (email=password) on the class path, and a signed-in email with its
 * random access token is kept in the app's private SharedPreferences until sign-out. Callbacks
 * run on the calling thread.
 */
package com.amplifyframework.auth.cognito;

import android.content.Context;
import android.content.SharedPreferences;

import com.amplifyframework.AmplifyException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;

public class AWSCognitoAuthPlugin {

    public static final String USER_POOL = "amplify-users.properties";

    public SharedPreferences session;

    public void configure(Context context) {
        session = context.getSharedPreferences("amplify_auth_session", Context.MODE_PRIVATE);
    }

    public void signIn(String username, String password, Consumer<SignInResult> onResult, Consumer<AmplifyException> onError) {
        Properties users = new Properties();
        try (InputStream in = AWSCognitoAuthPlugin.class.getClassLoader().getResourceAsStream(USER_POOL)) {
            if (in == null)
                throw new IOException(USER_POOL + " is not on the class path");
            users.load(in);
        } catch (IOException e) {
            onError.accept(new AmplifyException("Could not read the user pool", e));
            return;
        }
        if (username == null || password == null || !password.equals(users.getProperty(username))) {
            onError.accept(new AmplifyException("Sign in failed", new NotAuthorizedException("Incorrect username or password.")));
            return;
        }
        session.edit().putString("user", username).putString("accessToken", UUID.randomUUID().toString()).commit();
        onResult.accept(new SignInResult());
    }

    /**
     * The signed-in email, or null when nobody is signed in.
     */
    public String getCurrentUser() {
        return session.getString("user", null);
    }

    public void signOut(Runnable onSuccess, Consumer<AmplifyException> onError) {
        session.edit().clear().commit();
        onSuccess.run();
    }

    public void fetchAuthSession(Consumer<AWSCognitoAuthSession> onResult, Consumer<AmplifyException> onError) {
        String token = session.getString("accessToken", null);
        onResult.accept(new AWSCognitoAuthSession(token == null ? null : new AWSCognitoUserPoolTokens(token)));
    }

    public static class SignInResult {
        /**
         * This pool asks for no further step, so a sign-in that succeeds is complete.
         */
        public boolean isSignInComplete() {
            return true;
        }
    }

    /**
     * Named as Cognito's error for a wrong password or an unknown user.
     */
    public static class NotAuthorizedException extends Exception {
        public NotAuthorizedException(String message) {
            super(message);
        }
    }
}
