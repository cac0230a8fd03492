/*
 * Stand-in for the hit builders of Google Analytics (com.google.android.gms.analytics), a service
 * not reachable here. They only build the parameter map of a hit; nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /** Builder of a screen view hit. */
    public static class ScreenViewBuilder {

        private final Map<String, String> params = new HashMap<String, String>();

        public ScreenViewBuilder() {
            params.put("&t", "screenview");
        }

        /** Builds the hit's parameters. */
        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }

    /** Builder of an event hit. */
    public static class EventBuilder {

        private final Map<String, String> params = new HashMap<String, String>();

        public EventBuilder() {
            params.put("&t", "event");
        }

        /** Sets the category. */
        public EventBuilder setCategory(String category) {
            params.put("&ec", category);
            return this;
        }

        /** Sets the action. */
        public EventBuilder setAction(String action) {
            params.put("&ea", action);
            return this;
        }

        /** Sets the label. */
        public EventBuilder setLabel(String label) {
            params.put("&el", label);
            return this;
        }

        /** Builds the hit's parameters. */
        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }
}
