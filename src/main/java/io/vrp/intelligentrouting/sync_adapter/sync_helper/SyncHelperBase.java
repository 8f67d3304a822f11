/*
 * Runs one sync pass for one table; subclasses say how to wrap a cursor row, fetch remote changes
 * and push one object. For TwoWay, remote changes since the stored last-sync date are matched to
 * local rows by remoteId, then either queued for batched insert or written over the local row. For
 * both types, every row in localUpdated state is then pushed in _id order, and its returned state
 * and remote id are written back. The start time becomes the next last-sync date only if the whole
 * pass succeeds. Any exception goes to ErrorHandler and the method returns false.
 */
package io.vrp.intelligentrouting.sync_adapter.sync_helper;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class SyncHelperBase {
    final Context mContext;
    /**
     * mApiName and mProvider are set by onPerformSync, so subclass code may rely on them only
     * during a pass.
     */
    String mApiName;
    ContentProviderClient mProvider;
    /**
     * Creator of the last pushed object, reused by subclasses while consecutive rows share a
     * creator.
     */
    User mUserCache = null;
    private final Uri mBaseUri;
    private final Enums.SyncType mSyncType;
    private final FirebaseAnalytics mFirebaseAnalytics;

    SyncHelperBase(Context context, Uri baseUri, Enums.SyncType syncType){
        mContext = context;
        mBaseUri = baseUri;
        mSyncType = syncType;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Keyed by the concrete class name, so each helper keeps its own last-sync date.
     */
    private String getPrefsKey(){ return this.getClass().getName() + "_LAST_SYNC";}

    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "EmptyCatchBlock"})
    private Date loadLastSyncDate(){
        Date date = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // RESET_SYNC defaults to true, so unless it is stored as false the date is ignored and
        // null is returned, which asks for a full pull.
        Boolean forceSync = prefs.getBoolean("RESET_SYNC", true);
        String storedDate = prefs.getString(getPrefsKey(), null);
        // A missing or unparsable stored date also yields null, which means a full pull.
        try {
            if (storedDate != null && !forceSync) {
                date = Utils.getDateFormatForData().parse(storedDate);
            }
        } catch (Exception e) {
        }
        return date;
    }

    private void saveLastSyncDate(Date date){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getPrefsKey(), Utils.getDateFormatForData().format(date));
        editor.apply();
    }

    abstract Common getObjectInstance(Cursor c);
    abstract List<? extends Common> getRemoteObjectChanges(Date lastSyncDate) throws Exception;
    abstract IRSyncResult updateRemoteObject(Common updatedObject) throws Exception;

    public Boolean onPerformSync(ContentProviderClient provider, String apiName, SyncResult syncResult) {
        Cursor c = null;
        try {
            mProvider = provider;
            mApiName = apiName;
            // Taken before any remote call, so server changes made during this pass fall after the
            // saved date and are fetched again next time rather than missed.
            Date now = new Date();

            List<ContentValues> valuesToInsert = new ArrayList<>();
            if (mSyncType.equals(Enums.SyncType.TwoWay)) {
                // UpOnly helpers return null from getRemoteObjectChanges, so this call must stay
                // inside the TwoWay branch.
                List<? extends Common> remoteResults = getRemoteObjectChanges(loadLastSyncDate());

                for (Common remoteResult : remoteResults) {
                    String selection = "remoteId=?";
                    String[] selectionArgs = new String[]{String.valueOf(remoteResult.getRemoteId())};
                    c = provider.query(mBaseUri, null, selection, selectionArgs, null);
                    Common localResult = null;

                    // Only the first local row with this remoteId is used.
                    if (c != null && c.moveToFirst()) {
                        localResult = getObjectInstance(c);
                    }
                    if (c != null) {
                        c.close();
                    }

                    // An unknown remote row is inserted only if active; one already deleted on the
                    // server is skipped.
                    if (localResult == null) {
                        if (remoteResult.getSyncState().equals(Common.SyncState.active)) {
                            valuesToInsert.add(remoteResult.getContentValues());
                        }
                    } else {
                        // Copies the local id onto the remote object before its values overwrite
                        // the local row.
                        remoteResult.setId(localResult.getId());

                        // Pending local edits are only overwritten by a newer remote copy
                        if (localResult.getSyncState() == Common.SyncState.active || localResult.getSyncState() == Common.SyncState.deleted) {
                            provider.update(localResult.getUri(), remoteResult.getContentValues(), null, null);
                            mContext.getContentResolver().notifyChange(localResult.getUri(), null, false);
                        } else if (remoteResult.getUpdatedAt().after(localResult.getUpdatedAt())) {
                            provider.update(localResult.getUri(), remoteResult.getContentValues(), null, null);
                            mContext.getContentResolver().notifyChange(localResult.getUri(), null, false);
                        }
                    }

                    // Flushes a batch once more than 100 rows wait, so the 101st queued row
                    // triggers a bulk insert of 101 rows.
                    if (valuesToInsert.size() > 100) {
                        provider.bulkInsert(mBaseUri, valuesToInsert.toArray(new ContentValues[valuesToInsert.size()]));
                        mContext.getContentResolver().notifyChange(mBaseUri, null, false);
                        valuesToInsert.clear();
                    }
                }

                // Inserts whatever is left after the loop, for example 30 rows after two earlier
                // full batches.
                if (valuesToInsert.size() > 0) {
                    provider.bulkInsert(mBaseUri, valuesToInsert.toArray(new ContentValues[valuesToInsert.size()]));
                    mContext.getContentResolver().notifyChange(mBaseUri, null, false);
                    valuesToInsert.clear();
                }
            }

            if (mSyncType.equals(Enums.SyncType.TwoWay) || mSyncType.equals(Enums.SyncType.UpOnly)) {
                String selection = "syncState='" + Common.SyncState.localUpdated + "'";
                String sortOrder = "_id ASC";

                // Rows are pushed in ascending _id order, so rows created earlier go up before
                // rows that may depend on them.
                c = mProvider.query(mBaseUri, null, selection, null, sortOrder);
                if (c != null) {
                    while (c.moveToNext()) {
                        // A null result leaves the row in localUpdated, so it is pushed again on
                        // the next pass.
                        IRSyncResult irSyncResult = updateRemoteObject(getObjectInstance(c));

                        if (irSyncResult != null) {
                            ContentValues cv = new ContentValues();
                            cv.put("syncState", irSyncResult.getSyncState().toString());
                            cv.put("remoteId", irSyncResult.getRemoteId());

                            mProvider.update(irSyncResult.getLocalUri(), cv, null, null);
                            mContext.getContentResolver().notifyChange(irSyncResult.getLocalUri(), null, false);
                        }
                    }
                }
            }

            // Reached only when pull and push both succeed; on failure the old date stays, so the
            // same window is fetched again.
            saveLastSyncDate(now);
            return true;
        } catch (Exception ex) {
            ErrorHandler.handleError(mContext, ex, syncResult);
            return false;
        } finally {
            // Closes the last cursor if an exception left it open, such as a failure in the middle
            // of the push loop.
            if (c != null) {
                if (!c.isClosed()) {
                    c.close();
                }
            }
        }
    }
}
