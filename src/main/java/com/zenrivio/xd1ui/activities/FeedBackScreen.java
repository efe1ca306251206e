/*
 * Collects free-text feedback and posts it to the in-app feedback endpoint on a pooled thread. The
 * text watcher enables submit while the box has text and disables it when empty. Tapping submit
 * builds a request body from the text, posts it as UTF-8 bytes and reads the integer "Code" from
 * the JSON reply. Code 0 counts as sent, and 1031 refreshes the auth token once and resends. A
 * sent message shows a thanks toast on the UI thread and closes the screen. Analytics tracks the
 * activity's start in onCreate and its end in onDestroy.
 */
package com.zenrivio.xd1ui.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.auth.TokenRefresher;
import com.zenrivio.concurrent.ThreadPools;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.FontLoader;
import com.zenrivio.utils.NetworkUrlMgr;
import com.zenrivio.xd1Base.BaseActivity;
import com.zenrivio.xd1ui.ResourceIds;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

/*
 * Activity to take feedback from the user.
 */

public class FeedBackScreen extends BaseActivity {

    private ImageView mainMenuButton;
    private EditText feedbackContent;
    private Button submitButton;
    private TextView feedbackMainHeading;
    private TextView feedbackHeading;
    private TextView feedbackSubheading;
    /**
     * Log tag for this screen's feedback results and exceptions.
     */
    private final static String TAG6 = FeedBackScreen.class.getSimpleName();

    /**
     * When the font fails to load, no view's typeface changes. It is called at the end of
     * onCreate, after every field it touches has been found.
     */
    private void applyTypeface() {
        Typeface tfRegular = FontLoader.loadFont(this, ResourceIds.StyleRes.intelclear_rg);

        if (tfRegular != null) {
            feedbackContent.setTypeface(tfRegular);
            submitButton.setTypeface(tfRegular);
            feedbackMainHeading.setTypeface(tfRegular);
            feedbackHeading.setTypeface(tfRegular);
            feedbackSubheading.setTypeface(tfRegular);
        }
    }

    /**
     * Defers to the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with trackActivityEnd in onDestroy.
        AnalyticsManager.getInstance(getApplicationContext()).trackActivityStart(this);

        setContentView(ResourceIds.LayoutRes.feedback);
        submitButton = (Button) findViewById(ResourceIds.IdRes.submit);
        feedbackMainHeading = (TextView) findViewById(ResourceIds.IdRes.feedbackmain_heading);
        feedbackHeading = (TextView) findViewById(ResourceIds.IdRes.feedback_heading);
        feedbackSubheading = (TextView) findViewById(ResourceIds.IdRes.feedback_subheading);
        feedbackContent = ((EditText) findViewById(ResourceIds.IdRes.feedback_contentbox));
        mainMenuButton = (ImageView) findViewById(ResourceIds.IdRes.MainMenu);

        // Tapping on back navigation button - calls finish on current activity.
        mainMenuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A text change listener which notifies whether there is any data
        // present in the
        // edittext.
        feedbackContent = ((EditText) findViewById(ResourceIds.IdRes.feedback_contentbox));
        // Fires on each edit and reads the box's current text to decide the button state.
        feedbackContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Deleting the last character gives length 0 and disables submit, so an empty box
                // cannot be sent.
                if (feedbackContent.getText().toString().length() > 0) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Spawning a thread to make a service call to send feedback.

                ThreadPools.execute(new Runnable() {
                    @Override
                    public void run() {

                        // The body is built from the text present when the worker runs.
                        String feedbackSubject = RequestJsonBuilder.buildFeedbackSubjectRequest(getApplicationContext(), feedbackContent.getText().toString());
                        String response = NetworkHelper.postBytes(getApplicationContext(), NetworkUrlMgr.IN_APP_FEEDBACK.getUrl(), EncodingUtils.getBytes(feedbackSubject, "UTF-8"), false, false);
                        // With a null response nothing is parsed, and no toast or finish follows.
                        if (response != null) {
                            boolean sent = false;
                            try {
                                JSONObject jObject = new JSONObject(response);
                                // The code arrives as a string and is parsed to an int. A missing
                                // or non-numeric code throws into the catch below, leaving sent
                                // false.
                                String errCode = jObject.getString("Code");
                                int code = Integer.parseInt(errCode);

                                switch (code) {
                                    case 0:
                                        // No Error occured - success
                                        LogRouter.info(TAG6, "FeedBack sent is successful");
                                        sent = true;
                                        break;
                                    // 1031 triggers one token refresh and a single resend. The
                                    // resend's response is checked for a code of 0.
                                    case 1031:
                                        // Invalid Auth Token - Refresh Token
                                        LogRouter.info(TAG6, "Auth token is invalid refresh it");
                                        TokenRefresher mAuthTokenManager = TokenRefresher.getInstance();
                                        // The resend happens only when the refresh reports
                                        // success; otherwise sent stays false.
                                        if (mAuthTokenManager.refreshToken(getApplicationContext())) {
                                            response = NetworkHelper.postBytes(
                                                    getApplicationContext(), NetworkUrlMgr.IN_APP_FEEDBACK.getUrl(),
                                                    EncodingUtils.getBytes(feedbackSubject, "UTF-8"), false, false);
                                            sent = response != null && Integer.parseInt(new JSONObject(response).getString("Code")) == 0;
                                        }
                                        break;
                                    default:
                                        // Error - any other Error codes
                                        LogRouter.info(TAG6, "Error in sending FeedBack, Error code = " + code);
                                        break;
                                }
                            } catch (Exception ex) {
                                // Logged only; the finally block still runs with sent as false.
                                ExceptionLogger.logException(TAG6, ex);
                            } finally {
                                // The thanks toast and finish follow only a response whose code
                                // is 0. Any other code, a parse error or a null response shows
                                // nothing and leaves the screen open.
                                if (sent) runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // The toast and finish are posted to the main thread
                                        // because this code runs on a pool thread.
                                        Toast.makeText(getApplicationContext(), "Thanks for your valuable Feedback.",
                                                Toast.LENGTH_LONG).show();
                                        finish();
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });

        applyTypeface();
    }

    @Override
    protected void onDestroy() {
        // Ends the tracking that onCreate started before the activity is torn down.
        AnalyticsManager.getInstance(getApplicationContext()).trackActivityEnd(this);
        super.onDestroy();

    }

}
