/*
 * Captures the install referrer broadcast and decodes the escaped separators in the referrer. It
 * splits the referrer into key/value pairs and replaces the contents of the private "Analytics"
 * preferences with the four utm campaign values. onReceive stores the extra in the referrer field
 * and then calls saveCampaign, which reads that field, so referrer must be set before saveCampaign
 * runs.
 */
package com.zenrivio.analytics.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zenrivio.logging.LogRouter;

import java.util.HashMap;

/**
 * Intent Receiver class which listens for broadcast referral events.
 * Once received, saves data to SharedPreferences
 */
public class AnalyticsReceiver extends BroadcastReceiver {
    private static final String TAG = AnalyticsReceiver.class.getSimpleName();

    /**
     * Set by onReceive and rewritten in place by the decoding in saveCampaign.
     */
    private String referrer;

    /**
     * Splits s on ampersand and then each piece on equals, both as regular expressions, and keeps
     * only pieces with an even part count. For "utm_source=store" the loop runs once with i = 0.
     * Pieces such as "flag" or "a=b=c" are skipped, and a later duplicate key overwrites an
     * earlier one.
     */
    static HashMap<String, String> parseParams(String s, String equals, String ampersand) {

        HashMap<String, String> params = new HashMap<String, String>();
        String array[] = s.split(ampersand);
        for (String str : array) {
            String[] paramPair = str.split(equals);
            if (paramPair.length % 2 == 0) {
                for (int i = 0; i < paramPair.length / 2; i += 2) {
                    params.put(paramPair[i], paramPair[i + 1]);

                }
            }
        }
        return params;
    }

    void saveCampaign(Context context) {
        // Separators arrive escaped once or twice, and decoding = and & lets parseParams find the
        // pairs. For example, "utm_source%3Dstore%26utm_medium%3Dcpc" becomes two pairs.
        referrer = referrer.replace("%253A", ":");
        referrer = referrer.replace("%252F", "/");
        referrer = referrer.replace("%253B", ";");
        referrer = referrer.replace("%3D", "=");
        referrer = referrer.replace("%26", "&");

        final HashMap<String, String> params = parseParams(referrer, "=", "&");
        // When no pair is found, the stored campaign is left untouched.
        if (params.size() < 1) {
            LogRouter.debug(TAG, "something went wrong in google Analytic data");
            return;
        } else {
            LogRouter.debug("utm_source", params.get(("utm_source")));
            LogRouter.debug("utm_medium", params.get("utm_medium"));
            LogRouter.debug("utm_content", params.get("utm_content"));
            LogRouter.debug("utm_campaign", params.get("utm_campaign"));
        }

        SharedPreferences mApplexPrefs =
                context.getSharedPreferences("Analytics", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = mApplexPrefs.edit();
        // Clearing first means nothing from an earlier referrer survives next to the new values.
        editor.clear().commit();

        final String content = params.get("utm_content");
        String temp = null;
        // Only utm_content has its brace and quote escapes decoded. It stays null when the
        // referrer has no utm_content.
        if (content != null) {
            temp = content;
            temp = temp.replace("%257B", "{");
            temp = temp.replace("%2522", "\"");
            temp = temp.replace("%257D", "}");
            LogRouter.debug(TAG, temp);
        }

        editor.putString("utm_campaign", params.get("utm_campaign"));
        editor.putString("utm_content", temp);
        editor.putString("utm_medium", params.get("utm_medium"));
        editor.putString("utm_source", params.get("utm_source"));
        editor.commit();
    }

    /**
     * Called when the BroadcastReceiver receives an Intent broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Any other broadcast action is ignored.
            if (action != null && TextUtils.equals(action, "com.android.vending.INSTALL_REFERRER")) {
                LogRouter.debug(TAG, " Action: " + action);
                LogRouter.debug(TAG, " DataString: " + intent.getDataString());
                LogRouter.debug(TAG, " Intent: " + intent.toString());
                LogRouter.debug(TAG, " Referrer: " + intent.getStringExtra("referrer"));

                referrer = intent.getStringExtra("referrer");
                // A missing or empty referrer extra skips saving, so saveCampaign is never reached
                // from here with a null field.
                if (!TextUtils.isEmpty(referrer)) {
                    saveCampaign(context);
                }
            }
        }
    }
}
