/*
 * Stand-in for the hit builders of Google Analytics (com.google.android.gms.analytics), a service
 * not reachable here. They only build the parameter map of a hit; nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class c {

    /** Builder of a screen view hit. */
    public static class c_2 {

        private final Map<String, String> params = new HashMap<String, String>();

        public c_2() {
            params.put("&t", "screenview");
        }

        /** Builds the hit's parameters. */
        public Map<String, String> a() {
            return new HashMap<String, String>(params);
        }
    }

    /** Builder of an event hit. */
    public static class a_2 {

        private final Map<String, String> params = new HashMap<String, String>();

        public a_2() {
            params.put("&t", "event");
        }

        /** Sets the category. */
        public a_2 a(String category) {
            params.put("&ec", category);
            return this;
        }

        /** Sets the action. */
        public a_2 b(String action) {
            params.put("&ea", action);
            return this;
        }

        /** Sets the label. */
        public a_2 c(String label) {
            params.put("&el", label);
            return this;
        }

        /** Builds the hit's parameters. */
        public Map<String, String> a() {
            return new HashMap<String, String>(params);
        }
    }
}
