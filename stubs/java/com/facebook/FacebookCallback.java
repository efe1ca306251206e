package com.facebook;

/**
 * Stand-in for the Facebook Android SDK's result callback (see com.facebook.login.LoginManager).
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
