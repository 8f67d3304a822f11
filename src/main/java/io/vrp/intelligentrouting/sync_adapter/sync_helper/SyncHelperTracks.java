/*
 * Rebuilds the per-day track summary from the local loggedLocation and deliveryEvent tables.
 * onPerformSync resets both counts on every track to zero. It then recounts locations and
 * non-deleted delivery events per local calendar day through raw SQL, inserting a track for a new
 * day or updating the existing one. Next it sets all tracks active and marks the days that still
 * have localUpdated rows as localUpdated. Finally it deletes the tracks whose two counts are both
 * zero. Raw queries go straight to the database helper, while track reads and writes go through
 * the provider.
 */
package io.vrp.intelligentrouting.sync_adapter.sync_helper;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.IRDbHelper;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.Track;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <h1><code>SyncHelperTracks</code></h1>
 * <p/>
 * This class is responsible for calculating how many logged data exists on each date
 */
public class SyncHelperTracks {

    private final Context mContext;

    public SyncHelperTracks(Context context) {
        mContext = context;
    }


    /**
     * This method recalculates the tracks from the logged locations and delivery events in the local sqlite database
     */
    public Boolean onPerformSync(ContentProviderClient provider, SyncResult syncResult) {
        Boolean success = true;
        // Every track written here is stamped with this device's ANDROID_ID.
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        Cursor c = null;
        Cursor trackCursor = null;

        try {
            //Execute a query that return counts grouped by dates
            SQLiteDatabase db = IRDbHelper.getInstance(mContext).getWritableDatabase();
            // Both counts are taken again from zero, so a day whose rows are all gone drops to
            // zero and its track is deleted below.
            ContentValues counts = new ContentValues();
            counts.put("noOfLoggedLocations", 0);
            counts.put("noOfDeliveryEvents", 0);
            // No selection is given, so every track row is reset.
            provider.update(IRContract.TRACK_CONTENT_URI, counts, null, null);
            // Groups by logTime converted to local time and formatted as yyyy-MM-dd, so a late UTC
            // time can land on the next local day.
            c = db.rawQuery("SELECT strftime('%Y-%m-%d', logTime, 'localtime') dates, count(*) num_dates from loggedLocation group by dates", null);
            while (c.moveToNext()) {
                String dateString = c.getString(0);
                // Rows whose logTime gives no date fall into a null group and are skipped.
                if (dateString == null) {
                    continue;
                }
                Date date = null;
                try {
                    // Parses in the default time zone to midnight of that day, the value compared
                    // with each stored track date below.
                    date = new SimpleDateFormat("yyyy-MM-dd").parse(dateString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }


                //Check if date already exists in tracks
                String selection = "date=\"" + dateString + "\"";
                // The text selection narrows the rows, and the parsed dates are then compared;
                // only the first matching track is used.
                trackCursor = provider.query(IRContract.TRACK_CONTENT_URI, null, selection, null, null);
                Track track = null;
                while (trackCursor.moveToNext()) {
                    Track tempTrack = new Track(trackCursor);
                    if (tempTrack.getDate().equals(date)) {
                        track = tempTrack;
                        break;
                    }
                }
                trackCursor.close();

                if (track == null) {
                    track = new Track();
                    track.setDate(date);
                }
                track.setDeviceId(deviceId);
                // Only the location count is set; the delivery count keeps its value in the row,
                // which is zero after the reset.
                track.setNoOfLoggedLocations(c.getInt(1));

                // A track without an id was just created and is inserted; otherwise the existing
                // row is updated.
                if (track.getId() == null) {
                    //Insert track
                    provider.insert(IRContract.TRACK_CONTENT_URI, track.getContentValues());
                } else {
                    //Update track
                    provider.update(track.getUri(), track.getContentValues(), null, null);
                }
            }


            //Count delivery events grouped by dates
            c.close();
            // Delivery events flagged toDelete='1' are left out, so a day holding only such events
            // ends with a zero count.
            c = db.rawQuery("SELECT strftime('%Y-%m-%d', logTime, 'localtime') dates, count(*) num_dates from deliveryEvent where toDelete <> '1' group by dates", null);
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                String dateString = c.getString(0);
                if (dateString == null) {
                    continue;
                }
                Date date = null;
                try {
                    date = new SimpleDateFormat("yyyy-MM-dd").parse(dateString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }


                //Check if date already exists in tracks
                String selection = "date=\"" + dateString + "\"";
                trackCursor = provider.query(IRContract.TRACK_CONTENT_URI, null, selection, null, null);
                Track track = null;
                while (trackCursor.moveToNext()) {
                    Track tempTrack = new Track(trackCursor);
                    if (tempTrack.getDate().equals(date)) {
                        track = tempTrack;
                        break;
                    }
                }
                trackCursor.close();

                if (track == null) {
                    track = new Track();
                    track.setDate(date);
                }
                track.setDeviceId(deviceId);
                // Sets only the delivery count, so a day found in both passes ends with both
                // counts on the same track.
                track.setNoOfDeliveryEvents(c.getInt(1));

                if (track.getId() == null) {
                    //Insert track
                    provider.insert(IRContract.TRACK_CONTENT_URI, track.getContentValues());
                } else {
                    //Update track
                    provider.update(track.getUri(), track.getContentValues(), null, null);
                }
            }

            //Set all tracks to active
            ContentValues contentValues = new ContentValues();
            contentValues.put("syncState", Common.SyncState.active.toString());
            // Every track is set to active first, so only the days found by the next query end up
            // localUpdated.
            provider.update(IRContract.TRACK_CONTENT_URI, contentValues, null, null);

            //Mark the tracks that has unsynced stuff as localUpdated
            c.close();
            // Counts localUpdated rows not flagged toDelete across both tables per local day; days
            // missing from the result stay active.
            c = db.rawQuery("select strftime('%Y-%m-%d', logTime, 'localtime') dates, count(*) noToSync from (select syncState, logTime, toDelete from loggedLocation union all select syncState, logTime, toDelete from deliveryEvent) where syncState='" + Common.SyncState.localUpdated + "'  AND toDelete<>'1' group by dates", null);
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                String dateString = c.getString(0);
                if (dateString != null) {
                    int noToSync = c.getInt(1);
                    Date date = null;
                    try {
                        date = new SimpleDateFormat("yyyy-MM-dd").parse(dateString);
                    } catch (ParseException e) {
                        date = new Date();
                    }

                    //Select track and change the status
                    String selection = "date=\"" + dateString + "\"";
                    // Uses the same text selection and parsed date match as the counting passes,
                    // and updates only the first matching track.
                    trackCursor = provider.query(IRContract.TRACK_CONTENT_URI, null, selection, null, null);
                    while (trackCursor.moveToNext()) {
                        Track track = new Track(trackCursor);
                        if (track.getDate().equals(date)) {
                            if (noToSync > 0) {
                                track.setSyncState(Common.SyncState.localUpdated);
                            } else {
                                track.setSyncState(Common.SyncState.active);
                            }

                            provider.update(track.getUri(), track.getContentValues(), null, null);
                            break;
                        }
                    }
                    trackCursor.close();
                }
            }

            //Delete all tracks with no logged events or delivery events on that date
            c.close();
            // Runs after both recounts, so a track still at zero on both counts had no counted
            // rows on its day.
            c = provider.query(IRContract.TRACK_CONTENT_URI, null, null, null, null);
            Track track;
            while (c.moveToNext()) {
                track = new Track(c);
                if (track.getNoOfDeliveryEvents() == 0 && track.getNoOfLoggedLocations() == 0) {
                    provider.delete(track.getUri(), null, null);
                }
            }
        } catch (Exception ex) {
            success = false;
            // Any failure stops the rebuild where it is, marks the result unsuccessful and is
            // recorded in syncResult.
            ErrorHandler.handleError(mContext, ex, syncResult);
        } finally {
            if (c != null && (!c.isClosed())) {
                c.close();
            }

            // The track cursor can still be open if an exception is thrown while its rows are
            // read.
            if (trackCursor != null && (!trackCursor.isClosed())) {
                trackCursor.close();
            }
        }

        return success;
    }

}
