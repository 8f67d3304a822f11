/*
 * Runs the sync in fixed stages, and each helper that returns false aborts all the ones after it.
 * User and company come first, with the logging device. The company's API name is then read from
 * the current user and passed to the logging-device, address and route stage. Next come files,
 * delivery events and their file links, logged locations, messages and the inventory tables in
 * array order, and tracks run last. The preference update and broadcast at the end happen only if
 * every stage returned true.
 */
package io.vrp.intelligentrouting.sync_adapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.preference.PreferenceManager;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.sync_adapter.sync_helper.SyncHelperAddresses;
import io.vrp.intelligentrouting.sync_adapter.sync_helper.SyncHelperBase;
import io.vrp.intelligentrouting.sync_adapter.sync_helper.SyncHelperDeliveryEventFilesXref1;
import io.vrp.intelligentrouting.sync_adapter.sync_helper.SyncHelperDeliveryEvents;
import io.vrp.intelligentrouting.sync_adapter.sync_helper.SyncHelperFiles;
import io.vrp.intelligentrouting.sync_adapter.sync_helper.SyncHelperInventoryItemTypes;
import io.vrp.intelligentrouting.sync_adapter.sync_helper.SyncHelperInventoryItems;
import io.vrp.intelligentrouting.sync_adapter.sync_helper.SyncHelperInventoryTags;
import io.vrp.intelligentrouting.sync_adapter.sync_helper.SyncHelperJoin_InventoryItem_InventoryTag;
import io.vrp.intelligentrouting.sync_adapter.sync_helper.SyncHelperLoggedLocations;
import io.vrp.intelligentrouting.sync_adapter.sync_helper.SyncHelperLoggingDeviceEtc;
import io.vrp.intelligentrouting.sync_adapter.sync_helper.SyncHelperLoggingDevices;
import io.vrp.intelligentrouting.sync_adapter.sync_helper.SyncHelperMessages;
import io.vrp.intelligentrouting.sync_adapter.sync_helper.SyncHelperRoutes;
import io.vrp.intelligentrouting.sync_adapter.sync_helper.SyncHelperTracks;
import io.vrp.intelligentrouting.sync_adapter.sync_helper.SyncHelperUserAndCompany;

import java.util.Date;

/**
 * Runs every sync helper, in the order their data needs, and stops at the first one that fails
 * (the helpers' ErrorHandler broadcasts the failure). A complete sync turns incremental pulls on,
 * records its time and broadcasts ACTION_SYNC_FINISHED.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    SyncAdapter(Context context) {
        // true is autoInitialize, which lets the framework initialize the sync state of accounts
        // it has not seen before.
        super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Context context = getContext();
        // || short-circuits, so a helper runs only when every one before it returned true; the
        // later chains and the loop keep the same rule.
        if (!new SyncHelperUserAndCompany(context).onPerformSync(provider, account, syncResult)
                || !new SyncHelperLoggingDeviceEtc(context).onPerformSync(provider, account, syncResult)) {
            return;
        }
        // Reached only after the first stage succeeded. It needs getCurrentUser and getCompany to
        // return non-null, or the call chain throws.
        String apiName = Utils.getCurrentUser(context).getCompany(context).getApiName();
        // Logging devices and addresses take the API name, while the route helper is called
        // without it.
        if (!new SyncHelperLoggingDevices(context).onPerformSync(provider, apiName, syncResult)
                || !new SyncHelperAddresses(context).onPerformSync(provider, apiName, syncResult)
                || !new SyncHelperRoutes(context).onPerformSync(provider, syncResult)) {
            return;
        }
        // Every entry shares SyncHelperBase's signature and runs in array order, each only after
        // all earlier entries succeeded. An entry's position therefore decides what has already
        // been synced when it runs.
        SyncHelperBase[] helpers = {
                new SyncHelperFiles(context),
                new SyncHelperDeliveryEvents(context),
                new SyncHelperDeliveryEventFilesXref1(context),
                new SyncHelperLoggedLocations(context),
                new SyncHelperMessages(context),
                new SyncHelperInventoryItemTypes(context),
                new SyncHelperInventoryTags(context),
                new SyncHelperInventoryItems(context),
                new SyncHelperJoin_InventoryItem_InventoryTag(context)
        };
        for (SyncHelperBase helper : helpers) {
            if (!helper.onPerformSync(provider, apiName, syncResult)) {
                return;
            }
        }
        // Tracks run after every other helper and take no API name.
        if (!new SyncHelperTracks(context).onPerformSync(provider, syncResult)) {
            return;
        }

        // apply() updates the in-memory preferences at once and writes to disk later, so a
        // receiver in this process that reads them after the broadcast sees the new values.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("RESET_SYNC", false)
                .putString(context.getString(R.string.prefs_key_last_sync_display), Utils.getDateFormatForData().format(new Date()))
                .apply();
        // The broadcast is implicit and carries only this action string, so receivers must
        // register for exactly this action.
        context.sendBroadcast(new Intent("io.vrp.intelligentrouting.ACTION_SYNC_FINISHED"));
    }
}
