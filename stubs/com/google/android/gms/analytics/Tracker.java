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
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Sends a hit built by {@link HitBuilders}; here nothing is sent. */
    public void send(Map<String, String> hit) {
    }
}
