package io.vrp.intelligentrouting.sync_adapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/*
 Hands the sync adapter to Android's sync manager; one adapter for the process.
 */
public class SyncService extends Service {

    private static SyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        synchronized (SyncService.class) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
