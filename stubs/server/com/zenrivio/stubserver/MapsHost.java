package com.zenrivio.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for Google's reverse geocoding (maps.googleapis.com/maps/api/geocode/json?latlng=),
 * which ExifMetadataReader calls: a plain stand-in with no map behind it, whose one result's
 * formatted_address is made from the coordinates, e.g. "48.8584 N, 2.2945 E".
 */
final class MapsHost implements HttpHandler {

    static final String HOST = "maps.googleapis.com";

    private static final String GEOCODE = "/maps/api/geocode/json";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String latlng = CloudFolder.query(exchange.getRequestURI()).get("latlng");
            String[] parts = latlng == null ? new String[0] : latlng.split(",");
            JSONObject reply = new JSONObject();
            if (!GEOCODE.equals(exchange.getRequestURI().getPath())) {
                CloudFolder.reply(exchange, 404, null, null);
                return;
            }
            try {
                double lat = Double.parseDouble(parts[0].trim());
                double lng = Double.parseDouble(parts[1].trim());
                String address = String.format(Locale.US, "%.4f %s, %.4f %s", Math.abs(lat), lat < 0 ? "S" : "N",
                        Math.abs(lng), lng < 0 ? "W" : "E");
                JSONObject location = new JSONObject().put("lat", lat).put("lng", lng);
                reply.put("results", new JSONArray().put(new JSONObject().put("formatted_address", address)
                        .put("geometry", new JSONObject().put("location", location))
                        .put("types", new JSONArray().put("point_of_interest"))));
                reply.put("status", "OK");
            } catch (RuntimeException e) {
                reply.put("results", new JSONArray()).put("status", "INVALID_REQUEST");
            }
            CloudFolder.reply(exchange, 200, reply.toString());
        } catch (JSONException e) {
            CloudFolder.reply(exchange, 500, null, null);
        } finally {
            exchange.close();
        }
    }
}
