package com.zenrivio.csp.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the client of the maker's messaging platform, a server that passes commands
 * between devices; no registry serves it. This client has an id of its own, kept in preferences;
 * its hardware id is the device's IMEI, else its Wi-Fi MAC. registerMessaging records which local
 * broadcast action a command type goes to. A command sent to this client's own id comes back as
 * that broadcast, with extra "message" = {command_type, command_string}; other devices cannot be
 * reached, so sending to them answers false. reportEvent logs the event.
 */
public final class CspSDK {

    private static final String TAG = "CspSDK";
    private static final String PREFS = "csp_standin";
    private static final String KEY_CLIENT_ID = "client_id";

    private static ClientService service;

    private CspSDK() {
    }

    public static synchronized ICSPClientService getSDK(Context context, String app) {
        if (service == null) {
            service = new ClientService(context.getApplicationContext());
        }
        return service;
    }

    private static final class ClientService implements ICSPClientService {

        private final Context context;
        private final String clientId;
        private final Map<String, String> actions = new HashMap<String, String>();

        ClientService(Context context) {
            this.context = context;
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY_CLIENT_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_CLIENT_ID, id).commit();
            }
            clientId = id;
        }

        @Override
        public boolean sendMessagingEvent(String json) {
            try {
                JSONObject event = new JSONObject(json);
                String type = event.getString("command_type");
                String action;
                synchronized (actions) {
                    action = actions.get(type);
                }
                if (!clientId.equals(event.optString("client_id")) || action == null) {
                    Log.i(TAG, "no route for " + type + " to " + event.optString("client_id"));
                    return false;
                }
                JSONObject message = new JSONObject();
                message.put("command_type", type);
                message.put("command_string", event.getString("command_string"));
                return LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent(action).putExtra("message", message.toString()));
            } catch (JSONException e) {
                Log.e(TAG, "bad event " + json, e);
                return false;
            }
        }

        @Override
        public String getAppInfo(String json) {
            try {
                JSONObject info = new JSONObject();
                info.put("deviceid", clientId);
                info.put("hwid", hardwareId());
                return new JSONArray().put(info).toString();
            } catch (JSONException e) {
                Log.e(TAG, "app info", e);
                return "[]";
            }
        }

        @Override
        public boolean registerMessaging(String json) {
            try {
                JSONObject request = new JSONObject(json);
                synchronized (actions) {
                    actions.put(request.getString("eventid"), request.getString("intent_filter"));
                }
                return true;
            } catch (JSONException e) {
                Log.e(TAG, "bad registration " + json, e);
                return false;
            }
        }

        @Override
        public void reportEvent(String json) {
            Log.i(TAG, "event " + json);
        }

        private String hardwareId() {
            String id = null;
            try {
                id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (RuntimeException e) {
                Log.i(TAG, "no IMEI: " + e);
            }
            if (id == null) {
                WifiInfo wifi = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                id = wifi != null ? wifi.getMacAddress() : null;
            }
            return id != null ? id : clientId;
        }
    }
}
