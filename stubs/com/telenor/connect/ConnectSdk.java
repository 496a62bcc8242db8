/*
 * Stand-in for the operator login SDK: the signed-in state (username and access token) is set by
 * ConnectLoginActivity and kept in the preferences file "connect_stand_in", so a restart stays
 * signed in. No network.
 */
package com.telenor.connect;

import android.content.Context;
import android.content.SharedPreferences;

import com.telenor.connect.id.AccessTokenCallback;
import com.telenor.connect.id.IdToken;
import com.telenor.connect.id.UserInfo;

import java.util.UUID;

import retrofit2.Callback;
import retrofit2.Response;

public final class ConnectSdk {

    private static Context context;

    private ConnectSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
        context = applicationContext.getApplicationContext();
    }

    /** The running application's preferences; the initialized context if the runtime gives none. */
    private static SharedPreferences prefs() {
        Context app = null;
        try {
            app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            // use the context given to sdkInitialize
        }
        return (app != null ? app : context).getSharedPreferences("connect_stand_in", Context.MODE_PRIVATE);
    }

    /** The signed-in user's token, or null when nobody is signed in. */
    public static IdToken getIdToken() {
        String username = prefs().getString("username", null);
        return username == null ? null : new IdToken(username);
    }

    public static String getAccessToken() {
        return prefs().getString("access_token", null);
    }

    /** Answers at once: success with the stored token, or noSignedInUser. */
    public static void getValidAccessToken(AccessTokenCallback callback) {
        String token = getAccessToken();
        if (token != null) {
            callback.success(token);
        } else {
            callback.noSignedInUser();
        }
    }

    /** Answers at once; the subject is a stable id derived from the username. */
    public static void getUserInfo(Callback<UserInfo> callback) {
        IdToken idToken = getIdToken();
        if (idToken == null) {
            callback.onFailure(null, new IllegalStateException("No user is signed in"));
            return;
        }
        String sub = UUID.nameUUIDFromBytes(idToken.getAuthenticationUsername().getBytes()).toString();
        callback.onResponse(null, Response.success(new UserInfo(sub)));
    }

    public static void logout() {
        prefs().edit().remove("username").remove("access_token").apply();
    }
}
