/*
 * Models one device's track for a single day and assembles that day's activity from other tables
 * through the content resolver. A row is read into the fields by the cursor constructor, and
 * getContentValues writes them back, storing the date as a yyyy-MM-dd string. Each day query turns
 * the date back into that string and matches it against the local-time date of logTime or
 * routeDate. The delivery-event and route methods first read the day's logged delivery events in
 * time order. They then append route addresses that have no delivery event yet, taken from the
 * current logging device's downloaded routes for that day.
 */
package io.vrp.intelligentrouting.db.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.track.TrackItem;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Track
        extends
        Common
        implements
        Serializable {

    /**
     * Only the calendar day matters: it is saved and queried as yyyy-MM-dd, so any time of day is
     * dropped.
     */
    private String  deviceId                    = null;
    private Date    date                        = null;
    /**
     * Both counts stay 0 when built with the empty constructor or when their columns are null.
     */
    private int     noOfLoggedLocations;
    private int     noOfDeliveryEvents;

    public Track() {

    }

    public Track ( Cursor cursor ) {

        super(cursor);

        // Each column is copied only when non-null, so a null column leaves the field at its
        // declared default.
        if ( !cursor.isNull(cursor.getColumnIndex("deviceId")) ) {
            this.deviceId = cursor.getString(cursor.getColumnIndex("deviceId"));
        }

        if ( !cursor.isNull(cursor.getColumnIndex("noOfDeliveryEvents")) ) {
            this.noOfDeliveryEvents = cursor.getInt(cursor.getColumnIndex("noOfDeliveryEvents"));
        }

        if ( !cursor.isNull(cursor.getColumnIndex("noOfLoggedLocations")) ) {
            this.noOfLoggedLocations = cursor.getInt(cursor.getColumnIndex("noOfLoggedLocations"));
        }

        if ( !cursor.isNull(cursor.getColumnIndex("date")) ) {

            String dateString = cursor.getString(cursor.getColumnIndex("date"));

            try {
                // The pattern matches the one used in getContentValues, so a stored date reads
                // back as the same day. A malformed string prints its stack trace and leaves date
                // null.
                this.date = new SimpleDateFormat("yyyy-MM-dd").parse(dateString);
            } catch ( Exception ex ) {
                ex.printStackTrace();
            }


        }
    }

    /**
     * Builds a Track from the first row the URI returns, or returns null when the query gives no
     * cursor or no rows. The cursor is closed in finally even if the constructor throws.
     */
    public static Track getTrack ( Context context, Uri uri ) {

        Track result = null;
        Cursor cursor = null;

        try {

            cursor = context.getContentResolver().query(uri,
                    null,
                    null,
                    null,
                    null);

            if ( cursor != null ) {
                if ( cursor.moveToFirst() ) {
                    result = new Track(cursor);
                }
            }

        } finally {
            if ( cursor != null ) {
                if ( !cursor.isClosed() ) {
                    cursor.close();
                }
            }
        }

        return result;

    }

    public Boolean isForToday () {
        // The result rests entirely on Utils.isDateToday applied to the stored date.
        return Utils.isDateToday(this.date);
    }

    public int getNoOfDeliveryEvents() {
        return noOfDeliveryEvents;
    }

    public void setNoOfDeliveryEvents(int noOfDeliveryEvents) {
        this.noOfDeliveryEvents = noOfDeliveryEvents;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getNoOfLoggedLocations() {
        return noOfLoggedLocations;
    }

    public void setNoOfLoggedLocations(int noOfLoggedLocations) {
        this.noOfLoggedLocations = noOfLoggedLocations;
    }

    @Override
    public Uri getUri() {
        // Returns null until an id has been assigned; with id 42 the result is the track content
        // URI with "42" appended as a path segment.
        return ( this.getId() == null )
                ? null
                : IRContract.TRACK_CONTENT_URI
                .buildUpon()
                .appendPath(this.getId().toString())
                .build();
    }

    @Override
    public ContentValues getContentValues () {

        ContentValues result = super.getContentValues();

        result.put("deviceId",              this.deviceId);
        result.put("noOfDeliveryEvents",    this.noOfDeliveryEvents);
        result.put("noOfLoggedLocations",   this.noOfLoggedLocations);
        // date must be set before this is called, because SimpleDateFormat.format throws on null.
        result.put("date",                  new SimpleDateFormat("yyyy-MM-dd").format(this.date));

        return result;
    }

    /**
     * Returns one item per run of adjacent delivery events at the same address or route address,
     * then one empty item per pending route stop. Returns null if any step throws.
     */
    public List<TrackItem> getTrackItems ( Context context ) {

        Cursor cursor = null;
        Cursor routeAddressCursor = null;

        List<TrackItem> result = new ArrayList<TrackItem>();

        try {

            // Selects active delivery events whose logTime, converted to local time, falls on this
            // track's day, e.g. "2020-03-05", oldest first.
            String selection = StatusHelper.getActiveSelection() + " AND (strftime('%Y-%m-%d',logTime,'localtime') = \"" + (new SimpleDateFormat("yyyy-MM-dd").format(this.date)) + "\")";
            String sortBy = "logTime ASC";

            cursor = context.getContentResolver().query(IRContract.DELIVERY_EVENT_CONTENT_URI,
                    null,
                    selection,
                    null,
                    sortBy);

            while ( cursor != null && cursor.moveToNext() ) {

                DeliveryEvent de = new DeliveryEvent(cursor);

                // Events are only merged with the last item, so addresses A, A, B, A give three
                // items: A with two events, B, and A again.
                if ( result.size() > 0 ) {

                    TrackItem lastTrackItem = result.get(result.size() - 1);

                    // An event with neither id never joins another item, even when the previous
                    // item also has neither id.
                    if ( lastTrackItem.getAddressId() == null
                            && lastTrackItem.getRouteAddressId() == null
                            && de.getAddressId() == null
                            && de.getRouteAddressId() == null ) {

                        TrackItem trackItem = new TrackItem();
                        trackItem.addDeliveryEvent(de);

                        result.add(trackItem);

                    } else if ( lastTrackItem.getAddressId() != null
                            && de.getAddressId() != null
                            && lastTrackItem.getAddressId().equals(de.getAddressId()) ) {

                        lastTrackItem.addDeliveryEvent(de);

                        result.set(result.size() - 1, lastTrackItem);

                    } else if ( lastTrackItem.getRouteAddressId() != null
                            && de.getRouteAddressId() != null
                            && lastTrackItem.getRouteAddressId().equals(de.getRouteAddressId()) ) {

                        lastTrackItem.addDeliveryEvent(de);

                        result.set(result.size() - 1, lastTrackItem);

                    }  else {

                        TrackItem trackItem = new TrackItem();
                        trackItem.setAddressId(de.getAddressId());
                        trackItem.setRouteAddressId(de.getRouteAddressId());
                        trackItem.addDeliveryEvent(de);

                        result.add(trackItem);


                    }

                } else {

                    TrackItem trackItem = new TrackItem();
                    trackItem.setAddressId(de.getAddressId());
                    trackItem.setRouteAddressId(de.getRouteAddressId());
                    trackItem.addDeliveryEvent(de);

                    result.add(trackItem);
                }
            }

            // The first cursor is closed here because the variable is reused for the route query
            // below.
            if ( cursor != null ) {
                cursor.close();
            }

            String[] projection = null;
            // Limits routes to the current logging device and the same local day, and only to
            // routes whose addresses were downloaded (routeAddressesDownloaded=1). Multiple routes
            // are taken in routeDate order, then by updatedAt.
            selection = StatusHelper.getActiveSelection() + " AND loggingDeviceId='" + Utils.getCurrentLoggingDevice(context).getId() + "' AND routeAddressesDownloaded=1 AND strftime('%Y-%m-%d',routeDate,'localtime') = \"" + (new SimpleDateFormat("yyyy-MM-dd").format(this.date)) + "\"";
            sortBy = "routeDate ASC, updatedAt ASC";

            cursor = context.getContentResolver().query(IRContract.ROUTE_CONTENT_URI,
                    projection,
                    selection,
                    null,
                    sortBy);

            while ( cursor.moveToNext() ) {

                Route route = new Route(cursor);

                sortBy = "sequence ASC";
                selection = StatusHelper.getActiveSelection()
                        + " AND routeId="
                        + route.getId();

                // The previous route's address cursor is closed before the variable is reassigned
                // for this route.
                if ( routeAddressCursor != null ) {
                    routeAddressCursor.close();
                }

                routeAddressCursor = context.getContentResolver().query(IRContract.ROUTE_ADDRESS_CONTENT_URI,
                        null,
                        selection,
                        null,
                        sortBy);

                while ( routeAddressCursor != null && routeAddressCursor.moveToNext() ) {

                    RouteAddress routeAddress = new RouteAddress(routeAddressCursor);

                    // Only stops that no delivery event refers to are added, so visited stops
                    // already covered by logged events are not repeated.
                    if ( routeAddress.getDeliveryEvent(context) == null ) {

                        if ( result.size() > 0 ) {

                            TrackItem lastTrackItem = result.get(result.size() - 1);

                            // A pending stop at the same address as the last item adds nothing.
                            // For example, an event logged at address 7 followed by an unvisited
                            // stop at address 7 stays a single item.
                            if ( lastTrackItem.getAddressId() != null
                                    && lastTrackItem.getAddressId().equals(routeAddress.getAddressId()) ) {

                                result.set(result.size() - 1, lastTrackItem);

                            } else {

                                // Pending items carry no delivery events, only the address and
                                // route-address ids.
                                TrackItem trackItem = new TrackItem();
                                trackItem.setAddressId(routeAddress.getAddressId());
                                trackItem.setRouteAddressId(routeAddress.getId());

                                result.add(trackItem);

                            }

                        } else {

                            TrackItem trackItem = new TrackItem();
                            trackItem.setAddressId(routeAddress.getAddressId());
                            trackItem.setRouteAddressId(routeAddress.getId());

                            result.add(trackItem);
                        }
                    }
                }
            }

        } catch ( Exception ex ) {
            // On failure the partial list is dropped and the caller gets null.
            ex.printStackTrace();
            result = null;
        } finally {

            // The isClosed checks avoid closing a cursor that was already closed earlier in the
            // try block.
            if ( cursor != null ) {
                if ( !cursor.isClosed() ) {
                    cursor.close();
                }
            }

            if ( routeAddressCursor != null ) {
                if (!routeAddressCursor.isClosed()) {
                    routeAddressCursor.close();
                }
            }
        }

        return ( result );
    }

    /**
     * Returns this day's logged events followed by unsaved placeholder events for route addresses
     * that have no event yet, on the routes of the track's date. Returns null on any failure.
     */
    public List<DeliveryEvent> getDeliveryEvents ( Context context ) {

        Cursor cursor = null;
        Cursor addressCursor = null;

        List<DeliveryEvent> result = new ArrayList<DeliveryEvent>();

        try {

            String selection = StatusHelper.getActiveSelection() + " AND (strftime('%Y-%m-%d',logTime,'localtime') = \"" + (new SimpleDateFormat("yyyy-MM-dd").format(this.date)) + "\")";
            String sortBy = "logTime ASC";

            cursor = context.getContentResolver().query(IRContract.DELIVERY_EVENT_CONTENT_URI,
                    null,
                    selection,
                    null,
                    sortBy);

            // The logged events come first in the list, in logTime order, before any placeholders.
            while ( cursor != null && cursor.moveToNext() ) {
                result.add(new DeliveryEvent(cursor));
            }

            if ( cursor != null ) {
                cursor.close();
            }

            String[] projection = null;
            // Uses the same route filter as getTrackItems, so both methods see the same set of
            // pending stops.
            selection = StatusHelper.getActiveSelection() + " AND loggingDeviceId='" + Utils.getCurrentLoggingDevice(context).getId() + "' AND routeAddressesDownloaded=1 AND strftime('%Y-%m-%d',routeDate,'localtime') = \"" + (new SimpleDateFormat("yyyy-MM-dd").format(this.date)) + "\"";
            sortBy = "routeDate ASC, updatedAt ASC";

            cursor = context.getContentResolver().query(IRContract.ROUTE_CONTENT_URI,
                    projection,
                    selection,
                    null,
                    sortBy);

            while ( cursor.moveToNext() ) {

                Route route = new Route(cursor);

                sortBy = "sequence ASC";
                selection = StatusHelper.getActiveSelection()
                        + " AND routeId="
                        + route.getId();

                if ( addressCursor != null ) {
                    addressCursor.close();
                }

                addressCursor = context.getContentResolver().query(IRContract.ROUTE_ADDRESS_CONTENT_URI,
                        null,
                        selection,
                        null,
                        sortBy);

                while ( addressCursor != null && addressCursor.moveToNext() ) {

                    RouteAddress routeAddress = new RouteAddress(addressCursor);

                    if ( routeAddress.getDeliveryEvent(context) == null ) {

                        // The placeholder copies the route address's id, address id and delivery
                        // type; every other field keeps the DeliveryEvent defaults.
                        DeliveryEvent de = new DeliveryEvent();
                        de.setRouteAddressId(routeAddress.getId());
                        de.setAddressId(routeAddress.getAddressId());
                        de.setDeliveryTypeId(routeAddress.getDeliveryTypeId());

                        result.add(de);
                    }
                }
            }

        } catch ( Exception ex ) {
            ex.printStackTrace();
            result = null;
        } finally {

            // If the failure came between the two queries, cursor is already closed, so the
            // isClosed check skips a second close.
            if ( cursor != null ) {
                if ( !cursor.isClosed() ) {
                    cursor.close();
                }
            }

            if ( addressCursor != null ) {
                if ( !addressCursor.isClosed() ) {
                    addressCursor.close();
                }
            }
        }

        return ( result );

    }

    public List<LoggedLocation> getLoggedLocations ( Context context ) {

        List<LoggedLocation> result = new ArrayList<LoggedLocation>();
        Cursor cursor = null;

        try {

            // Matches this track's own deviceId, not the current logging device used by the other
            // two methods, and the same local day.
            String selection = "strftime('%Y-%m-%d',logTime,'localtime') = \""
                    + (new SimpleDateFormat("yyyy-MM-dd").format(this.date))
                    + "\" AND deviceId='"
                    + this.deviceId
                    + "'";
            String sortBy = "logTime ASC";

            cursor = context.getContentResolver().query(IRContract.LOGGED_LOCATIONS_CONTENT_URI,
                    null,
                    selection,
                    null,
                    sortBy);

            while (cursor.moveToNext()) {
                result.add(new LoggedLocation(cursor));
            }

        } catch ( Exception ex ) {
             // return the locations read so far
        } finally {
            if ( cursor != null ) {
                if ( !cursor.isClosed() ) {
                    cursor.close();
                }
            }
        }

        return ( result );
    }

    /**
     * Returns null without a query when deviceId is unset; otherwise returns the first logging
     * device whose deviceId column matches, or null if none does.
     */
    public LoggingDevice getLoggingDevice ( Context context ) {

        if ( this.deviceId == null ) {
            return ( null );
        }

        Cursor cursor = null;
        LoggingDevice result = null;

        try {

            String selection =  "deviceId=\"" + this.deviceId + "\"";

            cursor = context.getContentResolver().query(IRContract.LOGGING_DEVICE_CONTENT_URI,
                    null,
                    selection,
                    null,
                    null);

            if ( cursor != null ) {
                if ( cursor.moveToFirst() ) {
                    result = new LoggingDevice(cursor);
                }
            }

        } finally {
            if ( cursor != null ) {
                if ( !cursor.isClosed() ) {
                    cursor.close();
                }
            }
        }

        return result;

    }
}
