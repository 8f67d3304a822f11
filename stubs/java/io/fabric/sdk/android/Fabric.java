/*
 * Stand-in for Fabric (no registry serves it): it counts as initialized, so reports reach the
 * Crashlytics stand-in's log.
 */
package io.fabric.sdk.android;

public final class Fabric {
    private Fabric() {
    }

    public static boolean isInitialized() {
        return true;
    }
}
