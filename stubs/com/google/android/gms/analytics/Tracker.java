/*
 * Stand-in for the analytics tracker of Google Analytics (com.google.android.gms.analytics), a
 * service not reachable here. It sends nothing: it keeps the screen name it is given and drops
 * every hit.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private String screenName;

    /** Sets the screen name later hits belong to. */
    public void a(String screenName) {
        this.screenName = screenName;
    }

    /** Sends a hit built by {@link c}; here nothing is sent. */
    public void a(Map<String, String> hit) {
    }
}
