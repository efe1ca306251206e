/*
 * Implements ReportHandler by sending one report to every tracker in the given collection, in
 * iteration order; an empty collection sends nothing, and the instance keeps no state.
 */
package com.zenrivio.core;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.analytics.tracking.ReportTracker;
import com.zenrivio.report.Report;

import java.util.Collection;

public class ReportNotifier implements ReportHandler {

    public ReportNotifier(Context context) {
        this(context, null);
    }

    public ReportNotifier(Context context, AttributeSet attrs) {
    }

    @Override
    public void handleReport(Collection<ReportTracker> trackers, Report report) {
        for (final ReportTracker tracker : trackers) {
            tracker.send(report);
        }
    }
}
