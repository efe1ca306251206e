package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' Analytics tracker (see GoogleAnalytics): each hit, with the
 * values set on the tracker, is logged.
 */
public class Tracker {

    private static final String TAG = "GAv4";

    private final GoogleAnalytics analytics;
    private final Map<String, String> values = new HashMap<String, String>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        values.put("&tid", trackingId);
    }

    /** The stand-in has no advertising id to collect. */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void set(String key, String value) {
        values.put(key, value);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<String, String>(values);
        all.putAll(hit);
        Log.i(TAG, (analytics.isDryRun() ? "dry run hit " : "hit ") + all);
    }
}
