package com.facebook.login;

/*
 * Stand-in for the Facebook SDK's LoginManager (com.facebook.login), part of the Facebook sign-in
 * stand-in; it reaches no Facebook server and shows no login screen. A login answers at once,
 * posted on the main looper, with success: the access token's value is the system property
 * facebook.token (default local-facebook-token) and it holds the permissions asked for. That token
 * becomes the current one.
 */

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * The callback the next login answers. No activity result carries the answer, so the
     * CallbackManager takes no part.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final AccessToken accessToken = new AccessToken(System.getProperty("facebook.token", "local-facebook-token"), permissions);
        final FacebookCallback<LoginResult> loginCallback = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken.setCurrentAccessToken(accessToken);
                if (loginCallback != null) {
                    loginCallback.onSuccess(new LoginResult(accessToken));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
