package com.zenrivio.core;

import com.zenrivio.analytics.tracking.ReportTracker;
import com.zenrivio.report.Report;

import java.util.Collection;

/**
 * Delivers one report to a collection of trackers.
 */
public interface ReportHandler {
    void handleReport(Collection<ReportTracker> trackers, Report report);
}
