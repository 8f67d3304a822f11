/*
 * Two-way sync of logging devices through the hooks of SyncHelperBaseType1, bound to the logging
 * device content URI. Local rows are read back as LoggingDevice objects. Remote changes are
 * queried from Parse and turned into LoggingDevice models whose customisation pointer is resolved
 * to the local customisation row id. New local devices are turned into Parse objects that only the
 * device's own role can read or write.
 */
package io.vrp.intelligentrouting.sync_adapter.sync_helper;

import android.content.Context;
import android.database.Cursor;

import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.LoggingDevice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SyncHelperLoggingDevices extends SyncHelperBaseType1 {

    public SyncHelperLoggingDevices(Context context) {
        // TwoWay tells the base class that these rows are both uploaded and downloaded.
        super(context, IRContract.LOGGING_DEVICE_CONTENT_URI, Enums.SyncType.TwoWay);
    }

    @Override
    Common getObjectInstance(Cursor c) {
        return new LoggingDevice(c);
    }

    @Override
    @SuppressWarnings("unchecked")
    List<? extends Common> getRemoteObjectChanges(Date lastSyncDate) throws Exception {
        Cursor c = null;
        try {
            ParseQuery loggingDevicesQuery = new ParseQuery("LoggingDevice");
            loggingDevicesQuery.setLimit(1000);
            if (lastSyncDate == null) {
                loggingDevicesQuery.whereNotEqualTo("syncState", "deleted");
            } else {
                loggingDevicesQuery.whereGreaterThan("updatedAt", lastSyncDate);
            }
            List<ParseObject> remoteList = loggingDevicesQuery.find();

            List<LoggingDevice> result = new ArrayList<>();

            for (ParseObject remote : remoteList) {
                LoggingDevice local = new LoggingDevice();
                local.setRemoteId(remote.getObjectId());
                local.setUpdatedAt(remote.getUpdatedAt());
                // A missing syncState defaults to active. The other fields are set only when
                // present, so absent ones keep the model's defaults.
                if (remote.has("syncState")) {
                    local.setSyncState(Common.SyncState.valueOf(remote.getString("syncState")));
                } else {
                    local.setSyncState(Common.SyncState.active);
                }
                if (remote.has("displayName")) {
                    local.setDisplayName(remote.getString("displayName"));
                }
                if (remote.has("abbreviation")) {
                    local.setAbbreviation(remote.getString("abbreviation"));
                }
                if (remote.has("deviceId")) {
                    local.setDeviceId(remote.getString("deviceId"));
                }
                if (remote.has("sequence")) {
                    local.setSequence(remote.getInt("sequence"));
                }
                if (remote.has("remarks")) {
                    local.setRemarks(remote.getString("remarks"));
                }
                // The remote customisation is matched to a local row by remoteId, and the first
                // match's _id is used. If no local row exists yet, the customisation id stays
                // unset.
                if (remote.has("customisation")) {
                    ParseObject remoteCustomisation = remote.getParseObject("customisation");
                    String selection = "remoteId='" + remoteCustomisation.getObjectId()
                            + "'";
                    String[] projection = {"_id",
                            "remoteId"};
                    c = mContext.getContentResolver().query(IRContract.CUSTOMISATION_CONTENT_URI,
                            projection, selection, null, null);
                    if (c != null && c.moveToFirst()) {
                        local.setCustomisationId(c.getLong(c.getColumnIndex("_id")));
                    }
                    if (c != null) {
                        // Closed on each pass; the finally block covers a query cut short by an
                        // exception.
                        c.close();
                    }
                }
                result.add(local);
            }
            return result;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }


    @Override
    ParseObject createParseObject(Common localObject) {
        LoggingDevice ld = (LoggingDevice) localObject;
        ParseObject po = new ParseObject("LoggingDevice");
        if (ld.getDisplayName() != null) { po.put("displayName", ld.getDisplayName()); }
        if (ld.getAbbreviation() != null) { po.put("abbreviation", ld.getAbbreviation()); }

        //Set ACL
        ParseACL acl = new ParseACL();
        acl.setRoleReadAccess("loggingDevice-" + ld.getDeviceId(), true);
        acl.setRoleWriteAccess("loggingDevice-" + ld.getDeviceId(), true);
        po.setACL(acl);
        return po;
    }

}
