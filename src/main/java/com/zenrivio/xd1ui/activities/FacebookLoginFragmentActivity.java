/*
 * Runs the Facebook login flow when created and, for a user id not yet registered, stores the
 * returned token as a new Facebook source. onCreate initializes the SDK and creates a
 * CallbackManager. It starts a read-permission login unless saved state shows one already began,
 * then registers loginCallback. The login result comes back through onActivityResult, which
 * forwards it to the CallbackManager, which in turn invokes loginCallback. Cancel and error finish
 * the activity, and a new account finishes it after addFacebookSource.
 */
package com.zenrivio.xd1ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.source.ISource;
import com.zenrivio.source.facebook.FBPolicy;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.SourceToken;
import com.zenrivio.xd1.ui.utils.SourceInfoUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Logs in to Facebook and adds the account as a source.
 */

public class FacebookLoginFragmentActivity extends FragmentActivity {

    protected static final String TAG = FacebookLoginFragmentActivity.class.getSimpleName();

    /**
     * Created in onCreate; onActivityResult forwards to it so the SDK can reach loginCallback.
     */
    private CallbackManager callbackManager;

    private FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {

        @Override
        public void onSuccess(LoginResult loginResult) {
            onLoginSuccess(loginResult);
        }

        // The "Facebook Added" event is tracked only when a new account is added.
        protected void onLoginSuccess(LoginResult loginResult) {

            // A result with no token string does nothing in this callback.
            if (loginResult != null && loginResult.getAccessToken() != null
                    && loginResult.getAccessToken().getToken() != null) {
                // Analytics and source creation happen only for a user id that isAccountAdded
                // reports as new.
                if (loginResult.getAccessToken().getUserId() != null
                        && !isAccountAdded(loginResult.getAccessToken().getUserId())) {
                    LogRouter.debug(TAG, "onSuccess FB Addition");
                    AnalyticsManager.getInstance(getApplicationContext()).trackEvent("Sources", "Facebook Added",
                            "Facebook Added Successfully", 1L);
                    addFacebookSource(loginResult);
                } else {
                    Toast.makeText(getApplicationContext(), "THis facebook account is already added",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onCancel() {

            finish();
        }

        @Override
        public void onError(FacebookException exception) {
            ExceptionLogger.logException(TAG, exception);
            AnalyticsManager.getInstance(getApplicationContext()).trackEvent("Sources", "Facebook Addition failed",
                    "Facebook Addition unsuccessful", 1L);
            Toast.makeText(getApplicationContext(), "Something Went Wrong. Please Try Again", Toast.LENGTH_SHORT).show();
            finish();
        }

    };

    /**
     * Looks for an existing Facebook source by its Facebook user id.
     */
    private boolean isAccountAdded(String FBuserId) {

        return SourceInfoUtils.isFacebookDevice(FBuserId, this);
    }

    /**
     * instantiate facebook source , complete authenticate method and updates
     * username and token in database
     */
    protected void addFacebookSource(LoginResult result) {

        // The token string goes into both the access-token and OAuth-token fields. The device id
        // is the current millisecond clock value as text, and the user name is the owner name held
        // by SyncStateManager.
        ISource facebookSource = SourceFactory.getFactory(this).getSourceNewInstance("Facebook");
        SyncStateManager pkd = SyncStateManager.getInstance(this);
        SourceToken tokenHolder = new SourceToken();
        tokenHolder.setAccessToken(result.getAccessToken().getToken());
        tokenHolder.setDeviceId(String.valueOf(System.currentTimeMillis()));
        tokenHolder.setIsAuthenticated(true);
        tokenHolder.setOAuthToken(result.getAccessToken().getToken());
        tokenHolder.setUserName(pkd.getOwnerName());
        tokenHolder.setSourceName("Facebook");
        tokenHolder.setUserId(result.getAccessToken().getUserId());
        // Expiry is stored as the text form of the token's expiry Date.
        tokenHolder.setExpiredOn(result.getAccessToken().getExpires().toString());
        facebookSource.finishAuthentication(tokenHolder);

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // Passing the result on lets the SDK match it to the login it started and call
            // loginCallback.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FacebookSdk.sdkInitialize(this);
        callbackManager = CallbackManager.Factory.create();

        List<String> policyList = Arrays.asList(FBPolicy.getDefaultFbPolicy());

        // onSaveInstanceState always sets this flag, so a recreated activity skips starting a
        // second login.
        if (savedInstanceState == null || !savedInstanceState.getBoolean("isClickedonLogin", false)) {
            LoginManager.getInstance().logInWithReadPermissions(this, policyList);
        }

        // Registered on every creation, including recreations, so a login begun earlier still
        // reports to this instance.
        LoginManager.getInstance().registerCallback(callbackManager, loginCallback);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isClickedonLogin", true);
    }
}
