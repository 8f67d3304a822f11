/*
 * Upload-only sync of log messages through SyncHelperBaseType1, bound to the message content URI
 * with UpOnly. No remote changes are fetched. Each local Message becomes a "Message" Parse object
 * carrying its non-null fields, an ACL for the creator's role and a createdBy pointer to that
 * user.
 */
package io.vrp.intelligentrouting.sync_adapter.sync_helper;

import android.content.Context;
import android.database.Cursor;

import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.Message;

import java.util.Date;
import java.util.List;

public class SyncHelperMessages extends SyncHelperBaseType1 {
    public SyncHelperMessages(Context context) {
        super(context, IRContract.MESSAGE_CONTENT_URI, Enums.SyncType.UpOnly);
    }

    @Override
    Common getObjectInstance(Cursor c) {
        return new Message(c);
    }

    @Override
    List<? extends Common> getRemoteObjectChanges(Date lastSyncDate) throws Exception {
        // No remote changes are fetched for messages, so there is nothing to convert.
        return null;
    }

    @Override
    ParseObject createParseObject(Common localObject) {
        ParseObject rm = new ParseObject("Message");
        Message m = (Message) localObject;
        if (m.getMessage() != null) { rm.put("message", m.getMessage()); }
        if (m.getTag() != null) { rm.put("tag", m.getTag()); }
        if (m.getDeviceId() != null) { rm.put("deviceId", m.getDeviceId()); }
        if (m.getLogTime() != null) { rm.put("logTime", m.getLogTime()); }
        if (m.getMetaData() != null) { rm.put("metadata", m.getMetaData()); }

        //Make sure userCache is locally fresh
        if (mUserCache == null || !mUserCache.getId().equals(m.getCreatedById())) {
            mUserCache = m.getCreatedBy(mContext);
        }

        //Set ACL and user
        ParseACL acl = new ParseACL();
        String remoteUserId;
        // Falls back to the currently logged-in Parse user when the creator cannot be loaded or
        // has no remote id.
        if (mUserCache == null || mUserCache.getRemoteId() == null) {
            remoteUserId = ParseUser.getCurrentUser().getObjectId();
        } else {
            remoteUserId = mUserCache.getRemoteId();
        }
        // The role "user-" plus the remote user id gets read and write access, and the same id is
        // used for the createdBy pointer.
        acl.setRoleReadAccess("user-" + remoteUserId, true);
        acl.setRoleWriteAccess("user-" + remoteUserId, true);
        rm.setACL(acl);
        rm.put("createdBy", ParseObject.createWithoutData("_User", remoteUserId));
        return rm;
    }
}
