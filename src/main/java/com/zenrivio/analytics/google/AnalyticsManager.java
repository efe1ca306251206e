/*
 * Singleton front end that turns screen, event, session and user-id calls into report objects and
 * passes them to one ReportManager built from the application context. Construction binds the
 * context, which creates the reporter, and then sends a campaign report once. Every tracking
 * method checks the reporter first and does nothing while no reporter exists.
 */
package com.zenrivio.analytics.google;

import android.app.Activity;
import android.content.Context;

import com.zenrivio.core.ReportListener;
import com.zenrivio.core.ReportManager;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.report.CampaignReport;
import com.zenrivio.report.EventReport;
import com.zenrivio.report.FlagReport;
import com.zenrivio.report.ScreenReport;

public class AnalyticsManager {
    public static final String TAG = AnalyticsManager.class.getSimpleName();

    /**
     * Created lazily by getInstance, so the context passed to any later call is ignored.
     */
    private static AnalyticsManager instance = null;

    private ReportListener reporter;
    private Context context;

    /**
     * setContext must run before attachTracker because attachTracker needs the reporter that
     * setContext creates.
     */
    private AnalyticsManager(final Context context) {
        setContext(context);
        attachTracker();
    }

    public static AnalyticsManager getInstance(final Context context) {
        if (instance == null) {
            instance = new AnalyticsManager(context);
        }
        return instance;
    }

    private void createReporter() {
        reporter = new ReportManager(context);
    }

    private void attachTracker() {
        if (reporter != null) {
            if (context != null) {
                reporter.onReport(CampaignReport.create(context));
            }
        }
    }

    public void trackActivityStart(Activity activity) {
        if (reporter != null) {
            reporter.onReport(ScreenReport.fromActivity(activity));
        }
    }

    public void setUserId(String accountId) {
        if (reporter != null) {
            // The user id goes through onEvent with the fixed tag "GA" rather than as a report
            // object.
            reporter.onEvent("GA", accountId);
        }
    }

    public void trackEvent(String category, String action, String value, long valueInt) {
        if (reporter != null) {
            reporter.onReport(EventReport.create(category, action, value, valueInt));
        }
    }

    public void trackSession(boolean state) {
        if (reporter != null) {
            if (context != null) {
                reporter.onReport(FlagReport.create(state));
            }
        }
    }

    public void trackActivityEnd(Activity activity) {
        if (reporter != null) {
            // The end of a screen is reported as a blank screen report built from the same
            // activity.
            reporter.onReport(ScreenReport.blankFromActivity(activity));
        }
    }

    public void setContext(final Context context) {
        if (context == null) {
            LogRouter.error(TAG, "Context cannot be null");
        }
        // Binding happens once, so later calls leave the stored application context and reporter
        // unchanged.
        if (this.context == null) {
            this.context = context.getApplicationContext();
            createReporter();
        }
    }

    public void trackScreenView(final String screen) {
        if (reporter != null) {
            reporter.onReport(ScreenReport.fromString(screen));
        }
    }

    public void trackFragmentView(final String fragment) {
        if (reporter != null) {
            reporter.onReport(ScreenReport.blankFromString(fragment));
        }
    }
}
