/*
 * Collects free-text feedback after a low survey score. Submit trims the input and, if anything is
 * left, runs NpsSubmitTask. That task prefixes the text with "NPS - " and posts it with fixed
 * values in place of the two radio answers. On response Code 0 it shows a toast and closes. No
 * thanks closes the screen without analytics, while the close icon goes through onBackPressed,
 * which logs and tracks a cancel event.
 */
package com.zenrivio.xd1Base;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.core.RequestJsonBuilder;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.resources.R;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.utils.NetworkUrlMgr;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivityNPSUserInput extends BaseActivity {
    private View submitButton;
    private View noThanksButton;
    private EditText inputField;
    private ImageView closeButton;

    /**
     * Dispatches on the view ids 0, 1 and 2 that initViews assigns, not on resource ids.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == 0) {
                // Text is trimmed, so input of only spaces counts as empty.
                String feedbackText = inputField.getText().toString().trim();
                // Empty input is ignored silently and the screen stays open.
                if (!feedbackText.isEmpty()) {
                    new NpsSubmitTask(feedbackText).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else if (id == 1) {
                finish();
            } else if (id == 2) {
                onBackPressed();
            }

        }
    };

    private void initViews() {
        submitButton = findViewById(R.id.btnSubmit);
        noThanksButton = findViewById(R.id.btnNoThanks);
        inputField = (EditText) findViewById(R.id.tvInputField);
        closeButton = (ImageView) findViewById(R.id.close_survey);

        // The ids are overwritten after the lookups, so these views can no longer be found by
        // their resource ids; every findViewById call must come first.
        submitButton.setId(0);
        noThanksButton.setId(1);
        closeButton.setId(2);

        submitButton.setOnClickListener(buttonListener);
        noThanksButton.setOnClickListener(buttonListener);
        closeButton.setOnClickListener(buttonListener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The cancel is logged and tracked after the platform back handling has already begun
        // closing the screen.
        LogRouter.verbose("FeedbackActivityNPSUserInput", "NPS Survey Cancelled");
        AnalyticsManager.getInstance(getApplicationContext()).trackEvent(
                "Survey", "NPS survey cancelled", "NPS Survey cancelled", 1L);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feedback_nps_user_input);
        initViews();
    }

    private class NpsSubmitTask extends AsyncTask<Void, Void, String> {

        private String feedbackText;

        public NpsSubmitTask(String userFeedback) {
            // The prefix is added once here; for example, "slow app" is sent as "NPS - slow app".
            feedbackText = "NPS - " + userFeedback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background post, so progress is visible for the
            // whole request.
            showProgress("");
        }

        @Override
        protected String doInBackground(Void... params) {

            return postFeedback(params);

        }

        protected String postFeedback(Void... params) {
            // This screen has no radio inputs, so fixed strings are passed in their place.
            String feedbackRequest = RequestJsonBuilder
                    .buildFeedbackRequest(getApplicationContext(),
                            feedbackText,
                            "1", // easyToUse
                            "5"); // loveFeature
            if (feedbackRequest != null && !feedbackRequest.isEmpty()) {
                return NetworkHelper.postBytes(getApplicationContext(),
                        NetworkUrlMgr.UPADTE_FEEDBACK.getUrl(),
                        EncodingUtils
                                .getBytes(feedbackRequest, "UTF-8"), false,
                        false);
            }

            // A null result reaches handleResponse, which then only hides progress.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);

        }

        protected void handleResponse(String response) {
            // Progress is hidden on every outcome, including null or unparsable responses.
            hideProgress();
            if (response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    int code = Integer.parseInt(json
                            .getString("Code"));
                    switch (code) {
                    // Only 0 counts as success; any other code leaves the typed text in place so
                    // it can be submitted again.
                    case 0:
                        Toast.makeText(
                                getApplicationContext(),
                                getResources().getString(
                                        R.string.feedback_success),
                                Toast.LENGTH_LONG).show();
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
}
