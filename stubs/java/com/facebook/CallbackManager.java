package com.facebook;

import android.content.Intent;

/**
 * Stand-in for the Facebook Android SDK's callback manager (see com.facebook.login.LoginManager):
 * the stand-in login answers its callback without a login screen, so no activity result is ever
 * its own.
 */
public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
