package com.zenrivio.core;

import android.content.Context;

import com.zenrivio.analytics.tracking.GoogleAnalyticsTracker;
import com.zenrivio.analytics.tracking.ReportTracker;
import com.zenrivio.report.Report;

import java.util.Collection;
import java.util.Collections;

/**
 * Hands every report to the trackers through a ReportNotifier. The "GA" event carries the user id
 * for the Google Analytics tracker.
 */
public class ReportManager implements ReportListener {

    private final GoogleAnalyticsTracker googleTracker;
    private final Collection<ReportTracker> trackers;
    private final ReportHandler handler;

    public ReportManager(Context context) {
        googleTracker = new GoogleAnalyticsTracker(context);
        trackers = Collections.<ReportTracker>singletonList(googleTracker);
        handler = new ReportNotifier(context);
    }

    @Override
    public void onReport(Report report) {
        handler.handleReport(trackers, report);
    }

    @Override
    public void onEvent(String name, String value) {
        if ("GA".equals(name)) {
            googleTracker.setUserId(value);
        }
    }
}
