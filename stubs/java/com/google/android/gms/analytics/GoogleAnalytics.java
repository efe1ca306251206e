package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Play services' Analytics (v4), which no registry serves: trackers log each
 * hit instead of sending it.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Logger logger = new Logger();
    private boolean dryRun;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    boolean isDryRun() {
        return dryRun;
    }

    public Logger getLogger() {
        return logger;
    }

    /** Hits are logged at once, so there is nothing to dispatch. */
    public void setLocalDispatchPeriod(int seconds) {
    }

    /** The SDK's own log. */
    public static class Logger {

        /** The stand-in logs every hit, whatever the level. */
        public void setLogLevel(int level) {
        }
    }
}
