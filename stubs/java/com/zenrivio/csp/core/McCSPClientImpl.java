package com.zenrivio.csp.core;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the core of the maker's messaging platform client (see
 * com.zenrivio.csp.sdk.CspSDK): it keeps no database of its own, records the environment and logs
 * the push channel id it is given.
 */
public final class McCSPClientImpl {

    private static final String TAG = "McCSPClientImpl";

    private static McCSPClientImpl instance;

    private String environment;

    private McCSPClientImpl() {
    }

    public static synchronized McCSPClientImpl getInstance(Context context) {
        if (instance == null) {
            instance = new McCSPClientImpl();
        }
        return instance;
    }

    public boolean InitializeCore() {
        Log.i(TAG, "core up, environment " + environment);
        return true;
    }

    /** Nothing to carry over from the database at path: the stand-in keeps none. */
    public boolean UpgradeDB(String path) {
        return true;
    }

    public synchronized boolean SetEnvironment(String environment) {
        this.environment = environment;
        return true;
    }

    public boolean UpdateChannelInfo(String channelId) {
        Log.i(TAG, "push channel " + channelId);
        return true;
    }
}
