/*
 * Stand-in for FirebaseAnalytics of Firebase, a service not reachable here. Events are dropped;
 * nothing is sent anywhere.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Logs an event with its parameters; here it is dropped. */
    public void logEvent(String name, Bundle params) {
    }
}
