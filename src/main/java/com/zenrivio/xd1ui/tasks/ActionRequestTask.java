/*
 * Posts a prepared request body to a given URL in the background and, when the server reports
 * success, tags a list of items on the main thread. doInBackground calls executeRequest, which
 * posts the body and hands the reply to parseResponse. An auth-token error there refreshes the
 * token and calls executeRequest again on the same thread, at most twice. onPostExecute passes the
 * outcome to onRequestFinished, which notifies the ActionListener and then applies the tag key to
 * the items through UserTagUtils.
 */
package com.zenrivio.xd1ui.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.zenrivio.auth.TokenRefresher;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.metadata.PairKey;
import com.zenrivio.network.NetworkHelper;
import com.zenrivio.utils.ExceptionLogger;
import com.zenrivio.xd1.ui.utils.UserTagUtils;

import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>ActionRequestTask</code> is a common class that posts an action request to the given url
 * and tags the items on success.
 */
public class ActionRequestTask extends AsyncTask<Void, Void, Boolean> {

    private final static String TAG = ActionRequestTask.class.getSimpleName();
    Context context;
    String body;
    ActionListener callback;
    private String url;
    private List<PairKey> items;
    private boolean isSilent;
    private String key;
    private Boolean useAltHandler;
    /**
     * Counts token refreshes made by this task. parseResponse stops refreshing once it reaches 2,
     * so one task posts at most three times.
     */
    private int retryCount = 0;

    public ActionRequestTask(Context ctx, String url, String body, ActionListener listner, List<PairKey> items,
            String key, boolean useAltHandler, boolean isSilent) {
        this.callback = listner;
        this.context = ctx;
        this.body = body;
        this.url = url;
        this.isSilent = isSilent;
        this.items = items;
        this.key = key;
        this.useAltHandler = useAltHandler;
    }

    private boolean parseResponse(String response) {

        boolean result = false;

        if (response != null) {
            try {

                JSONObject obj = new JSONObject(response);
                // Code arrives as a string and is parsed to an int. A missing or non-numeric code
                // throws into the catch below, and the result stays false.
                int rspCode = Integer.parseInt(obj.getString("Code"));
                switch (rspCode) {

                case 0:

                    // Code 0 counts as success only if the Desc text contains "Success". A missing
                    // Desc also gives false.
                    result = isSuccessResponse(obj);

                    break;
                case 1031:
                    LogRouter.info(TAG, "Auth token is invalid refresh it");

                    // Trace: the first 1031 refreshes and re-posts with retryCount 1, and a second
                    // does the same with 2. A third stops here and returns false. A failed refresh
                    // also leaves result false.
                    if (retryCount >= 2) {
                        break;
                    }

                    TokenRefresher tokenRefresher = TokenRefresher.getInstance();
                    if (tokenRefresher.refreshToken(context)) {
                        retryCount++;
                        // The re-post runs synchronously on this background thread, and its parsed
                        // result becomes this call's result.
                        result = executeRequest();
                    }
                    break;

                }
            } catch (Exception jsonException) {
                ExceptionLogger.logException(TAG, jsonException);
            }
        }
        return result;

    }

    private boolean isSuccessResponse(JSONObject response) {
        boolean isSuccess = false;
        try {
            String status = response.getString("Desc");
            isSuccess = status.contains("Success");

        } catch (JSONException e) {
            ExceptionLogger.logException(TAG, e);
        }
        return isSuccess;
    }

    protected Boolean executeRequest(Void... params) {
        String response = NetworkHelper.postBytes(context, url, EncodingUtils.getBytes(body, "UTF-8"), false, false);
        LogRouter.info(TAG, url + ":\n\n Response:" + String.valueOf(response));
        return parseResponse(response);
    }


    protected void onRequestFinished(Boolean result) {
        if (result != null) {
            if (callback != null) {
                // In silent mode the listener gets onSilentResult(true) whatever the outcome,
                // while the tagging below still depends on result.
                if (isSilent) {
                    callback.onSilentResult(true);
                } else {
                    callback.onResult(result);
                }
            }

            if (result) {
                // useAltHandler picks which UserTagUtils method applies key to items. Either one
                // runs only after a success.
                if (!useAltHandler) {
                    UserTagUtils.addTagToItems(context, items, key);
                } else {
                    UserTagUtils.addTagsToItems(context, items, key);
                }
            }
            super.onPostExecute(result);
        }
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        return executeRequest(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onRequestFinished(result);
    }

    public interface ActionListener {
        public void onResult(boolean isSuccess);

        public void onSilentResult(boolean isSuccess);

    }

}
