/*
 * Callback for finished reports and for named string events.
 */
package com.zenrivio.core;

import com.zenrivio.report.Report;

public interface ReportListener {
    void onReport(Report report);
    void onEvent(String name, String value);
}
