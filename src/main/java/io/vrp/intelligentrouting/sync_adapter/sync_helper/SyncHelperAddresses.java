/*
 * Syncs the address table in both directions through RemoteAddressAccessor. The base class pulls
 * changes since the last sync with getRemoteObjectChanges and wraps cursor rows with
 * getObjectInstance. It then passes each locally updated address to updateRemoteObject.
 */
package io.vrp.intelligentrouting.sync_adapter.sync_helper;

import android.content.Context;
import android.database.Cursor;

import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Address;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.sync_adapter.remote_accessors.RemoteAddressAccessor;

import java.util.Date;
import java.util.List;

public class SyncHelperAddresses extends SyncHelperBase {
    private final RemoteAddressAccessor remoteAddressAccessor = new RemoteAddressAccessor();

    public SyncHelperAddresses(Context context) {
        super(context, IRContract.ADDRESS_CONTENT_URI, Enums.SyncType.TwoWay);
    }

    @Override
    Common getObjectInstance(Cursor c) {
        return new Address(c);
    }

    @Override
    List<Address> getRemoteObjectChanges(Date lastSyncDate) throws Exception {
        return remoteAddressAccessor.getAddressesChanges(mContext, mApiName, lastSyncDate);
    }

    @Override
    IRSyncResult updateRemoteObject(Common updatedAddress) throws Exception {
        IRSyncResult syncResult = new IRSyncResult();
        syncResult.setLocalUri(updatedAddress.getUri());

        // A row with no remote id has never been uploaded, so it is added and the new id is kept;
        // otherwise the existing remote record is updated.
        if (updatedAddress.getRemoteId() == null) {
            syncResult.setRemoteId(remoteAddressAccessor.addAddress(mContext, mApiName, (Address)updatedAddress));
        } else {
            syncResult.setRemoteId(remoteAddressAccessor.updateAddresses(mContext, mApiName, (Address)updatedAddress));
        }
        // Rows flagged for deletion are still pushed first, then marked deleted locally instead of
        // being removed.
        if (updatedAddress.getToDelete()){
            syncResult.setSyncState(Common.SyncState.deleted);
        }
        else{
            syncResult.setSyncState(Common.SyncState.active);
        }

        return syncResult;
    }
}
