/*
 * Collects app feedback through a form in a JavaScript-enabled WebView loaded from the local
 * feedback.html asset. Tapping Send checks the network, shows progress and calls the page's
 * getFormValues() function. The page answers by logging JSON to the console, which
 * onConsoleMessage picks up to start FeedbackSubmitTask. That task posts the request built from
 * the three form values, then hides progress and re-enables Send on the main thread. On response
 * Code 0 it records an analytics event, shows a toast and closes the screen.
 */
package com.zenrivio.xd1Base;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.resources.R;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.NetworkUrlMgr;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class FeedbackActivity extends MenuBaseActivity implements
        View.OnClickListener {
    private WebView webView;
    private ImageView backButton;
    private Button sendButton;

    @Override
    public int getSelectedPosition() {

        return 11;
    }

    /**
     * Every console message from the page passes through here and is treated as a possible form
     * result.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cmsg) {
            try {
                // A message that is not a JSON object, or lacks any of the three keys, throws
                // JSONException and is only logged, so no request is sent.
                JSONObject jsn = new JSONObject(cmsg.message());
                // The raw message is also passed as the task parameter, but postFeedback builds
                // its request only from the three constructor values.
                new FeedbackSubmitTask(jsn.getString("userFeedback"),
                        jsn.getString("radioEasyToUse"), jsn
                                .getString("radioFeatureLove")).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, cmsg.message());

            } catch (JSONException e) {
                ExceptionLogger.logException("FeedbackActivity", e);
            }

            // Returning the default result leaves the platform's normal console handling in place.
            return super.onConsoleMessage(cmsg);

        }
    };

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.backImg) {
            finish();
        } else if (view.getId() == R.id.btnSendFeedback) {
            // With no network the click does nothing at all, and no progress or message is shown.
            if (NetworkHelper.isNetworkAvailable(getApplicationContext(),
                    false)) {
                showProgress("");
                // The form values come back asynchronously through the console, not as a return
                // value of this call.
                webView.loadUrl("javascript:getFormValues();");
                // The promote flag is set as soon as a send is attempted, before the server has
                // answered.
                SyncStateManager.getInstance(FeedbackActivity.this)
                        .setFeedbackPromote(true);

            }
        }
    }

    private class FeedbackSubmitTask extends AsyncTask<String, Void, String> {

        private String easyToUse;
        private String loveFeature;
        private String feedbackText;

        public FeedbackSubmitTask(String userFeedback,
                String easyToUseRadioIndex, String featureLoveRadioIndex) {

            easyToUse = easyToUseRadioIndex;
            loveFeature = featureLoveRadioIndex;
            feedbackText = userFeedback;
        }

        @Override
        protected String doInBackground(String... params) {

            return postFeedback(params);

        }

        /**
         * Returns null when the builder yields null or an empty string, so onPostExecute receives
         * null and only hides progress.
         */
        protected String postFeedback(String... params) {
            String feedbackRequest = RequestJsonBuilder.buildFeedbackRequest(getApplicationContext(),
                    feedbackText, easyToUse, loveFeature);
            if (feedbackRequest != null && !feedbackRequest.isEmpty()) {
                return NetworkHelper.postBytes(getApplicationContext(),
                        NetworkUrlMgr.UPADTE_FEEDBACK.getUrl(),
                        EncodingUtils.getBytes(feedbackRequest, "UTF-8"), false, false);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);

        }

        protected void handleResponse(String response) {
            // Runs on the main thread, and re-enables Send and hides progress on every outcome,
            // including a null response.
            sendButton.setEnabled(true);
            hideProgress();
            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    // The code arrives as a string and is parsed to an int, so both "0" and 0 in
                    // the JSON lead to success.
                    int code = Integer.parseInt(json.getString("Code"));
                    switch (code) {
                    // Only 0 counts as success; any other code leaves the form open with no
                    // message.
                    case 0:
                        AnalyticsManager.getInstance(FeedbackActivity.this.getApplicationContext()).trackEvent("Feedback", "App user feedback ", "App user feedback ", 1L);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.feedback_success), Toast.LENGTH_LONG).show();
                        finish();
                        break;

                    default:
                        break;
                    }

                } catch (JSONException e) {
                    ExceptionLogger.logException("FeedbackActivity", e);
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);

        webView = (WebView) findViewById(R.id.wvfeedback);
        backButton = (ImageView) findViewById(R.id.backImg);
        sendButton = (Button) findViewById(R.id.btnSendFeedback);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        // Clearing the cache and history makes the asset form load fresh on every creation of the
        // screen.
        webView.clearCache(true);
        webView.clearHistory();

        // JavaScript is required both for getFormValues() and for the console output that carries
        // the results back.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(webChromeClient);
        webView.loadUrl("file:///android_asset/feedback.html");

        backButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
