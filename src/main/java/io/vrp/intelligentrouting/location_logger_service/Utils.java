/*
 * Starts and stops LocationLoggerService through explicit intents. The last method also writes
 * false to the location-updates preference, so the stored setting matches the stopped service.
 */
package io.vrp.intelligentrouting.location_logger_service;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import io.vrp.intelligentrouting.R;

/*
 Starts and stops the background location logger.
 */
public class Utils {

    public static void startLocationLogger(Context context) {
        context.startService(new Intent(context, LocationLoggerService.class));
    }

    public static void stopLocationLogger(Context context) {
        context.stopService(new Intent(context, LocationLoggerService.class));
    }

    /**
     * The service is stopped first and the flag is then saved with apply(), which writes to disk
     * asynchronously. The key comes from a string resource, so readers must use the same resource.
     */
    public static void stopLocationLoggerAndDisablePreference(Context context) {
        stopLocationLogger(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.prefs_key_location_updates_active), false)
                .apply();
    }
}
