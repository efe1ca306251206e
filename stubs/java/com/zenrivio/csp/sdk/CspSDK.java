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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the client of the maker's messaging platform, a server that passes commands
 * between devices; no registry serves it. This client has an id of its own, kept in preferences;
 * its hardware id is the device's IMEI, else its Wi-Fi MAC. registerMessaging records which local
 * broadcast action a command type goes to, in preferences too (the platform keeps a client's
 * registrations, so a later run of the app is still registered). A command sent to this client's
 * own id comes back as that broadcast, with extra "message" = {command_type, command_string}; one
 * to another client id is left with the platform's stand-in relay (messaging.service.example on
 * the stand-in server), and true answers that the relay took it. Once messaging is registered,
 * this client fetches its waiting messages from the relay every second, as a push channel would
 * bring them, and delivers each as its broadcast. reportEvent logs the event.
 */
public final class CspSDK {

    private static final String TAG = "CspSDK";
    private static final String PREFS = "csp_standin";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_ROUTE = "route.";
    private static final String RELAY = "https://messaging.service.example/clients/";
    private static final long POLL_MS = 1000;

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
        private Thread poller;

        ClientService(Context context) {
            this.context = context;
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY_CLIENT_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_CLIENT_ID, id).commit();
            }
            clientId = id;
            for (Map.Entry<String, ?> saved : prefs.getAll().entrySet()) {
                if (saved.getKey().startsWith(KEY_ROUTE)) {
                    actions.put(saved.getKey().substring(KEY_ROUTE.length()), String.valueOf(saved.getValue()));
                }
            }
            if (!actions.isEmpty()) {
                startPolling();
            }
        }

        @Override
        public boolean sendMessagingEvent(String json) {
            try {
                JSONObject event = new JSONObject(json);
                JSONObject message = new JSONObject();
                message.put("command_type", event.getString("command_type"));
                message.put("command_string", event.getString("command_string"));
                String target = event.optString("client_id");
                if (clientId.equals(target)) {
                    return deliver(message);
                }
                return !target.isEmpty() && relay("POST", target, message.toString()) != null;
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
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString(KEY_ROUTE + request.getString("eventid"), request.getString("intent_filter")).commit();
                startPolling();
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

        /** Broadcasts message to the action registered for its command type. */
        private boolean deliver(JSONObject message) {
            String type = message.optString("command_type");
            String action;
            synchronized (actions) {
                action = actions.get(type);
            }
            if (action == null) {
                Log.i(TAG, "no route for " + type);
                return false;
            }
            return LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent(action).putExtra("message", message.toString()));
        }

        private synchronized void startPolling() {
            if (poller != null) {
                return;
            }
            poller = new Thread(new Runnable() {
                @Override
                public void run() {
                    poll();
                }
            }, "csp-push");
            poller.setDaemon(true);
            poller.start();
        }

        /** Delivers the relay's messages for this client while it is the process's client. */
        private void poll() {
            while (true) {
                synchronized (CspSDK.class) {
                    if (service != this) {
                        return;
                    }
                }
                String waiting = relay("GET", clientId, null);
                try {
                    JSONArray messages = new JSONArray(waiting == null ? "[]" : waiting);
                    for (int i = 0; i < messages.length(); i++) {
                        deliver(messages.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "bad messages " + waiting, e);
                }
                try {
                    Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /** One request for the relay's messages of client; the answer, or null when it failed. */
        private static String relay(String method, String client, String body) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(RELAY + URLEncoder.encode(client, "UTF-8") + "/messages")
                        .openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                    out.close();
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "relay " + method + " for " + client + ": " + connection.getResponseCode());
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, read);
                }
                in.close();
                return new String(answer.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                Log.w(TAG, "relay " + method + " for " + client + ": " + e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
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
