/*
 * Sends reports to Google Analytics through one Tracker, created from the application context
 * during construction. send tests the report type in a fixed order, and the first matching branch
 * wins. It reads the fields that type needs by key and maps them to app-view or event hits built
 * with HitBuilders. Unknown types are only logged, and every send helper does nothing while the
 * tracker is null.
 */
package com.zenrivio.analytics.tracking;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.report.CampaignReport;
import com.zenrivio.report.EventReport;
import com.zenrivio.report.FlagReport;
import com.zenrivio.report.GenericReport;
import com.zenrivio.report.Report;
import com.zenrivio.report.Report.Keys;
import com.zenrivio.report.ScreenReport;
import com.zenrivio.report.ScreenViewReport;

public class GoogleAnalyticsTracker implements ReportTracker {
    public static final String TAG = ReportTracker.class.getSimpleName();

    private String trackingId = "UA-00000000-0";
    /**
     * Passed to setLocalDispatchPeriod, so batched hits go out every 2 * 60 = 120 seconds.
     */
    private int dispatchPeriod = 2 * 60; // seconds
    private Context context = null;
    private Tracker tracker = null;

    public GoogleAnalyticsTracker(final Context context) {
        this(context, null);
    }

    /**
     * attrs is not used, so both constructors reach the same setup.
     */
    public GoogleAnalyticsTracker(final Context context, final AttributeSet attrs) {
        setContext(context);
    }

    private void setContext(final Context context) {
        LogRouter.info(TAG, "Set Context");
        // Setup runs once per instance, and the tracker exists only after this first call.
        if (this.context == null) {
            this.context = context.getApplicationContext();
            initializeTracker();
        }
    }

    /**
     * &cd carries the screen name and &dp the page path, so a GenericReport's activity becomes the
     * screen and its fragment the path.
     */
    private void sendDimensionHit(String custom, String dimension) {
        if (tracker != null) {
            HitBuilders.AppViewBuilder appViewBuilder = new HitBuilders.AppViewBuilder();
            appViewBuilder.set("&cd", custom);
            appViewBuilder.set("&dp", dimension);
            tracker.send(appViewBuilder.build());
        }
    }

    /**
     * &cs, &cm and &cn are the campaign source, medium and name parameters of the measurement
     * protocol.
     */
    private void sendCampaignHit(String campaignSource, String campaignMedium, String campaignName) {
        if (tracker != null) {
            HitBuilders.AppViewBuilder appViewBuilder = new HitBuilders.AppViewBuilder();
            appViewBuilder.set("&cs", campaignSource);
            appViewBuilder.set("&cm", campaignMedium);
            appViewBuilder.set("&cn", campaignName);
            tracker.send(appViewBuilder.build());
        }
    }

    /**
     * The label is the value string and the numeric event value is valueInt.
     */
    private void sendEventHit(String category, String action, String value, long valueInt) {
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(value)
                    .setValue(valueInt)
                    .build());
        }
    }

    private void initializeTracker() {
        LogRouter.info(TAG, "initialize channel variables");
        GoogleAnalytics gAInstance = GoogleAnalytics.getInstance(context);
        if (gAInstance != null) {
            // Advertising-id collection is turned on and dry run is turned off, so hits are
            // actually dispatched.
            tracker = gAInstance.newTracker(trackingId);
            tracker.enableAdvertisingIdCollection(true);
            gAInstance.setDryRun(false);
        }
        gAInstance.getLogger().setLogLevel(0);
        // The same 120-second dispatchPeriod applies to every tracker of this GoogleAnalytics
        // instance.
        gAInstance.setLocalDispatchPeriod(dispatchPeriod);
    }

    private void sendScreenView(String screenName) {
        // Removes every "activities." substring, so "ui.activities.Home" is sent as "ui.Home".
        if (screenName.contains("activities.")) {
            screenName = screenName.replace("activities.", "");
        }
        if (tracker != null) {
            tracker.send(new HitBuilders.AppViewBuilder().set("&cd", screenName).build());
        }
    }

    private void sendSessionStart() {
        if (tracker != null) {
            LogRouter.debug(TAG, "Track App Session Start for XD1-Android");
        }
    }

    private void sendSessionEnd() {
        if (tracker != null) {
            // &sc=end is the session-control parameter that closes the current session with this
            // hit.
            tracker.send(new HitBuilders.AppViewBuilder().set("&sc", "end").build());
        }
    }

    @Override
    public void send(Report report) {
        // Without a bound context, every report is dropped with an error log.
        if (context == null) {
            LogRouter.error(TAG, "Context cannot be null");
        } else if (report instanceof ScreenReport) {
            String screen = report.getValue(Keys.string_name1);
            if (LogRouter.isLoggable(TAG, Log.INFO)) {
                LogRouter.info(TAG, "trackActivityStart activity[" + screen + "]");
            }
            sendScreenView(screen);
        } else if (report instanceof ScreenViewReport) {
            String screen = report.getValue(Keys.string_name1);
            if (LogRouter.isLoggable(TAG, Log.INFO)) {
                LogRouter.info(TAG, "trackScreenView screen[" + screen + "]");
            }
            sendScreenView(screen);
        } else if (report instanceof GenericReport) {
            String activityName = report.getValue(Keys.string_name1);
            String fragmentName = report.getValue(Keys.string_name2);
            // A GenericReport needs both names, and a partial one sends nothing.
            if (activityName == null || fragmentName == null) {
                LogRouter.info(TAG, "Bad GAReport format generated without activity and fragment");
            } else {
                if (LogRouter.isLoggable(TAG, Log.INFO)) {
                    LogRouter.info(TAG, "trackFragmentActivityStart activity[" +
                            activityName + "]" + ", fragment[" + fragmentName + "]");
                }
                sendDimensionHit(activityName, fragmentName);
            }
        } else if (report instanceof EventReport) {
            String category = report.getValue(Keys.string_name1);
            String action = report.getValue(Keys.string_name2);
            String label = report.getValue(Keys.string_name3);
            // The long value arrives as a string and is parsed by Long.valueOf below, so "42"
            // becomes 42L. A non-numeric string throws NumberFormatException out of send.
            String value = report.getValue(Keys.long_value1);
            // All four fields must be present, otherwise the event is logged as bad and not sent.
            if (category != null && action != null && label != null && value != null) {
                if (LogRouter.isLoggable(TAG, Log.INFO)) {
                    LogRouter.info(TAG, "TrackEvent category[" +
                            category + "]" + ", action[" + action + "]" + ", label[" + label +
                            "]" + ", value[" + value + "]");
                }
                sendEventHit(category, action, label, Long.valueOf(value).longValue());
            } else {
                LogRouter.error(TAG, "Bad report with no category, action, label, value");
            }
        } else if (report instanceof FlagReport) {
            // 0 marks a session start, anything else a session end
            if (Integer.parseInt(report.getValue(Keys.int_value1)) == 0) {
                sendSessionStart();
            } else {
                sendSessionEnd();
            }
        } else if (report instanceof CampaignReport) {
            // Campaign fields are not null-checked and go into the hit as they are.
            String campaignSource = report.getValue(Keys.string_name1);
            String campaignMedium = report.getValue(Keys.string_name2);
            String campaignName = report.getValue(Keys.string_name3);

            if (LogRouter.isLoggable(TAG, Log.INFO)) {
                LogRouter.info(TAG, "TrackCampaign source[" +
                        campaignSource + "], Medium [" + campaignMedium + "], Campaign Name[" +
                        campaignName + "]");
            }
            sendCampaignHit(campaignSource, campaignMedium, campaignName);
        } else {
            LogRouter.info(TAG, "Ignoring this GAReport");
        }
    }

    /**
     * Sets &uid on the tracker so every later hit from it carries the user id. A null id or a
     * missing tracker changes nothing. This method is not part of ReportTracker, so callers need
     * this concrete type.
     */
    public void setUserId(String userId) {
        if (tracker != null) {
            if (userId != null) {
                tracker.set("&uid", userId);
            }
        }
    }

    @Override
    public boolean isReady() {
        // Readiness depends only on the bound context, not on whether the tracker was created.
        if (context != null) {
            return true;
        }
        return false;
    }
}
