/*
 * Uploads logged device locations to the remote "LoggedLocation" Parse class; the sync is up-only,
 * so nothing is downloaded. Each upload is owned by the location's creator, whose user model is
 * kept in the inherited mUserCache between calls so consecutive locations from the same user don't
 * reload it.
 */
package io.vrp.intelligentrouting.sync_adapter.sync_helper;

import android.content.Context;
import android.database.Cursor;

import com.parse.ParseACL;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.LoggedLocation;

import java.util.Date;
import java.util.List;

public class SyncHelperLoggedLocations extends SyncHelperBaseType1 {

    public SyncHelperLoggedLocations(Context context) {
        super(context, IRContract.LOGGED_LOCATIONS_CONTENT_URI, Enums.SyncType.UpOnly);
    }

    @Override
    Common getObjectInstance(Cursor c) {
        return new LoggedLocation(c);
    }

    @Override
    List<? extends Common> getRemoteObjectChanges(Date lastSyncDate) throws Exception {
        // Returns null rather than a list, as there are no remote changes to pull.
        return null;
    }

    @Override
    ParseObject createParseObject(Common localObject) {
        ParseObject po = new ParseObject("LoggedLocation");
        LoggedLocation ll = (LoggedLocation) localObject;


        if (ll.getAccuracy() != null) {
            po.put("accuracy", ll.getAccuracy());
        }

        if (ll.getDeviceId() != null) {
            po.put("deviceId", ll.getDeviceId());
        }

        // A geo point is written only when both coordinates are present.
        if (ll.getLatitude() != null && ll.getLongitude() != null) {
            po.put("location", new ParseGeoPoint(ll.getLatitude(), ll.getLongitude()));
        }

        if (ll.getLogTime() != null) {
            po.put("logTime", ll.getLogTime());
        }

        if (ll.getProvider() != null) {
            po.put("provider", ll.getProvider());
        }

        if (ll.getMetaData() != null) {
            po.put("metadata", ll.getMetaData());
        }

        // The cached user is reloaded only when it is missing or belongs to a different creator
        // id.
        if (mUserCache == null || !mUserCache.getId().equals(ll.getCreatedById())) {
            mUserCache = ll.getCreatedBy(mContext);
        }

        ParseACL acl = new ParseACL();
        String remoteUserId;
        // Falls back to the signed-in Parse user when the creator is unknown or has no remote id
        // yet.
        if (mUserCache != null && mUserCache.getRemoteId() != null) {
            remoteUserId = mUserCache.getRemoteId();
        } else {
            remoteUserId = ParseUser.getCurrentUser().getObjectId();
        }

        // Only the per-user role user-<id> gets read and write access, and createdBy points to
        // that same _User.
        acl.setRoleReadAccess("user-" + remoteUserId, true);
        acl.setRoleWriteAccess("user-" + remoteUserId, true);
        po.setACL(acl);
        po.put("createdBy", ParseObject.createWithoutData("_User", remoteUserId));

        return po;
    }
}
