package com.zenrivio.xd1ui;

import android.os.FileObserver;

import java.io.IOException;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's FileObserver (set for every test in robolectric.properties): Robolectric's shadow
 * opens an inotify instance for each observer and never closes it, so the observers that the app
 * leaves behind pile up in the test JVM until the host's limit (128) is reached, and then no new
 * folder is watched. A phone's observers share one instance and go with the app's process; here
 * they are closed when the Phone quits.
 */
@Implements(FileObserver.class)
public class PhoneFileObserver extends ShadowFileObserver {

    private static final List<PhoneFileObserver> OPEN = new ArrayList<PhoneFileObserver>();

    public PhoneFileObserver() {
        synchronized (OPEN) {
            OPEN.add(this);
        }
    }

    /** Stops every observer made so far and closes its inotify instance, as the process ends. */
    static void closeAll() {
        synchronized (OPEN) {
            for (PhoneFileObserver observer : OPEN) {
                observer.stopWatching();
                try {
                    ((WatchService) ReflectionHelpers.getField(observer, "watchService")).close();
                } catch (IOException ignored) {
                    // already gone
                }
            }
            OPEN.clear();
        }
    }
}
