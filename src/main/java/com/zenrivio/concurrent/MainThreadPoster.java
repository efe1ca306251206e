package com.zenrivio.concurrent;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable later on the main (UI) thread.
 */
public class MainThreadPoster {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private MainThreadPoster() {
    }

    public static void post(Runnable r) {
        handler.post(r);
    }
}
