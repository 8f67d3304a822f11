/*
 * Holds the outcome of pushing one local row: the row's Uri, the id the server returned and the
 * sync state to store. onPerformSync writes the id and state back to that Uri.
 */
package io.vrp.intelligentrouting.sync_adapter.sync_helper;

import android.net.Uri;

import io.vrp.intelligentrouting.db.models.Common;

public class IRSyncResult {
    private Uri localUri;
    private String remoteId;
    private Common.SyncState syncState;

    public Uri getLocalUri() {
        return localUri;
    }

    public void setLocalUri(Uri localUri) {
        this.localUri = localUri;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public Common.SyncState getSyncState() {
        return syncState;
    }

    public void setSyncState(Common.SyncState syncState) {
        this.syncState = syncState;
    }
}
