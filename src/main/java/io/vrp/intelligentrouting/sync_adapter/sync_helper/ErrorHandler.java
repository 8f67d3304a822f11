/*
 * Turns a failed sync into a debug log, an optional crash report, a failure broadcast and a
 * blanked last-sync display string. It then reacts to the kind of exception. A Parse
 * invalid-session error removes every account of the app's type. I/O and authenticator errors
 * raise the matching counters in the SyncResult, which the Android sync framework reads to judge
 * the failure. Other Parse codes and other exception types change no counters.
 */
package io.vrp.intelligentrouting.sync_adapter.sync_helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.parse.ParseException;

import io.fabric.sdk.android.Fabric;
import io.vrp.intelligentrouting.R;

import java.io.IOException;

public class ErrorHandler {
    public static void handleError(Context context, Exception exception, SyncResult syncResult) {
        if (exception != null && exception.getMessage() != null) {
            Log.d("SyncAdapter", "Sync error, " + exception.getMessage());
        } else {
            Log.d("SyncAdapter", "Sync error, unknown error");
        }
        // Crash reporting is skipped when Fabric has not been initialized, so the handler also
        // works before that setup.
        if (Fabric.isInitialized()){Crashlytics.logException(exception);}

        Intent broadcastIntent = new Intent("io.vrp.intelligentrouting.ACTION_SYNC_FAILED");
        // Sent on every failure path, whatever the exception type.
        context.sendBroadcast(broadcastIntent);
        {
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // Cleared on every failure, so a stale last-sync text is not kept after a failed pass.
            e.putString(context.getString(R.string.prefs_key_last_sync_display), "");
            e.apply();
        }

        if (exception instanceof ParseException) {
            switch (((ParseException) exception).getCode()) {
                // An invalid session token removes every app account, so the user must sign in again.
                case ParseException.INVALID_SESSION_TOKEN:
                    ErrorHandler.handleInvalidSessionToken(context);
                    break;
            }
        } else if (exception instanceof IOException) {
            syncResult.stats.numIoExceptions ++;
        } else if (exception instanceof AuthenticatorException) {
            syncResult.stats.numAuthExceptions ++;
        }
    }

    /**
     * Removes each account of the app's type. API 22 and above use the four-argument
     * removeAccount; older devices use the deprecated three-argument form. No callback or handler
     * is passed, so the method does not wait for the removals to finish.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private static void handleInvalidSessionToken(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        for (Account a : accountManager.getAccountsByType("io.vrp.intelligentrouting")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                accountManager.removeAccount(a, null, null, null);
            } else {
                //noinspection deprecation
                accountManager.removeAccount(a, null, null);
            }
        }
    }
}
