/*
 * Stand-in for the social network SDK's sign-in manager: a sign-in always succeeds at once.
 */
package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collections;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** The latest registration receives the sign-in results. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Signs in with the basic permission and reports success; called by the stand-in LoginButton. */
    public void logIn() {
        AccessToken.setCurrentAccessToken(new AccessToken(Collections.singleton("public_profile")));
        if (callback != null) {
            callback.onSuccess(new LoginResult());
        }
    }
}
