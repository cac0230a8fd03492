/*
 * Stand-in for FirebaseApp of Firebase, a service not reachable here. No Firebase app is ever set
 * up, so the list of apps is empty; nothing is sent anywhere.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {

    private FirebaseApp() {
    }

    /** The Firebase apps set up in this process: none. */
    public static List<FirebaseApp> getApps(Context context) {
        return new ArrayList<FirebaseApp>();
    }
}
