/*
 * Converts between local routes and the Parse "Route" class. getRouteChanges queries Parse and
 * translates the logging device and assigned user pointers into local row ids, looking each one up
 * by remoteId through the content resolver. updateRemoteRoute builds a ParseObject from a local
 * route, attaches a role-based ACL, and saves it synchronously. It returns the remote id and sync
 * state in an IRSyncResult. mContext, set at construction, serves the lookups made during upload.
 */
package io.vrp.intelligentrouting.sync_adapter.remote_accessors;

import android.content.Context;
import android.database.Cursor;

import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.LoggingDevice;
import io.vrp.intelligentrouting.db.models.Route;
import io.vrp.intelligentrouting.db.models.User;
import io.vrp.intelligentrouting.sync_adapter.sync_helper.IRSyncResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RemoteRouteAccessor {

    private final Context mContext;
    private final User mCurrentUser;


    public RemoteRouteAccessor(Context context) {
        mContext = context;
        mCurrentUser = Utils.getCurrentUser(context);
    }

    /**
     * Finds the local row whose remoteId equals the Parse object id; it returns null both when
     * none matches and when the query throws, and the finally block closes the cursor on every
     * path.
     */
    private LoggingDevice getLocalLoggingDevice(Context context, String asLoggingDeviceId) {
        Cursor c = null;

        try {
            String selection = "remoteId=?";
            String[] selectionArgs = {asLoggingDeviceId};
            c = context.getContentResolver().query(IRContract.LOGGING_DEVICE_CONTENT_URI, null, selection, selectionArgs, null);
            if (c != null && c.moveToFirst()) {
                return new LoggingDevice(c);
            }

            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Same lookup pattern as the logging device, against the user table.
     */
    private User getLocalUser(Context context, String asUserId) {
        Cursor c = null;

        try {
            String selection = "remoteId=?";
            String[] selectionArgs = {asUserId};
            c = context.getContentResolver().query(IRContract.USER_CONTENT_URI, null, selection, selectionArgs, null);
            if (c != null && c.moveToFirst()) {
                return new User(c);
            }

            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * A null timestamp means a full fetch that skips soft-deleted routes; an incremental fetch
     * includes deleted ones so removals reach the device. At most 1000 routes come back and no
     * further pages are requested.
     */
    public List<Route> getRouteChanges(Context context, Date updatedTimeStamp) throws Exception {
        List<Route> result = new ArrayList<>();

        ParseQuery<ParseObject> updatedQuery = new ParseQuery<>("Route");
        // include pulls in the full logging device object, though only its objectId is read below.
        updatedQuery.include("loggingDevice");
        updatedQuery.setLimit(1000);
        if (updatedTimeStamp == null) {
            updatedQuery.whereNotEqualTo("syncState", "deleted");
        } else {
            updatedQuery.whereGreaterThan("updatedAt", updatedTimeStamp);
        }
        List<ParseObject> remoteRoutes = updatedQuery.find();

        Route lr;
        LoggingDevice ld;
        User u;
        ParseObject po;
        for (ParseObject rr : remoteRoutes) {
            lr = new Route();
            lr.setRemoteId(rr.getObjectId());
            lr.setUpdatedAt(rr.getUpdatedAt());

            if (rr.has("routeDate")) lr.setRouteDate(rr.getDate("routeDate"));
            if (rr.has("displayName")) lr.setDisplayName(rr.getString("displayName"));
            if (rr.has("remarks")) lr.setRemarks(rr.getString("remarks"));

            // If the referenced device or user has not been synced locally yet, the local foreign
            // key stays unset.
            if (rr.has("loggingDevice")) {
                po = rr.getParseObject("loggingDevice");

                if (po != null) {
                    ld = getLocalLoggingDevice(context, po.getObjectId());
                    if (ld != null) {
                        lr.setLoggingDeviceId(ld.getId());
                    }
                }

            }

            if (rr.has("assignedUser")) {
                po = rr.getParseObject("assignedUser");

                if (po != null) {
                    u = getLocalUser(context, po.getObjectId());
                    if (u != null) {
                        lr.setAssignedUserId(u.getId());
                    }
                }
            }

            if (rr.has("syncState")) {
                // valueOf throws IllegalArgumentException for a string that matches no SyncState
                // constant, which aborts the whole fetch.
                lr.setSyncState(Common.SyncState.valueOf(rr.getString("syncState")));
            } else {
                lr.setSyncState(Common.SyncState.active);
            }


            result.add(lr);
        }

        return result;
    }

    /**
     * Builds a new ParseObject instead of fetching one; setting the objectId further down turns
     * the save into an update of the existing server object.
     */
    public IRSyncResult updateRemoteRoute(Route updatedRoute) throws Exception {
        IRSyncResult result = new IRSyncResult();

        ParseObject po = new ParseObject("Route");

        if (updatedRoute.getRouteDate() != null) po.put("routeDate", updatedRoute.getRouteDate());

        LoggingDevice loggingDevice = updatedRoute.getLoggingDevice(mContext);
        // Read and write go to one role: "loggingDevice-" plus the device id when the device is
        // synced, otherwise "user-" plus the user's remote id. A device id of abc gives role
        // loggingDevice-abc.
        ParseACL acl = new ParseACL();
        if (loggingDevice != null && loggingDevice.getRemoteId() != null) {
            po.put("loggingDevice", ParseObject.createWithoutData("LoggingDevice", loggingDevice.getRemoteId()));
            acl.setRoleReadAccess("loggingDevice-" + loggingDevice.getDeviceId(), true);
            acl.setRoleWriteAccess("loggingDevice-" + loggingDevice.getDeviceId(), true);
        } else {
            // Falls back to the Parse session user's objectId when the local user has no remote id
            // yet.
            if (Utils.getCurrentUser(mContext).getRemoteId() == null) {
                acl.setRoleReadAccess("user-" + ParseUser.getCurrentUser().getObjectId(), true);
                acl.setRoleWriteAccess("user-" + ParseUser.getCurrentUser().getObjectId(), true);
            } else {
                acl.setRoleReadAccess("user-" + Utils.getCurrentUser(mContext).getRemoteId(), true);
                acl.setRoleWriteAccess("user-" + Utils.getCurrentUser(mContext).getRemoteId(), true);
            }
        }
        po.setACL(acl);

        if (updatedRoute.getDisplayName() != null) po.put("displayName", updatedRoute.getDisplayName());
        if (updatedRoute.getRemarks() != null) po.put("remarks", updatedRoute.getRemarks());

        // Deletion is soft: the object is saved with syncState deleted rather than removed from
        // Parse.
        if (updatedRoute.getToDelete()) {
            po.put("syncState", Common.SyncState.deleted.toString());
            result.setSyncState(Common.SyncState.deleted);
        } else {
            po.put("syncState", Common.SyncState.active.toString());
            result.setSyncState(Common.SyncState.active);
        }

        if (updatedRoute.getRemoteId() != null) {
            po.setObjectId(updatedRoute.getRemoteId());
        }

        // save() blocks the calling thread and throws ParseException on failure.
        po.save();

        // After an insert, Parse has filled in the new objectId, which the caller records against
        // the local URI.
        result.setRemoteId(po.getObjectId());
        result.setLocalUri(updatedRoute.getUri());
        return result;
    }
}
