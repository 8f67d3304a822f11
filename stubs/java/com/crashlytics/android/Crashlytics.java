/*
 * Stand-in for Crashlytics (no registry serves it): reports go to the log.
 */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "reported", throwable);
    }
}
