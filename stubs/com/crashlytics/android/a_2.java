/*
 * Stand-in for the log call of Crashlytics, the crash reporting service, not reachable here. Crash
 * reporting is never set up: messages are dropped, nothing is sent anywhere.
 */
package com.crashlytics.android;

public class a_2 {

    private a_2() {
    }

    /** Adds a message to the next crash report; here it is dropped. */
    public static void a(String message) {
    }
}
