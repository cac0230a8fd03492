/*
 * Stand-in for the set-up check of Fabric, the crash reporting service's kit loader, not reachable
 * here. Crash reporting is never set up, so the check says no; nothing is sent anywhere.
 */
package b.a.a.a;

public class c {

    private c() {
    }

    /** Whether crash reporting has been set up: never. */
    public static boolean i() {
        return false;
    }
}
