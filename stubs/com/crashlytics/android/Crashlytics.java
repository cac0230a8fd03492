/*
 * Stand-in for Crashlytics, the crash reporting service, not reachable here. Crash reporting is
 * never set up: exceptions and messages handed in are dropped, nothing is sent anywhere.
 */
package com.crashlytics.android;

public class Crashlytics {

    private Crashlytics() {
    }

    /** Reports a caught exception; here it is dropped. */
    public static void logException(Throwable throwable) {
    }

    /** Adds a message to the next crash report; here it is dropped. */
    public static void log(String message) {
    }
}
