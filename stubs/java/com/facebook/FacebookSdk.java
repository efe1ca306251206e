package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook Android SDK's entry point (login is a sign-in service: see
 * com.facebook.login.LoginManager).
 */
public final class FacebookSdk {

    private FacebookSdk() {
    }

    /** Nothing to set up: the stand-in login needs no app id. */
    public static void sdkInitialize(Context context) {
    }
}
