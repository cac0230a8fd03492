/*
 * Stand-in for Fabric, the crash reporting service's kit loader, not reachable here. Crash
 * reporting is never set up, so the check says no; nothing is sent anywhere.
 */
package io.fabric.sdk.android;

public class Fabric {

    private Fabric() {
    }

    /** Whether crash reporting has been set up: never. */
    public static boolean isInitialized() {
        return false;
    }
}
