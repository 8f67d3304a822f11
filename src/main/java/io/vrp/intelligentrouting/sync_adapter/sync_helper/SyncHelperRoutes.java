/*
 * Synchronizes routes and their route addresses both ways between a remote service and the local
 * content provider, then posts a notification summing up the changes. onPerformSync pulls the
 * remote route changes made since the last sync date kept in default shared preferences, and
 * inserts or overwrites local rows. It then pushes locally updated routes and calls
 * syncRouteAddresses for each route whose addresses are flagged as not downloaded. Last, it pushes
 * any remaining locally updated route addresses. The provider passed to onPerformSync is stored in
 * a field that syncRouteAddresses reads, so that method depends on onPerformSync having set it
 * first. The sync date is saved only when every pull and push step finishes without an exception.
 */
package io.vrp.intelligentrouting.sync_adapter.sync_helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import io.vrp.intelligentrouting.MainActivity;
import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.IRLog;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.LoggingDevice;
import io.vrp.intelligentrouting.db.models.Route;
import io.vrp.intelligentrouting.db.models.RouteAddress;
import io.vrp.intelligentrouting.sync_adapter.remote_accessors.RemoteRouteAccessor;
import io.vrp.intelligentrouting.sync_adapter.remote_accessors.RemoteRouteAddressAccessor;
import io.vrp.intelligentrouting.track.TrackActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <h1><code>SyncHelperRoutes</code></h1>
 * <p/>
 * This class is responsible for synchronizing Routes.
 */
public class SyncHelperRoutes {

    /**
     * Fetches remote route changes and pushes local route edits; it is created once per helper and
     * reused on every sync.
     */
    private final RemoteRouteAccessor mRemoteRouteAccessor;

    /**
     * Set at the start of each onPerformSync call and read by syncRouteAddresses; null until the
     * first sync runs.
     */
    private ContentProviderClient mProvider;
    private final Context mContext;


    public SyncHelperRoutes(Context context) {
        mContext = context;
        mRemoteRouteAccessor = new RemoteRouteAccessor(mContext);
    }

    /**
     * The key is the runtime class name plus a suffix, e.g.
     * io.vrp.intelligentrouting.sync_adapter.sync_helper.SyncHelperRoutes_LAST_SYNC.
     */
    private String getPrefsKey() {
        return this.getClass().getName() + "_LAST_SYNC";
    }

    /**
     * Returns null when no date is stored, when the RESET_SYNC flag is true (its default when
     * absent) or when the stored text fails to parse; otherwise it returns the parsed date.
     */
    private Date loadLastSyncDate() {
        Date date = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        Boolean forceSync = prefs.getBoolean("RESET_SYNC", true);
        String storedDate = prefs.getString(getPrefsKey(), null);
        try {
            if (storedDate != null && !forceSync) {
                date = Utils.getDateFormatForData().parse(storedDate);
            }
        } catch (Exception ex) {
            //Start without a last sync date if parsing fails
        }

        return date;
    }

    /**
     * Stores the date as text in the same format that loadLastSyncDate parses; apply writes it
     * asynchronously.
     */
    private void saveLastSyncDate(Date date) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getPrefsKey(), Utils.getDateFormatForData().format(date));
        editor.apply();
    }


    /**
     * This method takes a list of route and synchronizes the results to the local sqlite database
     */
    public Boolean onPerformSync(ContentProviderClient provider, SyncResult syncResult) {
        Boolean success = true;
        LoggingDevice currentLoggingDevice = Utils.getCurrentLoggingDevice(mContext);

        // Kept in a field so that syncRouteAddresses works against the same provider.
        mProvider = provider;
        Cursor c = null;

        //Save current date/time to set as last sync date
        Date now = new Date();
        Date lastSyncDate = loadLastSyncDate();


        try {
            int counterUpdates = 0;
            int counterNew = 0;

            RemoteRouteAddressAccessor routeAddressHelper = new RemoteRouteAddressAccessor(mContext);
            // The value now was captured before this fetch, so server edits made while the
            // download runs fall after the saved date and are fetched again next time rather than
            // skipped.
            List<Route> remoteRouteChanges = mRemoteRouteAccessor.getRouteChanges(mContext, lastSyncDate);
            List<ContentValues> valuesToInsert = new ArrayList<ContentValues>();

            // Each remote route is matched to a local row by remoteId. Unknown routes are queued
            // for insert only if they are active. Known routes are overwritten when the local copy
            // has no pending edits (active or deleted) or when the remote updatedAt is later.
            for (Route remoteRoute : remoteRouteChanges) {
                //Check if the route exists
                String selection = "remoteId=?";
                String[] selectionArgs = new String[]{String.valueOf(remoteRoute.getRemoteId())};
                c = provider.query(IRContract.ROUTE_CONTENT_URI, null, selection, selectionArgs, null);

                Route localCopy = null;
                // Only the first matching row is used, and the cursor is closed at once so the
                // loop does not keep one open cursor per route.
                if (c != null && c.moveToFirst()) {
                    localCopy = new Route(c);
                }
                if (c != null) {
                    c.close();
                }

                if (localCopy == null) {
                    if (remoteRoute.getSyncState().equals(Common.SyncState.active)) {
                        // Setting the flag to false makes the later routeAddressesDownloaded=0
                        // query fetch the addresses of this route.
                        remoteRoute.setRouteAddressesDownloaded(false);
                        valuesToInsert.add(remoteRoute.getContentValues());

                        // Only routes of this device's logging device count toward the
                        // notification; e.g. 3 new routes of which 1 belongs here give counterNew
                        // 1.
                        if (currentLoggingDevice.getId().equals(remoteRoute.getLoggingDeviceId())) {
                            counterNew++;
                        }
                    }
                } else {
                    // Copies the local primary key so the written content values keep the identity
                    // of the existing row.
                    remoteRoute.setId(localCopy.getId());
                    if (localCopy.getSyncState() == Common.SyncState.active || localCopy.getSyncState() == Common.SyncState.deleted) {
                        //Always override the local copy with the data from the server
                        remoteRoute.setRouteAddressesDownloaded(false);
                        mProvider.update(localCopy.getUri(), remoteRoute.getContentValues(), null, null);
                        mContext.getContentResolver().notifyChange(localCopy.getUri(), null, false);

                        if (currentLoggingDevice.getId().equals(remoteRoute.getLoggingDeviceId())) {
                            counterUpdates++;
                        }
                    }
                    //Local copy has other changes: only override it when the remote copy is newer
                    else if (remoteRoute.getUpdatedAt().after(localCopy.getUpdatedAt())) {
                        // Reached only when the local copy has unsynced edits. The remote copy
                        // wins only if it is strictly newer, so equal timestamps keep the local
                        // edits for the upload below.
                        remoteRoute.setRouteAddressesDownloaded(false);
                        mProvider.update(localCopy.getUri(), remoteRoute.getContentValues(), null, null);
                        mContext.getContentResolver().notifyChange(localCopy.getUri(), null, false);

                        if (currentLoggingDevice.getId().equals(remoteRoute.getLoggingDeviceId())) {
                            counterUpdates++;
                        }
                    }
                }

                //Do bulkInsert
                if (valuesToInsert.size() > 100) {
                    // Flushes once the batch exceeds 100 rows, i.e. at 101, which bounds memory;
                    // whatever remains is written after the loop.
                    provider.bulkInsert(IRContract.ROUTE_CONTENT_URI, valuesToInsert.toArray(new ContentValues[valuesToInsert.size()]));
                    mContext.getContentResolver().notifyChange(IRContract.ROUTE_CONTENT_URI, null, false);
                    valuesToInsert.clear();
                }
            }

            // Writes the final partial batch, e.g. 250 new routes are inserted as 101, 101 and
            // then 48.
            if (valuesToInsert.size() > 0) {
                provider.bulkInsert(IRContract.ROUTE_CONTENT_URI, valuesToInsert.toArray(new ContentValues[valuesToInsert.size()]));
                mContext.getContentResolver().notifyChange(IRContract.ROUTE_CONTENT_URI, null, false);
                valuesToInsert.clear();
            }

            //Get local modified (insert or updates) and save to server
            String selection = "syncState='" + Common.SyncState.localUpdated + "'";
            // Each push result carries the new syncState and the server remoteId, which are
            // written back to the local row it names.
            c = mProvider.query(IRContract.ROUTE_CONTENT_URI, null, selection, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    IRSyncResult result = mRemoteRouteAccessor.updateRemoteRoute(new Route(c));
                    ContentValues values = new ContentValues();
                    values.put("syncState", result.getSyncState().toString());
                    values.put("remoteId", result.getRemoteId());
                    provider.update(result.getLocalUri(), values, null, null);
                    mContext.getContentResolver().notifyChange(result.getLocalUri(), null, false);
                }
            }

            //Sync RouteAddresses
            if (c != null) {
                c.close();
            }
            // Matches routes just inserted or overwritten above, plus any left at 0 by an earlier
            // run that threw before its flag was set.
            selection = "routeAddressesDownloaded=0";
            c = mProvider.query(IRContract.ROUTE_CONTENT_URI, null, selection, null, null);
            while (c != null && c.moveToNext()) {
                Route r = new Route(c);
                syncRouteAddresses(new Route(c), lastSyncDate);
                // Set only after syncRouteAddresses returns; if that call throws, the flag stays 0
                // and the route is retried on the next sync.
                r.setRouteAddressesDownloaded(true);
                mProvider.update(r.getUri(), r.getContentValues(), null, null);
                mContext.getContentResolver().notifyChange(r.getUri(), null, false);
            }

            //Get local modified (insert or updates) RouteAddresses and save to server
            if (c != null) {
                c.close();
            }
            // syncRouteAddresses runs only when some route still needs its addresses, so this pass
            // pushes local address edits on every sync.
            selection = "syncState='" + Common.SyncState.localUpdated + "'";
            c = mProvider.query(IRContract.ROUTE_ADDRESS_CONTENT_URI, null, selection, null, null);
            while (c != null && c.moveToNext()) {
                RouteAddress ra = new RouteAddress(c);
                IRSyncResult routeAddressResult = routeAddressHelper.updateRouteAddress(mContext, ra);
                ContentValues values = new ContentValues();
                values.put("syncState", routeAddressResult.getSyncState().toString());
                values.put("remoteId", routeAddressResult.getRemoteId());
                provider.update(routeAddressResult.getLocalUri(), values, null, null);
            }

            //Save to shared preferences so that we know next time where to sync from
            saveLastSyncDate(now);


            // Counts only changes for this device's logging device; zero means no notification.
            int total = counterNew + counterUpdates;
            if (total > 0) {
                //Show notification
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                String title = mContext.getResources().getQuantityString(R.plurals.sync_routes_updated, total, total);
                String text;

                // Picks the message: only updates, only new routes, or both; e.g. counterNew 2
                // with counterUpdates 0 uses the new-routes plural.
                if (counterNew == 0 && counterUpdates != 0) {
                    text = mContext.getResources().getQuantityString(R.plurals.sync_updated_routes, counterUpdates, counterUpdates);
                } else if (counterNew != 0 && counterUpdates == 0) {
                    text = mContext.getResources().getQuantityString(R.plurals.sync_new_routes, counterNew, counterNew);
                } else {
                    text = mContext.getResources().getString(R.string.sync_new_and_updated_routes, counterNew, counterUpdates);
                }

                // Creates the intent opened from the notification
                Intent intent;
                boolean isAdmin = "admin".equalsIgnoreCase("driver");
                if (isAdmin) {
                    intent = new Intent(mContext, TrackActivity.class);
                    intent.setAction(Intent.ACTION_MAIN);
                } else {
                    intent = new Intent(mContext, MainActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(IRContract.ROUTE_CONTENT_URI);
                }

                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                // With request code 0 and FLAG_UPDATE_CURRENT, each sync updates the same pending
                // intent instead of stacking new ones.
                PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The notification is dismissed when tapped, and the fixed notify id makes a later
                // sync replace it rather than add another.
                Notification notification = new NotificationCompat.Builder(mContext)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setSmallIcon(R.drawable.ic_notification_small_logo)
                        .setSound(soundUri)
                        .setContentIntent(pIntent)
                        .setAutoCancel(true)
                        .build();

                NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(3, notification);
                // The same summary text is also sent to the remote log.
                IRLog.writeRemoteMessage(mContext, "Remote", title + ": " + text);
            }
        } catch (Exception ex) {
            // Any failure marks the sync as unsuccessful and is recorded in syncResult through
            // ErrorHandler; the last sync date is not advanced.
            success = false;
            ErrorHandler.handleError(mContext, ex, syncResult);
        } finally {
            // Closes the last opened cursor if the code stopped before closing it.
            if (c != null && (!c.isClosed())) {
                c.close();
            }
        }

        return success;
    }


    /**
     * This method takes a route and synchronizes its route addresses to the local sqlite database
     */
    private void syncRouteAddresses(Route route, Date lastSyncDate) throws Exception {
        // Applies the same remoteId merge as for routes, limited to the address changes the
        // accessor returns for this route since lastSyncDate. It then pushes every localUpdated
        // address, not only those of this route. Exceptions propagate to onPerformSync, which then
        // leaves the route's downloaded flag unset.
        Cursor c = null;

        try {
            RemoteRouteAddressAccessor helper = new RemoteRouteAddressAccessor(mContext);
            List<RouteAddress> remoteRAChanges = helper.getRouteAddressChanges(mContext, lastSyncDate, route);
            List<ContentValues> valuesToInsert = new ArrayList<ContentValues>();
            for (RouteAddress remoteRA : remoteRAChanges) {
                //Check if the entity exists
                String selection = "remoteId=?";
                String[] selectionArgs = new String[]{String.valueOf(remoteRA.getRemoteId())};
                c = mProvider.query(IRContract.ROUTE_ADDRESS_CONTENT_URI, null, selection, selectionArgs, null);

                RouteAddress localCopy = null;
                // Only the first row with this remoteId is used, and the cursor is closed before
                // the next address is queried.
                if (c != null && c.moveToFirst()) {
                    localCopy = new RouteAddress(c);
                }
                if (c != null) {
                    c.close();
                }

                if (localCopy == null) {
                    if (remoteRA.getSyncState().equals(Common.SyncState.active)) {
                        valuesToInsert.add(remoteRA.getContentValues());
                    }
                } else {
                    remoteRA.setId(localCopy.getId());
                    // Addresses without pending local edits are always overwritten by the server
                    // copy.
                    if (localCopy.getSyncState() == Common.SyncState.active || localCopy.getSyncState() == Common.SyncState.deleted) {
                        mProvider.update(localCopy.getUri(), remoteRA.getContentValues(), null, null);
                        mContext.getContentResolver().notifyChange(localCopy.getUri(), null, false);
                    }
                    //Local copy has other changes: only override it when the remote copy is newer
                    else if (remoteRA.getUpdatedAt().after(localCopy.getUpdatedAt())) {
                        mProvider.update(localCopy.getUri(), remoteRA.getContentValues(), null, null);
                        mContext.getContentResolver().notifyChange(localCopy.getUri(), null, false);
                    }
                }

                //Do bulkInsert
                if (valuesToInsert.size() > 100) {
                    // Flushes when the batch reaches 101 rows; the rest is inserted after the
                    // loop.
                    mProvider.bulkInsert(IRContract.ROUTE_ADDRESS_CONTENT_URI, valuesToInsert.toArray(new ContentValues[valuesToInsert.size()]));
                    mContext.getContentResolver().notifyChange(IRContract.ROUTE_ADDRESS_CONTENT_URI, null, false);
                    valuesToInsert.clear();
                }
            }

            if (valuesToInsert.size() > 0) {
                mProvider.bulkInsert(IRContract.ROUTE_ADDRESS_CONTENT_URI, valuesToInsert.toArray(new ContentValues[valuesToInsert.size()]));
                mContext.getContentResolver().notifyChange(IRContract.ROUTE_ADDRESS_CONTENT_URI, null, false);
                valuesToInsert.clear();
            }

            //Save local modified/inserted RouteAddresses to server
            String selection = "syncState='" + Common.SyncState.localUpdated + "'";
            // The query has no route filter, so edits to addresses of other routes are pushed here
            // too.
            c = mProvider.query(IRContract.ROUTE_ADDRESS_CONTENT_URI, null, selection, null, null);
            while (c != null && c.moveToNext()) {
                RouteAddress ra = new RouteAddress(c);
                IRSyncResult routeAddressResult = helper.updateRouteAddress(mContext, ra);
                ContentValues values = new ContentValues();
                values.put("syncState", routeAddressResult.getSyncState().toString());
                values.put("remoteId", routeAddressResult.getRemoteId());
                // Writes the state and remoteId the server returned back into the local address
                // row.
                mProvider.update(routeAddressResult.getLocalUri(), values, null, null);
                mContext.getContentResolver().notifyChange(ra.getUri(), null, false);
            }
        } finally {
            // Only the last cursor can still be open here; the cursors inside the loop are closed
            // as it goes.
            if (c != null && (!c.isClosed())) {
                c.close();
            }
        }
    }
}
