/*
 * Decodes a fixed set of bundled device and cloud-service icons on a background thread and hands
 * them to a listener on the main thread. loadIcons builds a map keyed by lower-case type name, and
 * deliverIcons passes that map on if the listener still exists. The listener is held only through
 * a weak reference, so a listener that has been garbage-collected simply gets nothing.
 */
package com.zenrivio.xd1ui.tasks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.zenrivio.xd1ui.ResourceIds;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

/**
 * DeviceIconLoadTask
 * A task that fetch device icons from local resources.
 */
public class DeviceIconLoadTask extends AsyncTask<Void, Void, HashMap<String, Bitmap>> {

    private Context context;
    /**
     * A weak reference, so a pending task does not keep the listener reachable. If it is collected
     * before onPostExecute, delivery is skipped.
     */
    private WeakReference<IconLoadListener> callback;

    public DeviceIconLoadTask(Context context, IconLoadListener callback) {
        this.context = context;
        this.callback = new WeakReference<IconLoadListener>(callback);
    }

    /**
     * Decodes the device and service icons, keyed by lower-case type name.
     */
    protected HashMap<String, Bitmap> loadIcons(Void... params) {
        Resources r = context.getResources();

        HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();

        // Each decode that returns null leaves its key out of the map, so callers must handle a
        // missing type.
        Bitmap bitmap = BitmapFactory.decodeResource(r, ResourceIds.DrawableRes.ipadicon);
        if (bitmap != null) {
            // Keys are lowered with Locale.US so they come out the same on any device locale, for
            // example "Tablet" becomes "tablet".
            icons.put("Tablet".toLowerCase(Locale.US), bitmap);
        }

        bitmap = BitmapFactory.decodeResource(r, ResourceIds.DrawableRes.iphoneicon);
        if (bitmap != null) {
            icons.put("Mobile".toLowerCase(Locale.US), bitmap);
        }

        bitmap = BitmapFactory.decodeResource(r, ResourceIds.DrawableRes.laptopicon);
        if (bitmap != null) {
            // One laptop bitmap is shared by both the "laptop" and "desktop" keys.
            icons.put("LapTop".toLowerCase(Locale.US), bitmap);
            icons.put("DeskTop".toLowerCase(Locale.US), bitmap);
        }

        bitmap = BitmapFactory.decodeResource(r, ResourceIds.DrawableRes.facebookicon);
        if (bitmap != null) {
            icons.put("Facebook".toLowerCase(Locale.US), bitmap);
        }

        bitmap = BitmapFactory.decodeResource(r, ResourceIds.DrawableRes.dropboxicon);
        if (bitmap != null) {
            icons.put("Dropbox".toLowerCase(Locale.US), bitmap);
        }

        bitmap = BitmapFactory.decodeResource(r, ResourceIds.DrawableRes.googledrive);
        if (bitmap != null) {
            icons.put("GoogleDrive".toLowerCase(Locale.US), bitmap);
        }

        return icons;
    }

    /**
     * Hands the icons to the listener if it is still alive.
     */
    protected void deliverIcons(HashMap<String, Bitmap> icons) {
        // The map is never null from loadIcons. The check guards direct callers of deliverIcons.
        if (null != icons) {
            IconLoadListener listener = callback.get();

            if (null != listener) {
                listener.onIconsLoaded(icons);
            }
        }
    }

    @Override
    protected HashMap<String, Bitmap> doInBackground(Void... params) {
        return loadIcons(params);
    }

    @Override
    protected void onPostExecute(HashMap<String, Bitmap> icons) {
        deliverIcons(icons);
    }

    public interface IconLoadListener {
        public void onIconsLoaded(HashMap<String, Bitmap> icons);
    }
}
