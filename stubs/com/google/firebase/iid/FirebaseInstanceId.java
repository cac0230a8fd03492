/*
 * Stand-in for FirebaseInstanceId of Firebase, a service not reachable here. Without a Firebase
 * app there is no instance id and no token; nothing is sent anywhere.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private FirebaseInstanceId() {
    }

    /** The instance id of the default Firebase app; null, since no app is set up. */
    public static FirebaseInstanceId getInstance() {
        // Firebase throws instead when no default app exists.
        return null;
    }

    /** The instance's token; null, since no token was ever issued. */
    public String getToken() {
        return null;
    }
}
