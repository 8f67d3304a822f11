/*
 * Turns each location update delivered as a Google Play services LocationResult into a stored
 * LoggedLocation row, and keeps a per-day, per-device Track counter in step with it.
 * onHandleIntent runs on the IntentService worker thread. It stores the newest fix through the
 * content resolver, then finds or creates the Track row for that fix's day and device and raises
 * its count. Both rows are marked localUpdated so the sync requested at the end can upload them.
 * Any failure is logged to Crashlytics and the local log instead of being thrown, and the track
 * cursor is closed in every case.
 */
package io.vrp.intelligentrouting.intent_services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.provider.Settings;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.location.LocationResult;
import com.parse.ParseUser;

import io.vrp.intelligentrouting.common.IRLog;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.LoggedLocation;
import io.vrp.intelligentrouting.db.models.Track;
import io.vrp.intelligentrouting.db.models.User;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class IntentServiceLocationChanged extends IntentService {

    public IntentServiceLocationChanged() {
        super("IntentServiceLocationChanged");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Declared outside the try so the finally block can close the track cursor however the
        // method exits.
        Cursor c = null;

        try {

            User user = Utils.getCurrentUser(this);

            // Only handle locations if we have a user
            if (user != null) {

                // Only continue when the intent carries a location result
                if (LocationResult.hasResult(intent)) {

                    // Only the newest fix in the batch is stored; any earlier fixes in the same
                    // result are dropped.
                    Location location = LocationResult.extractResult(intent).getLastLocation();

                    // Only process locations when we have a valid location object
                    // and a currently logged in user

                    if ((location != null) &&
                        (ParseUser.getCurrentUser() != null)) {
                        // The upper bound for accepted fix times is now plus one calendar day. A
                        // fix stamped two days ahead is rejected, while one stamped an hour ahead
                        // is kept.
                        Calendar cal = new GregorianCalendar();
                        cal.add(Calendar.DATE, 1);
                        Date tomorrow = cal.getTime();

                        Date checkLogTime = new Date(location.getTime());

                        if (checkLogTime.after(tomorrow)) {
                            // Thrown inside the try, so it only reaches the logs, and it skips
                            // both the location insert and the track update.
                            throw new IllegalArgumentException("Far future time not allowed: " + checkLogTime.toString());
                        }

                        LoggedLocation ll = new LoggedLocation();
                        ll.setAccuracy(location.getAccuracy());
                        // This device id is also the key that groups stored locations into the
                        // per-day tracks below.
                        ll.setDeviceId(Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));
                        ll.setCreatedById(user.getId());
                        ll.setLatitude(location.getLatitude());
                        ll.setLongitude(location.getLongitude());

                        ll.setLogTime(checkLogTime);
                        ll.setProvider(location.getProvider());

                        JSONObject jsonMetaData = new JSONObject();
                        // A metadata failure is logged but does not stop processing: the location
                        // is still stored, just without metadata.
                        try {
                            jsonMetaData.put("hasSpeed", location.hasSpeed());
                            jsonMetaData.put("speed", location.getSpeed());
                            jsonMetaData.put("hasAltitude", location.hasAltitude());
                            jsonMetaData.put("altitude", location.getAltitude());
                            jsonMetaData.put("hasBearing", location.hasBearing());
                            jsonMetaData.put("bearing", location.getBearing());
                            jsonMetaData.put("hasAccuracy", location.hasAccuracy());
                            jsonMetaData.put("accuracy", location.getAccuracy());

                            ll.setMetaData(jsonMetaData);

                        } catch (Exception exMetaData) {
                            IRLog.writeToLog(this, exMetaData);
                        }

                        // localUpdated marks the row as pending upload for the sync requested at
                        // the end of this method.
                        ll.setSyncState(Common.SyncState.localUpdated);
                        ll.setUpdatedAt(new Date());

                        this.getContentResolver().insert(IRContract.LOGGED_LOCATIONS_CONTENT_URI, ll.getContentValues());

                        // Add to track

                        String logDate = new SimpleDateFormat("yyyy-MM-dd").format(ll.getLogTime());

                        // The day and the device id are compared as quoted text, so a track
                        // matches only if its date column holds the same yyyy-MM-dd string.
                        String selection = "date=\"" + logDate + "\" AND deviceId=\"" + ll.getDeviceId() + "\"";
                        c = this.getContentResolver().query(IRContract.TRACK_CONTENT_URI, null, selection, null, null);

                        // Only the first matching track is used. Its count goes up by one, and it
                        // is marked localUpdated again so the change gets synced.
                        if ((c != null) && (c.moveToNext())) {

                            Track track = new Track(c);
                            ContentValues cv = new ContentValues();
                            cv.put("noOfLoggedLocations", track.getNoOfLoggedLocations() + 1);
                            cv.put("syncState", Common.SyncState.localUpdated.toString());

                            this.getContentResolver().update(track.getUri(), cv, null, null);

                        } else {
                            Track newTrack = new Track();
                            // Parsing the formatted day back yields midnight of that day in the
                            // default time zone, which drops the time of day from the fix.
                            newTrack.setDate(new SimpleDateFormat("yyyy-MM-dd").parse(logDate));
                            newTrack.setDeviceId(ll.getDeviceId());
                            newTrack.setNoOfLoggedLocations(1);
                            newTrack.setSyncState(Common.SyncState.localUpdated);
                            this.getContentResolver().insert(IRContract.TRACK_CONTENT_URI, newTrack.getContentValues());
                        }

                        // Runs after both the location and its track are written, so the sync
                        // requested next sees both rows.
                        Utils.saveLocation(this, location);

                        Utils.requestSync(this);

                    }
                }
            }

        } catch (Exception ex) {
            Crashlytics.logException(ex);
            IRLog.writeToLog(this, ex);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }
}
