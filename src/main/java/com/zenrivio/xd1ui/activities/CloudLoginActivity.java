/*
 * Hosts a WebView that, for the Facebook login action, loads a login page and watches for a fixed
 * redirect URL. When the redirect carries an access token in its fragment, the token is packed
 * into a SourceToken and handed to a new Facebook source instance, and then the screen closes.
 * onCreate first reads the intent action and binds the close button and title, and then builds the
 * WebView. Cookies and cache are cleared before the page loads.
 */
package com.zenrivio.xd1ui.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.source.ISource;
import com.zenrivio.source.facebook.FBPolicy;
import com.zenrivio.source.facebook.FBUrlBuilder;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.source.util.UriParser;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.SourceToken;
import com.zenrivio.xd1Base.BaseActivity;
import com.zenrivio.xd1ui.ResourceIds.IdRes;
import com.zenrivio.xd1ui.ResourceIds.LayoutRes;
import com.zenrivio.xd1ui.ResourceIds.StringRes;

public class CloudLoginActivity extends BaseActivity {
    protected final static String LOG_TAG = CloudLoginActivity.class
            .getSimpleName();
    private WebView webView;
    private ImageView closeButton;
    private String action;

    /**
     * Returns false without storing anything when the fragment has no access_token value.
     * Otherwise it stores the token and returns true, passing the expiry text through unparsed.
     */
    private boolean processAccessToken(UriParser uriParser) {
        String accessToken = uriParser.getUriFragmentParts(
                "access_token=");
        boolean status = true;
        if (TextUtils.isEmpty(accessToken)) {
            status = false;
        } else {
            String expiresOn = uriParser.getUriFragmentParts(
                    "&expires_in=");
            SourceFactory sourceFactory =
                    SourceFactory.getFactory(this);

            ISource source = sourceFactory
                    .getSourceNewInstance("Facebook");
            SyncStateManager stateManager =
                    SyncStateManager.getInstance(getApplicationContext());
            SourceToken t = new SourceToken();
            t.setAccessToken(accessToken);
            // The device id is the current time in milliseconds as text, so each sign-in gets a
            // new value.
            t.setDeviceId(String.valueOf(System.currentTimeMillis()));
            t.setIsAuthenticated(true);
            t.setOAuthToken(accessToken);
            // The user name and the user id both come from the owner name held by
            // SyncStateManager.
            t.setUserName(stateManager.getOwnerName());
            t.setSourceName("Facebook");
            t.setUserId(stateManager.getOwnerName());
            t.setExpiredOn(expiresOn);
            source.finishAuthentication(t);
        }
        return status;
    }

    private class RedirectWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean retValue = false;
            // Only URLs that begin with this redirect address are inspected; every other URL gets
            // the default handling.
            if (url.startsWith("https://redirect.example/redirect_cloud.html")) {
                UriParser uriParser = new UriParser(url);
                boolean status = processAccessToken(uriParser);
                // On success the activity finishes and the default result is still returned.
                // Without a token the load is reported as handled, so the WebView stays on its
                // current page.
                if (status != false) {
                    finish();
                    retValue = super.shouldOverrideUrlLoading(view, url);
                } else {
                    Log.i(LOG_TAG, "Redirect URL = " + url);
                    retValue = true;
                }
            } else {
                retValue = super.shouldOverrideUrlLoading(view, url);
            }
            return retValue;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void unregisterUpgradeReceiver() {

        webView = new WebView(this);
        // The container comes from the layout inflated in onCreate, so setContentView must run
        // before this method.
        ViewGroup layout = (ViewGroup) findViewById(IdRes.cloudLogin);

        layout.addView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.clearCache(true);
        // Runs before the page load below, so the login page opens without previously stored
        // cookies.
        registerUpgradeReceiver();
        webView.setVerticalScrollBarEnabled(false);

        // Any other action, including a null one when there is no intent, leaves the WebView
        // empty.
        if ("com.zenrivio.facebook.login".equals(action)) {

            webView.setWebViewClient(new RedirectWebViewClient());
            webView.loadUrl(FBUrlBuilder.getLoginUri(true,
                    FBPolicy.getDefaultFbPolicy()));
        }
    }

    void registerUpgradeReceiver() {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // Cookies are removed only when some exist, and any exception is swallowed so the
            // screen still opens.
            if (cookieManager != null && cookieManager.hasCookies())
                cookieManager.removeAllCookie();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature is requested before any content is set, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        final AnalyticsManager tracker
                = AnalyticsManager.getInstance(
                getApplicationContext());
        tracker.trackActivityStart(this);
        setContentView(LayoutRes.cloud_login);
        if (this.getIntent() != null) {
            action = this.getIntent().getAction();
        }

        closeButton = (ImageView) findViewById(IdRes.close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleText = (TextView) findViewById(IdRes.feedbackmain_heading);
        titleText.setText(StringRes.signIn);
        unregisterUpgradeReceiver();
    }

    @Override
    protected void onDestroy() {
        AnalyticsManager tracker
                =
                AnalyticsManager.getInstance(getApplicationContext());
        tracker.trackActivityEnd(this);
        super.onDestroy();
    }
}
