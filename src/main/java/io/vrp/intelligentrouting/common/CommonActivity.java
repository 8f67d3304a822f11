/*
 * Base activity that keeps a current location fix, reacts to sync broadcasts, and walks the user
 * through a chain of setup checks before starting logging and automatic sync. onCreate builds the
 * location client and request and registers an accounts listener, which starts runChecks. onResume
 * and onPause pair the location updates with the two sync receivers. runChecks moves one step per
 * call: account, initial user-and-company sync, company membership, then initial logging-device
 * sync. Each background step calls runChecks again when it succeeds. A manual sync disables its
 * menu item until a finished or failed broadcast turns it back on, and the location-settings
 * prompt is throttled by a date kept in default preferences.
 */
package io.vrp.intelligentrouting.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.authentication.JoinTeamActivity;
import io.vrp.intelligentrouting.db.models.User;
import io.vrp.intelligentrouting.inventory.InventoryItemsActivity;
import io.vrp.intelligentrouting.settings.SettingsActivity;
import io.vrp.intelligentrouting.sync_adapter.sync_helper.SyncHelperLoggingDeviceEtc;
import io.vrp.intelligentrouting.sync_adapter.sync_helper.SyncHelperUserAndCompany;
import io.vrp.intelligentrouting.widget.UpdateWidget;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public abstract class CommonActivity extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        com.google.android.gms.location.LocationListener {

    /**
     * Broadcast actions the receivers registered in onResume filter on; only intents with exactly
     * these actions reach them.
     */
    private static final String ACTION_SYNC_FINISHED = "io.vrp.intelligentrouting.ACTION_SYNC_FINISHED";
    private static final String ACTION_SYNC_FAILED = "io.vrp.intelligentrouting.ACTION_SYNC_FAILED";
    /**
     * Account type used by runChecks both to look up existing accounts and, when there are none,
     * to prompt for a new one.
     */
    private static final String ACCOUNT_TYPE = "io.vrp.intelligentrouting";
    /**
     * Authority whose automatic sync is turned off while setup checks are pending and turned on
     * once they all pass; also used to get the provider client for the initial syncs.
     */
    private static final String ADMIN_CONTENT_AUTHORITY = "io.vrp.intelligentrouting.admin.provider";

    /**
     * Request codes for startActivityForResult and startResolutionForResult; onActivityResult acts
     * only on the location-settings and join-team codes, so results for settings and inventory
     * fall through with no action.
     */
    private static final int COMMON_ACTIVITY_RESULT_CODE_SETTINGS_REQUESTED = 5;
    private static final int COMMON_ACTIVITY_RESULT_CODE_LOCATION_SETTINGS_REQUESTED = 16;
    private static final int COMMON_ACTIVITY_RESULT_CODE_INVENTORY_REQUESTED = 17;
    private static final int COMMON_ACTIVITY_RESULT_CODE_JOIN_TEAM = 20;

    private AccountManager mAccountManager;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set when the user taps sync; the receivers treat its disabled state as the sign that a
     * manual sync is in progress.
     */
    protected MenuItem mMenuItemSyncRequest;

    /**
     * Best fix known to this activity: loaded from stored data in onCreate, then replaced by every
     * fused update or by a newer, accurate enough last location.
     */
    private Location mLastLocation;
    private LocationRequest mLocationRequest;
    /**
     * Shared by both pre-check tasks and runChecks; created in onPreExecute and dismissed once all
     * checks pass or the user cancels the retry dialog.
     */
    private ProgressDialog mProgressDialog;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Hook for subclasses, called on every sync-finished broadcast, whether or not the sync was
     * started from the menu; empty here.
     */
    protected void onSyncFinished() {

    }

    private final BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the menu tap disables the item, so the toast and re-enable happen only for a
            // manual sync; other syncs just reach onSyncFinished and the analytics event.
            if  (mMenuItemSyncRequest != null && !mMenuItemSyncRequest.isEnabled()) {
                Toast toast = Toast.makeText(context, R.string.snack_bar_manual_sync_success, Toast.LENGTH_LONG);
                toast.show();

                if (mMenuItemSyncRequest != null) {
                    mMenuItemSyncRequest.setEnabled(true);
                    mMenuItemSyncRequest.setTitle(R.string.action_sync);
                }
            }
            onSyncFinished();
            mFirebaseAnalytics.logEvent("sync", null);
        }
    };

    private final BroadcastReceiver syncFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same test as the finished receiver, but the title changes to the previous-failed
            // label so the menu shows that the last attempt failed.
            if  (mMenuItemSyncRequest != null && !mMenuItemSyncRequest.isEnabled()) {
                Toast toast = Toast.makeText(context, R.string.snack_bar_manual_sync_failed, Toast.LENGTH_LONG);
                toast.show();

                if (mMenuItemSyncRequest != null) {
                    mMenuItemSyncRequest.setEnabled(true);
                    mMenuItemSyncRequest.setTitle(R.string.action_sync_previous_failed);
                }
            }
            // Logged for every failed broadcast, manual or not, and onSyncFinished is not called
            // on failure.
            mFirebaseAnalytics.logEvent("sync_failed", null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mLastLocation = Utils.loadLocation(this);

        mAccountManager = AccountManager.get(this);
        // Passing true for updateImmediately makes the listener fire at once with the current
        // accounts, which is how runChecks first runs; the listener is removed in onDestroy.
        mAccountManager.addOnAccountsUpdatedListener(mAccountsListener, null, true);

        // enableAutoManage connects and disconnects the client with this activity's lifecycle, so
        // the connection can arrive after onResume; onConnected therefore starts location updates
        // as well.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .enableAutoManage(this, this)
                .build();

        // Asks for high-accuracy updates at most every 10000 ms and only after at least 20 m of
        // movement; the same request drives the settings check in onResume.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setFastestInterval(10000);
        mLocationRequest.setSmallestDisplacement(20f);
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate so the account manager stops calling runChecks on a
        // destroyed activity.
        mAccountManager.removeOnAccountsUpdatedListener(mAccountsListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Does nothing until the client is connected; on the first resume the updates are started
        // by onConnected.
        startLocationUpdates();
        checkOptimalSettingsForLocation();

        // Registered here and unregistered in onPause, so sync broadcasts sent while the activity
        // is paused are not received.
        registerReceiver(syncFinishedReceiver, new IntentFilter(ACTION_SYNC_FINISHED));
        registerReceiver(syncFailedReceiver, new IntentFilter(ACTION_SYNC_FAILED));
    }

    @Override
    protected void onPause() {
        // Unregisters the pair registered in onResume; the activity lifecycle ensures a matching
        // onResume ran first.
        stopLocationUpdates();
        unregisterReceiver(syncFinishedReceiver);
        unregisterReceiver(syncFailedReceiver);
        super.onPause();
    }

    //region location updates
    protected void startLocationUpdates() {
        // The fused API needs a connected client; onConnected calls this method again once the
        // connection is made.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            // The system's last fix replaces the stored one only if it is newer, has positive
            // accuracy, and is either within 48 m or better than the stored fix's decayed
            // accuracy. Example: stored 30 m fix, new 60 m fix; 60 > 48, so it wins only if
            // Utils.calculateDecayedAccuracy of the old fix exceeds 60.
            if (lastLocation != null &&
                    lastLocation.getTime() > mLastLocation.getTime() &&
                    lastLocation.getAccuracy() > 0 &&
                    (lastLocation.getAccuracy() <= 48 || lastLocation.getAccuracy() < Utils.calculateDecayedAccuracy(mLastLocation))) {
                mLastLocation = lastLocation;
            }
        }
    }

    protected void stopLocationUpdates() {
        if (mGoogleApiClient.isConnected()) {
            // Removes this activity as the listener added in startLocationUpdates.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    private void checkOptimalSettingsForLocation() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);
        // Also asks for Bluetooth LE scanning; setAlwaysShow asks for the resolution dialog
        // without a never option.
        builder.setNeedBle(true);
        builder.setAlwaysShow(true);

        com.google.android.gms.common.api.PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult result) {
                final com.google.android.gms.common.api.Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog, at most once every 24 hours.
                        try {
                            // Defaults to prompting, and only a stored date under 24 hours old
                            // stops the dialog. Example: a prompt 23 h 50 min ago gives toHours 23
                            // < 24, so no dialog; at 24 hours or more it shows again.
                            Boolean shouldWeShowSettings = true;
                            SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(CommonActivity.this);
                            if (prefs.contains("LAST_GOOGLE_SETTINGS_API_REQUEST_DATE")) {
                                String dateString = prefs.getString("LAST_GOOGLE_SETTINGS_API_REQUEST_DATE", "");
                                // Read with the same date format that onActivityResult uses to
                                // write it; a parse failure jumps to the catch below.
                                Date lastRequestDate = Utils.getDateFormatForData().parse(dateString);
                                long timeElapsedInMs = (new Date()).getTime() - lastRequestDate.getTime();
                                if (TimeUnit.MILLISECONDS.toHours(timeElapsedInMs ) < 24) {
                                    shouldWeShowSettings = false;
                                }
                            }
                            if (shouldWeShowSettings) {
                                // The user's answer comes back in onActivityResult, which stores
                                // the date that throttles later prompts.
                                status.startResolutionForResult(CommonActivity.this, COMMON_ACTIVITY_RESULT_CODE_LOCATION_SETTINGS_REQUESTED);
                            }
                        } catch (Exception ex) {
                            // Reached on any failure here, such as a stored date that won't parse
                            // or a resolution that cannot start.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CommonActivity.this);
                            SharedPreferences.Editor editor = prefs.edit();
                            // The date is dropped, so the next check may prompt again.
                            editor.remove("LAST_GOOGLE_SETTINGS_API_REQUEST_DATE");
                            editor.apply();
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        break;
                }
            }
        });
    }
    //endregion

    //region google api connection callbacks
    @Override
    public void onConnected(Bundle bundle) {
        startLocationUpdates();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }
    //endregion

    //region on location changed
    @Override
    public void onLocationChanged(Location location) {
        // Every fused update replaces the fix outright, without the freshness and accuracy test
        // applied to getLastLocation.
        mLastLocation = location;
    }
    //endregion

    //region last known location
    public Location getLastKnownLocation() {
        // Prefers the fix from Utils.loadLocation when its coordinates are both nonzero, its
        // accuracy is positive, it is newer than mLastLocation and no less accurate; otherwise
        // returns mLastLocation. Example: a newer stored 15 m fix beats an in-memory 20 m fix,
        // while a newer 25 m fix loses. A latitude or longitude of exactly 0 is treated as no fix.
        Location trackRecorderLocation = Utils.loadLocation(this);
        if (trackRecorderLocation.getLatitude() != 0 &&
                trackRecorderLocation.getLongitude() != 0 &&
                trackRecorderLocation.getAccuracy() > 0 &&
                trackRecorderLocation.getTime() > mLastLocation.getTime() &&
                trackRecorderLocation.getAccuracy() <= mLastLocation.getAccuracy()) {
            return trackRecorderLocation;
        }
        return mLastLocation;
    }
    //endregion

    //region on activity result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case COMMON_ACTIVITY_RESULT_CODE_LOCATION_SETTINGS_REQUESTED:
                switch (resultCode) {
                    // Accepting and declining both store the current date, so either answer hides
                    // the prompt for the next 24 hours.
                    case Activity.RESULT_OK:
                    case Activity.RESULT_CANCELED:
                        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("LAST_GOOGLE_SETTINGS_API_REQUEST_DATE", String.valueOf(Utils.getDateFormatForData().format(new Date())));
                        editor.apply();
                        break;
                }
                break;
            case COMMON_ACTIVITY_RESULT_CODE_JOIN_TEAM:
                // Runs the checks again after the join-team screen closes, whatever its result
                // code, to see whether the user now has a company.
                runChecks();
                break;
        }
    }
    //endregion

    //region options
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; any other id returns the superclass result.
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_inventory:
                Intent inventoryIntent = new Intent(this, InventoryItemsActivity.class);
                startActivityForResult(inventoryIntent, COMMON_ACTIVITY_RESULT_CODE_INVENTORY_REQUESTED);
                break;
            case R.id.action_sync:
                Utils.requestSync(this);
                // Kept so the sync receivers can find and re-enable it; its disabled state marks a
                // manual sync as running.
                mMenuItemSyncRequest = item;
                mMenuItemSyncRequest.setEnabled(false);
                mMenuItemSyncRequest.setTitle(R.string.action_sync_busy);
                item.setEnabled(false);
                break;
            case R.id.action_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivityForResult(settingsIntent, COMMON_ACTIVITY_RESULT_CODE_SETTINGS_REQUESTED);
                break;
            case R.id.open_pma_operator_guide:
                UtilsPMAGuide.openPMAGuide(this);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    //endregion

    //region run checks

    private void showRetryDialog() {
        // Shown when a pre-check sync fails. It cannot be dismissed without a choice: Retry runs
        // the whole check chain again, and Cancel closes any progress dialog and finishes the
        // activity.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.parse_error_100))
                .setCancelable(false)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runChecks();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        finish();
                    }
                })
                .show();
    }

    /**
     * Runs one step of setup per call and is re-entered from the accounts listener, the join-team
     * result, Retry and each successful pre-check task. Order: account, initial user-and-company
     * sync, company membership, initial logging-device sync. Only when every step passes does it
     * update the widget, start the location logger and enable automatic sync. The step is chosen
     * again on each call from the account list and the flags in default preferences.
     */
    private void runChecks() {
        // 1. account
        Account[] accounts = mAccountManager.getAccountsByType(ACCOUNT_TYPE);
        // With no account, getAuthTokenByFeatures with this activity starts the add-account flow;
        // adding an account fires the accounts listener, which calls runChecks again.
        if (accounts.length == 0) {
            // no account yet, let the account manager prompt for one
            mAccountManager.getAuthTokenByFeatures(ACCOUNT_TYPE, "Full", null, this, null, null, null, null);
        } else {
            // Only the first account is used; its authority sync stays off until every check below
            // passes.
            ContentResolver.setIsSyncable(accounts[0], ADMIN_CONTENT_AUTHORITY, 0);
            ContentResolver.setSyncAutomatically(accounts[0], ADMIN_CONTENT_AUTHORITY, false);

            SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(this);
            if (!prefs.getBoolean("INITIAL_SYNC_USER_AND_COMPANY_COMPLETED", false)) {
                // Runs the user-and-company sync off the main thread; success re-enters runChecks
                // and failure shows the retry dialog.
                new checkUserAndCompanySynced().execute(accounts);
            } else {
                User currentUser = Utils.getCurrentUser(this);
                // 2. company
                if (currentUser.getCompanyId() == null) {
                    // user has no company, force them to join a team
                    Intent intent = new Intent(getBaseContext(), JoinTeamActivity.class);
                    // The join-team result arrives under the JOIN_TEAM code, which reruns the
                    // checks.
                    startActivityForResult(intent, COMMON_ACTIVITY_RESULT_CODE_JOIN_TEAM);
                } else if (!prefs.getBoolean("INITIAL_SYNC_LOGGING_DEVICE_ETC", false)){
                    // Same flow as the user-and-company step, for the logging-device sync.
                    new checkLoggingDeviceEtcSynced().execute(accounts);
                } else {
                    // 1. refresh the user so we can remind them to verify their email address
                    // 2. remember the last known email address for the user
                    if (!currentUser.isEmailVerified()) {
                        // The email reminder runs only when the layout has a coordinator_layout
                        // view; otherwise the remote check is skipped.
                        CoordinatorLayout coordinatorLayout = findViewById(R.id.coordinator_layout);
                        if (coordinatorLayout != null) {
                            ParseQuery<ParseUser> parseUserQuery = ParseQuery.getQuery(ParseUser.class);
                            // Loads the user from Parse in the background; a missing or false
                            // emailVerified field shows the toast, and a fetch error shows
                            // nothing.
                            parseUserQuery.getInBackground(currentUser.getRemoteId(), new GetCallback<ParseUser>() {
                                public void done(ParseUser user, ParseException e) {
                                    if (e == null) {
                                        if (!user.has("emailVerified") || user.get("emailVerified").equals(false)) {
                                            Toast toast = Toast.makeText(CommonActivity.this, R.string.snack_bar_email_not_verified_label, Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    }
                                }
                            });
                        }
                    }

                    // Only a non-null email replaces the stored last-known address.
                    if (currentUser.getEmail() != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(getString(R.string.prefs_key_last_known_email), currentUser.getEmail());
                        editor.apply();
                    }

                    // all good continue to start and or display content to user
                    UpdateWidget.updateWidget(this);
                    // The logger starts unless the location-updates preference is turned off; a
                    // missing preference counts as on.
                    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.prefs_key_location_updates_active), true)) {
                        io.vrp.intelligentrouting.location_logger_service.Utils.startLocationLogger(this);
                    }

                    // With setup complete, the authority becomes syncable with automatic sync, and
                    // one sync is requested right away.
                    ContentResolver.setIsSyncable(accounts[0], ADMIN_CONTENT_AUTHORITY, 1);
                    ContentResolver.setSyncAutomatically(accounts[0], ADMIN_CONTENT_AUTHORITY, true);
                    Utils.requestSync(this);

                    // Closes the dialog opened by a pre-check task, if one is showing.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
            }
        }
    }
    //endregion

    private abstract class preCheckBaseAsyncTask extends AsyncTask<Account, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            // Reuses a dialog that is already showing, so chained tasks don't stack dialogs; a new
            // one is made only when none is visible.
            if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                mProgressDialog = new ProgressDialog(CommonActivity.this);
                mProgressDialog.setMessage(getString(R.string.progress_getting_things_ready));
                mProgressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // On success runChecks reads the preferences again to pick the next step; on failure
            // the user chooses Retry or Cancel.
            if (success) {

                runChecks();

            } else {
                showRetryDialog();
            }
        }
    }

    /**
     * Runs SyncHelperUserAndCompany once, synchronously on the task thread, with the first account
     * and a fresh SyncResult; any exception counts as failure.
     */
    private class checkUserAndCompanySynced extends preCheckBaseAsyncTask {
        @Override
        protected Boolean doInBackground(Account... params) {
            Boolean result;
            try {
                SyncHelperUserAndCompany syncHelperUserAndCompany = new SyncHelperUserAndCompany(CommonActivity.this);
                ContentProviderClient client = getContentResolver().acquireContentProviderClient(ADMIN_CONTENT_AUTHORITY);
                result =  syncHelperUserAndCompany.onPerformSync(client, params[0], new SyncResult());
                client.release();
            } catch (Exception ex) {
                result = false;
            }
            return result;
        }
    }

    /**
     * Same as the user-and-company task, but runs SyncHelperLoggingDeviceEtc.
     */
    private class checkLoggingDeviceEtcSynced extends preCheckBaseAsyncTask {
        @Override
        protected Boolean doInBackground(Account... params) {
            Boolean result;
            try {
                SyncHelperLoggingDeviceEtc syncHelperLoggingDeviceEtc = new SyncHelperLoggingDeviceEtc(CommonActivity.this);
                ContentProviderClient client = getContentResolver().acquireContentProviderClient(ADMIN_CONTENT_AUTHORITY);
                result =  syncHelperLoggingDeviceEtc.onPerformSync(client, params[0], new SyncResult());
                client.release();
            } catch (Exception ex) {
                result = false;
            }
            return result;
        }
    }

    /**
     * Fires once at registration and after every account change, so runChecks starts from onCreate
     * and runs again after the add-account flow.
     */
    private final OnAccountsUpdateListener mAccountsListener = new OnAccountsUpdateListener() {
        public void onAccountsUpdated(Account[] accounts) {
            runChecks();
        }
    };
}
