/*
 * Runs as a started, sticky background service that logs the device's location while it is alive.
 * onCreate starts an asynchronous Google Play services connection, posts an ongoing notification
 * with id 1, takes a partial wake lock and registers an accounts listener that stops the service
 * once no account of the app's type remains. When the connection completes, onConnected requests
 * high-accuracy fused location updates that are delivered to IntentServiceLocationChanged through
 * a PendingIntent, and the mLocationUpdatesRunning flag keeps that request from being made twice.
 * onDestroy undoes each step: it removes the listener, removes updates and disconnects, cancels
 * notification 1 and releases the wake lock.
 */
package io.vrp.intelligentrouting.location_logger_service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import io.vrp.intelligentrouting.MainActivity;
import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.IRLog;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.intent_services.IntentServiceLocationChanged;
import io.vrp.intelligentrouting.track.TrackActivity;

public class LocationLoggerService extends Service
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Built and connected in onCreate; onConnected uses it to request updates and onDestroy uses
     * it to remove them.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Created in onConnected; onDestroy passes this same object to removeLocationUpdates, so it
     * must match the one registered.
     */
    private PendingIntent mPendingIntent;
    /**
     * Acquired once in onCreate and released once in onDestroy; a partial lock keeps the CPU
     * running while the screen is off.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Set once updates are requested, so a repeated onConnected call does not register a second
     * request.
     */
    private boolean mLocationUpdatesRunning = false;
    private OnAccountsUpdateListener mAccountsUpdateListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can't bind; the service only runs when started.
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // connect returns at once; the outcome arrives later in onConnected or onConnectionFailed,
        // which is why updates are requested there.
        mGoogleApiClient.connect();

        // create an intent to open the tracking activity for drivers, otherwise the main activity
        Intent intent = null;
        if ("admin".equalsIgnoreCase("driver")) {
            intent = new Intent(this, TrackActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.setAction(Intent.ACTION_MAIN);
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with request code 0 for an equal
        // intent and replaces its extras.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(getText(R.string.LOCATION_LOGGER_RUNNING))
                .setSmallIcon(R.drawable.ic_notification_small_location_logger)
                .setContentIntent(pIntent)
                .build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // keep the notification as an ongoing event while the service runs
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        // Id 1 must match the id passed to cancel in onDestroy, or the notification stays after
        // the service stops.
        notificationManager.notify(1, notification);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IntelligentRouting");
        // No timeout is given, so the lock is held until onDestroy releases it.
        mWakeLock.acquire();

        IRLog.writeRemoteMessage(this, "LocationUpdates", getString(R.string.parse_message_location_updates_started));

        Utils.requestSync(this);

        mAccountsUpdateListener = new OnAccountsUpdateListener() {
            @Override
            public void onAccountsUpdated(Account[] accounts) {
                /*
                    Methods to support log out of the app
                    check if the current account still exists and if not, stop the service
                 */
                AccountManager am = AccountManager.get(LocationLoggerService.this);
                // When the last account of this type is gone, stopSelf leads to onDestroy, which
                // stops location updates.
                Account[] myAccounts = am.getAccountsByType("io.vrp.intelligentrouting");
                if (myAccounts.length == 0) {
                    LocationLoggerService.this.stopSelf();
                }
            }
        };
        // A null handler delivers callbacks on the main thread; false means the listener is not
        // called right away with the current accounts, only on later changes.
        AccountManager.get(this).addOnAccountsUpdatedListener(mAccountsUpdateListener, null, false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, so onCreate runs
        // again and reconnects.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removed first so a later account change cannot call stopSelf on a service that is being
        // destroyed.
        AccountManager.get(this).removeOnAccountsUpdatedListener(mAccountsUpdateListener);
        if (mGoogleApiClient.isConnected()) {
            // Unregisters the request made in onConnected, using the same PendingIntent.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mPendingIntent);
            mGoogleApiClient.disconnect();
            mLocationUpdatesRunning = false;
        } else {
            // A connection still under way is cancelled, so it can't request updates later.
            mGoogleApiClient.disconnect();
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
        mWakeLock.release();
        IRLog.writeRemoteMessage(this, "LocationUpdates", getString(R.string.parse_message_location_updates_stopped));
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Requests only on a live connection and only once per service instance.
        if (mGoogleApiClient.isConnected() && !mLocationUpdatesRunning) {
            Intent intent = new Intent(this, IntentServiceLocationChanged.class);
            // create the PendingIntent for the intent service
            mPendingIntent = PendingIntent.getService(this, 8, intent, 0);
            // launch a request for location updates
            mLocationUpdatesRunning = true;
            LocationRequest locationRequest = LocationRequest.create();
            // Updates come about every 10,000 ms; the fastest interval is also 10 s, so updates
            // caused by other apps don't arrive more often than that, and
            // setSmallestDisplacement(20) delivers one only after a move of at least 20 metres.
            locationRequest.setInterval(10 * 1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setFastestInterval(10 * 1000);
            locationRequest.setSmallestDisplacement(20);
            // Each update starts IntentServiceLocationChanged with the location carried in the
            // intent.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, mPendingIntent);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

}
