package com.zenrivio.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the maker's messaging platform, a server that passes commands between devices
 * (messaging.service.example): a plain relay that keeps the messages for each client id until that
 * client fetches them. POST /clients/{id}/messages with a message ({command_type, command_string})
 * leaves it for the client; GET /clients/{id}/messages answers the waiting messages as a JSON array
 * and forgets them. The back end leaves its notices here too ({@link #post}).
 */
final class MessagingHost implements HttpHandler, Serializable {

    static final String HOST = "messaging.service.example";

    private static final String CLIENTS = "/clients/";
    private static final String MESSAGES = "/messages";

    private final Map<String, List<JSONObject>> waiting = new HashMap<String, List<JSONObject>>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith(CLIENTS) || !path.endsWith(MESSAGES)
                    || path.length() <= CLIENTS.length() + MESSAGES.length()) {
                CloudFolder.reply(exchange, 404, null, null);
                return;
            }
            String clientId = path.substring(CLIENTS.length(), path.length() - MESSAGES.length());
            if ("POST".equals(exchange.getRequestMethod())) {
                post(clientId, new JSONObject(CloudFolder.readBody(exchange)));
                CloudFolder.reply(exchange, 200, "{}");
            } else if ("GET".equals(exchange.getRequestMethod())) {
                CloudFolder.reply(exchange, 200, new JSONArray(take(clientId)).toString());
            } else {
                CloudFolder.reply(exchange, 405, null, null);
            }
        } catch (JSONException e) {
            CloudFolder.reply(exchange, 400, null, null);
        } finally {
            exchange.close();
        }
    }

    /** Leaves message for the client clientId. */
    synchronized void post(String clientId, JSONObject message) {
        List<JSONObject> messages = waiting.get(clientId);
        if (messages == null) {
            messages = new ArrayList<JSONObject>();
            waiting.put(clientId, messages);
        }
        messages.add(message);
    }

    private synchronized List<JSONObject> take(String clientId) {
        List<JSONObject> messages = waiting.remove(clientId);
        return messages == null ? new ArrayList<JSONObject>() : messages;
    }
}
