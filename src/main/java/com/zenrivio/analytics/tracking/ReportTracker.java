/*
 * Contract for a report sink: send delivers a report, and isReady tells whether it can.
 */
package com.zenrivio.analytics.tracking;

import com.zenrivio.report.Report;

public interface ReportTracker {
    public void send(Report report);
    public boolean isReady();
}
