/*
 * Supplies the push step for helpers that save rows as Parse objects. The subclass builds the
 * object, and this class stamps its syncState and binds an existing remote id. It then saves the
 * object synchronously and returns the server's object id with the state to store locally.
 */
package io.vrp.intelligentrouting.sync_adapter.sync_helper;

import android.content.Context;
import android.net.Uri;

import com.parse.ParseObject;

import io.vrp.intelligentrouting.db.models.Common;

abstract class SyncHelperBaseType1 extends SyncHelperBase {

    abstract ParseObject createParseObject(Common localObject) throws Exception;

    SyncHelperBaseType1(Context context, Uri baseUri, Enums.SyncType syncType) {
        super(context, baseUri, syncType);
    }

    @Override
    IRSyncResult updateRemoteObject(Common updatedObject) throws Exception {
        ParseObject po = createParseObject(updatedObject);
        IRSyncResult syncResult = new IRSyncResult();
        syncResult.setLocalUri(updatedObject.getUri());

        if (updatedObject.getToDelete()) {
            po.put("syncState", Common.SyncState.deleted.toString());
            syncResult.setSyncState(Common.SyncState.deleted);
        } else {
            po.put("syncState", Common.SyncState.active.toString());
            syncResult.setSyncState(Common.SyncState.active);
        }

        // With no remote id, save creates a new server object, whose id is read after the save.
        if (updatedObject.getRemoteId() != null) {
            po.setObjectId(updatedObject.getRemoteId());
        }

        po.save();
        syncResult.setRemoteId(po.getObjectId());

        return syncResult;
    }
}
