package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.Date;

/**
 * Stand-in for the Facebook Android SDK's login (com.facebook), which is a sign-in service.
 * logInWithReadPermissions shows no login screen: once the calling code has run, the main thread
 * answers the registered callback with a LoginResult whose token and user id are the system
 * properties xd1.facebook.token and xd1.facebook.userid (an error when either is unset). The
 * token expires in 60 days.
 */
public class LoginManager {

    public static final String TOKEN_PROPERTY = "xd1.facebook.token";
    public static final String USER_ID_PROPERTY = "xd1.facebook.userid";

    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                String token = System.getProperty(TOKEN_PROPERTY);
                String userId = System.getProperty(USER_ID_PROPERTY);
                if (token == null || userId == null) {
                    callback.onError(new FacebookException(TOKEN_PROPERTY + " and " + USER_ID_PROPERTY
                            + " must be set"));
                } else {
                    callback.onSuccess(new LoginResult(new AccessToken(token, userId,
                            new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS))));
                }
            }
        });
    }
}
