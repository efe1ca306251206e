package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' GCM client, which no registry serves. Registration answers
 * a registration id made on this device, the same one until unregister.
 */
public class GoogleCloudMessaging {

    private static final String PREFS = "gcm_standin";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private final SharedPreferences prefs;

    private GoogleCloudMessaging(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public synchronized String register(String... senderIds) throws IOException {
        String id = prefs.getString(KEY_REGISTRATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_REGISTRATION_ID, id).commit();
        }
        return id;
    }

    public synchronized void unregister() throws IOException {
        prefs.edit().remove(KEY_REGISTRATION_ID).commit();
    }
}
