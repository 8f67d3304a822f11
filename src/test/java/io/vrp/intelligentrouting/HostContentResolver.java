package io.vrp.intelligentrouting;

import android.accounts.Account;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's sync manager: Robolectric's content resolver, plus requestSync as Android runs it.
 * A request for a syncable account runs the app's sync adapter on a sync thread, one sync at a
 * time; a request made while another waits to start joins it.
 */
@Implements(ContentResolver.class)
public class HostContentResolver extends ShadowContentResolver {

    private static final ExecutorService SYNC_THREAD = Executors.newSingleThreadExecutor();
    private static final AtomicBoolean QUEUED = new AtomicBoolean();
    private static final AtomicInteger UNFINISHED = new AtomicInteger();
    public static final AtomicInteger FINISHED_SYNCS = new AtomicInteger();
    /** Held while a host call runs with another calling uid. */
    public static final Object CALLER_LOCK = new Object();

    @Implementation
    protected static void requestSync(final Account account, final String authority, final Bundle extras) {
        ShadowContentResolver.requestSync(account, authority, extras);
        if (getIsSyncable(account, authority) <= 0 || !QUEUED.compareAndSet(false, true)) {
            return;
        }
        final Application app = RuntimeEnvironment.getApplication();
        UNFINISHED.incrementAndGet();
        SYNC_THREAD.execute(() -> {
            QUEUED.set(false);
            try {
                runSyncAdapter(app, account, authority, extras);
            } finally {
                FINISHED_SYNCS.incrementAndGet();
                UNFINISHED.decrementAndGet();
            }
        });
    }

    @Implementation
    protected static boolean isSyncActive(Account account, String authority) {
        return isBusy();
    }

    /** True while a requested sync waits or runs. */
    public static boolean isBusy() {
        return UNFINISHED.get() > 0;
    }

    private static void runSyncAdapter(Application app, Account account, String authority, Bundle extras) {
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(bind, 0);
        if (info == null) {
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
            // Android creates and binds services on the main thread.
            FutureTask<IBinder> binding = new FutureTask<>(() -> Robolectric.buildService(cls, bind).create().get().onBind(bind));
            new Handler(Looper.getMainLooper()).post(binding);
            ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(binding.get(60, TimeUnit.SECONDS));
            final CountDownLatch done = new CountDownLatch(1);
            // The sync manager calls as the system, which the adapter checks. Robolectric keeps one
            // calling uid for all threads, so other host calls wait on the lock meanwhile.
            synchronized (CALLER_LOCK) {
                int caller = Binder.getCallingUid();
                ShadowBinder.setCallingUid(Process.SYSTEM_UID);
                try {
                    startSync(adapter, done, authority, account, extras);
                } finally {
                    ShadowBinder.setCallingUid(caller);
                }
            }
            done.await(120, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void startSync(ISyncAdapter adapter, final CountDownLatch done, String authority, Account account, Bundle extras) throws Exception {
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                done.countDown();
            }
        }, authority, account, extras == null ? new Bundle() : extras);
    }
}
