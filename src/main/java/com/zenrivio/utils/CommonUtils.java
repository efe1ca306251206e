/*
 * Static helpers that share no state. partition splits a set into fixed-size batches.
 * isDeviceCharging reads the current battery status. getAppVersionName returns this package's
 * version name, or null after logging the lookup failure through ExceptionLogger.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;

import com.zenrivio.logging.LogRouter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CommonUtils {
    /**
     * Partition a set into list of sets each having size <code>batchSize</code>
     * @param in input set
     * @param batchSize set size expected in each item of output list
     * @return List of sets of size <code>batchSize</code>
     */
    public static <T> List<Set<T>> partition(Set<T> in, int batchSize) {
        List<Set<T>> ret = new ArrayList<Set<T>>();
        // When the set fits in one batch, the list holds the input set itself rather than a copy,
        // so later changes to one show in the other; an empty input gives a list with one empty
        // set.
        if (in.size() <= batchSize) {
            ret.add(in);
        }
        else {
            Iterator<T> iterator = in.iterator();
            Set<T> batched = new HashSet<T>();
            int i =0;
            while (iterator.hasNext()) {
                batched.add(iterator.next());
                i++;
                // A batch closes after every batchSize-th element; for example, 7 elements with
                // batchSize 3 close batches after elements 3 and 6, and the leftover single
                // element is added below.
                if (i % batchSize == 0) {
                    ret.add(batched);
                    batched = new HashSet<T>();
                }
            }
            if (batched.size() > 0) {
                ret.add(batched);
            }
        }
        return ret;
    }

    public static boolean isDeviceCharging(Context context) {
        // A null receiver registers nothing and returns the last sticky ACTION_BATTERY_CHANGED
        // intent, or null if none has been sent.
        Intent intent = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        boolean isCharging = false;

        if (intent != null) {
            // A missing status extra yields -1, which matches neither constant below, so the
            // result is false.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging, since the device is still on external power.
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
        }

        LogRouter.verbose("Utils", "isDeviceCharging() " + isCharging);
        return isCharging;
    }

    public static String getAppVersionName(Context ctx) {
        String appVersionName = null;
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            appVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The version name stays null, so callers must handle a null result.
            ExceptionLogger.logException("CommonUtils", e);
        }
        return appVersionName;
    }
}
