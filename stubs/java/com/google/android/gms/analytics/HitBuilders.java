package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' Analytics hit builders (see GoogleAnalytics): a hit is the
 * map of its parameters.
 */
public class HitBuilders {

    public static class AppViewBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        public AppViewBuilder() {
            hit.put("&t", "screenview");
        }

        public AppViewBuilder set(String key, String value) {
            hit.put(key, value);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        public EventBuilder() {
            hit.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            hit.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }
}
