/*
 * Static helpers for app-level actions: comparing dotted version strings, reading the installed
 * version name, opening this app's store page and showing a share chooser. The share path runs
 * from shareApp to shareAppWithCallback to showShareDialog. That last method lists every activity
 * that accepts a plain-text ACTION_SEND in an AlertDialog. When the user picks one, it starts that
 * activity through shareWithActivity, logs an analytics event chosen from the context class or the
 * target package, and notifies the optional ShareDialogCallback. The share methods cast the
 * context to Activity, so they need an Activity.
 */
package com.zenrivio.xd1Base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.resources.Resources2.Ids;
import com.zenrivio.resources.Resources2.Layouts;
import com.zenrivio.resources.Resources2.Strings;
import com.zenrivio.utils.ExceptionLogger;

import java.util.List;

public class AppUtils {

    /**
     * The cast unboxes an Integer, so any other object type throws ClassCastException and null
     * throws NullPointerException.
     */
    public static int toInt(Object integerInstance) {
        return (int) integerInstance;
    }

    /**
     * Compares dotted versions part by part on the leading digits of each part.
     */
    public static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Each part keeps only its leading digits, with leading zeros removed, and a missing
            // part counts as empty. So "1.02beta" and "1.2" compare equal, and "2.0" equals "2".
            String p = i < x.length ? x[i].replaceAll("\\D.*", "").replaceFirst("^0+", "") : "";
            String q = i < y.length ? y[i].replaceAll("\\D.*", "").replaceFirst("^0+", "") : "";
            // Without leading zeros, a longer digit string is the larger number, so lengths are
            // compared before text. For example, "1.10" against "1.9" gives 2 - 1 = 1, which is
            // positive. Only the sign of the result carries meaning.
            if (p.length() != q.length()) return p.length() - q.length();
            int c = p.compareTo(q);
            if (c != 0) return c;
        }
        return 0;
    }

    public static void openAppStore(final Context context) {

        // The market: scheme opens the store app. FLAG_ACTIVITY_NEW_TASK lets this start from a
        // context that is not an Activity.
        final Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(marketIntent);
        } catch (final ActivityNotFoundException e) {
            // Used when no installed app handles market: links; it opens the same page on the web.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "http://play.google.com/store/apps/details?id=" +
                    context.getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Share this Application in Facebook, Google+, Twitter,etc. Your choice...
     */
    public static void shareApp(final Context mContext, final String dialogMessage,
                                final String shareSubject, final String shareMessage) {
        // The argument order differs: shareApp takes the dialog message first and reorders the
        // arguments for shareAppWithCallback. Passing a null callback gives the dialog its default
        // title.
        shareAppWithCallback(mContext, shareSubject, shareMessage, dialogMessage, null);
    }

    public static void shareAppWithCallback(final Context mContext, final String shareSubject,
                                            final String shareMessage, final String dialogMessage,
                                            ShareDialogCallback callback) {
        showShareDialog(mContext, shareSubject, shareMessage, dialogMessage, callback);
    }

    public static String getVersionName(Context context) {
        String versionName = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ExceptionLogger.logException("CommonUtils", e);
        }

        // Null when the package manager cannot find this package; the failure is logged rather
        // than thrown.
        return versionName;
    }

    /**
     * Use the package:ResolveInfo to create intent and to start the callback
     */
    private static void shareWithActivity(final Context mContext, final ResolveInfo resolveInfo,
                                          final String shareSubject, final String shareMessage,
                                          final String dialogMessage) {
        // Text message to be sent
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Naming the exact component from the pick sends the text straight to that app, with no
        // second system chooser.
        shareIntent.setClassName(resolveInfo.activityInfo.packageName,
                resolveInfo.activityInfo.name);
        // Set intent's data type as plain text
        shareIntent.setType("text/plain");
        // Set the subject
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        // Then add the texts with line break
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        ((Activity)mContext).startActivity(shareIntent);
    }

    /**
     * Create a Share dialog listing the apps that can handle a plain text share.
     */
    private static void showShareDialog(final Context context, final String shareSubject,
                                        final String shareMessage, final String dialogMessage,
                                        ShareDialogCallback callback) {
        // Query PackageManager to find activities that can handle the intent
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Lists the activities that accept a plain-text send. The dialog rows follow this list's
        // order, which the click handler relies on when it maps a row index back to a ResolveInfo.
        final List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(
                shareIntent, 0);

        // Create dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (callback == null) {
            builder.setTitle(Strings.Settings_Share_this_app_via);
        } else {
            LinearLayout mLinearLayout = (LinearLayout) LayoutInflater.from(context).inflate(
                    Layouts.share_dialog_custom_header, null, false);
            builder.setCustomTitle(mLinearLayout);
            // The callback must supply at least two strings: index 0 becomes the title and index 1
            // the subtitle.
            String texts[] = callback.getHeaderText();
            ((TextView)mLinearLayout.findViewById(Ids.title)).setText(texts[0]);
            ((TextView)mLinearLayout.findViewById(Ids.subTitle)).setText(texts[1]);
        }

        // Set dialog adapter
        final AppShareAdapter adapter = new AppShareAdapter((Activity)context,
                Layouts.share_app_list, resInfoList.toArray());
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ResolveInfo info = (ResolveInfo) adapter.getItem(id);
                shareWithActivity(context, info, shareSubject, shareMessage, dialogMessage);

                // The branches are checked in order and the first match wins. If the context class
                // name contains FeedbackActivityNPS, a survey event is logged with the target
                // app's label. Otherwise the target package name is matched by substring against
                // facebook, the Google+ package, twitter, then mail, gm or outlook. Packages
                // matching none of these log nothing.
                if(context.getClass().getName().contains("FeedbackActivityNPS")) {
                    String appName = (String) context.getPackageManager().getApplicationLabel(
                            info.activityInfo.applicationInfo);

                    AnalyticsManager
                            .getInstance(context).trackEvent("Survey", "App shared after survey",
                            "App shared after survey via " + appName, 1);

                } else
                if (info.activityInfo.packageName.contains("facebook")) {
                    AnalyticsManager.getInstance((Activity)context)
                            .trackEvent(
                                    "App - Sharing ",
                                    "Share Application via Facebook",
                                    "Share Application via Facebook (Android)",
                                    1);
                } else if(info.activityInfo.packageName.contains("com.google.android.apps.plus")){
                    AnalyticsManager.getInstance((Activity)context)
                            .trackEvent(
                                    "App - Sharing ",
                                    "Share Application via Google+",
                                    "Share Application via Google+ (Android)",
                                    1);
                } else if(info.activityInfo.packageName.contains("twitter")){
                    AnalyticsManager.getInstance((Activity)context)
                            .trackEvent(
                                    "App - Sharing ",
                                    "Share Application via Twitter",
                                    "Share Application via Twitter (Android)",
                                    1);
                } else if(info.activityInfo.packageName.contains("mail") ||
                        info.activityInfo.packageName.contains("gm") ||
                        info.activityInfo.packageName.contains("outlook")){
                    AnalyticsManager.getInstance((Activity)context)
                            .trackEvent(
                                    "App - Sharing ",
                                    "Share Application via Mail",
                                    "Share Application via mail (Android)",
                                    1);
                }

                // The callback hears of each pick after the share activity has been started and
                // any event logged.
                if (callback != null) {
                    callback.onShared("");
                }
            }
        });
        AlertDialog shareDialog = builder.create();
        shareDialog.show();
    }

    /**
     * Implemented by callers that want a custom two-line header and want to be told when the user
     * picks a share target.
     */
    public static interface ShareDialogCallback {
        public void onShared(String packageName);
        public String[] getHeaderText();
    }
}
