package com.facebook;

/**
 * Stand-in for the Facebook Android SDK's exception (see com.facebook.login.LoginManager).
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
