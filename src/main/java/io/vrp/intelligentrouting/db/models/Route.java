/*
 * Models a delivery route row and the helpers that build new routes. The date is kept as a string
 * formatted with Utils.getDateFormatForData and is parsed back on each read. A NULL column keeps
 * the field's default, and for routeAddressesDownloaded that default is true. The static
 * createFrom methods insert a new route for today marked localUpdated, then insert RouteAddress
 * rows under it with sequences counting from 0. Those stops are either copied from existing routes
 * or built from Address rows. getRouteAddresses reads the active stops back in sequence order, and
 * compareTo orders routes by parsed date with null dates first.
 */
package io.vrp.intelligentrouting.db.models;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Route extends Common implements Serializable, Comparable<Route> {
    private String routeDate = null;
    private Long loggingDeviceId = null;
    private String displayName = null;
    private String remarks = null;
    private Long assignedUserId = null;
    /**
     * Defaults to true, so an object from the no-arg constructor, or from a row with NULL here,
     * counts as downloaded.
     */
    private Boolean routeAddressesDownloaded = true;

    public Route()
    {
    }

    public Route(Cursor c) {
        super(c);

        if (!c.isNull(c.getColumnIndex("routeDate")))
            routeDate = c.getString(c.getColumnIndex("routeDate"));

        if (!c.isNull(c.getColumnIndex("loggingDeviceId")))
            loggingDeviceId = c.getLong(c.getColumnIndex("loggingDeviceId"));

        if (!c.isNull(c.getColumnIndex("assignedUserId")))
            assignedUserId = c.getLong(c.getColumnIndex("assignedUserId"));

        if (!c.isNull(c.getColumnIndex("displayName")))
            displayName = c.getString(c.getColumnIndex("displayName"));

        if (!c.isNull(c.getColumnIndex("remarks")))
            remarks = c.getString(c.getColumnIndex("remarks"));

        // The flag is stored as an integer. Only 1 maps to true; any other value, such as 0 or 2,
        // gives false.
        if (!c.isNull(c.getColumnIndex("routeAddressesDownloaded")))
            routeAddressesDownloaded = c.getInt(c.getColumnIndex("routeAddressesDownloaded")) == 1;
    }

    /**
     * Returns null when the query yields no cursor or no rows. The cursor is closed in finally
     * even after the early return.
     */
    public static Route getRoute(Context context, Uri routeUri)
    {
        Cursor c = null;

        try {
            c = context.getContentResolver().query(routeUri, null, null, null, null);

            if  (c != null && c.moveToFirst())
            {
                return new Route(c);
            }
        } finally {
            if  (c != null && !c.isClosed())
                c.close();
        }

        return null;
    }

    /**
     * Passes Utils.isDateToday the parsed date, which is null when the stored string is missing or
     * cannot be parsed.
     */
    public Boolean isForToday()
    {
        return Utils.isDateToday(getRouteDate());
    }

    /**
     * The new route is inserted first because its row id, taken from the returned URI with
     * ContentUris.parseId, becomes the routeId of every copied stop. The sequence runs across all
     * source routes in list order, so sources with 3 and 2 stops give sequences 0 to 4.
     */
    public static Uri createFromRoutes(Context context, List<Uri> sourceRouteUris)
    {
        Route r = new Route();
        r.setRouteDate(new Date());
        r.setSyncState(SyncState.localUpdated);
        r.setUpdatedAt(new Date());
        r.setDisplayName(getSuggestedDisplayName(context, new Date()));
        r.setRouteAddressesDownloaded(true);

        Uri route = context.getContentResolver().insert(IRContract.ROUTE_CONTENT_URI, r.getContentValues());

        int sequence = 0;

        for (Uri sourceRoute : sourceRouteUris) {
            Route sr = Route.getRoute(context, sourceRoute);

            // getRouteAddresses returns only active stops, so stops pending deletion are not
            // copied.
            for (RouteAddress ra : sr.getRouteAddresses(context)) {
                // Clears the local and remote ids so the inserted copy does not carry the source
                // stop's identity.
                ra.setId(null);
                ra.setRemoteId(null);
                ra.setSequence(sequence);
                ra.setRouteId(ContentUris.parseId(route));
                ra.setSyncState(SyncState.localUpdated);
                ra.setUpdatedAt(new Date());
                context.getContentResolver().insert(IRContract.ROUTE_ADDRESS_CONTENT_URI, ra.getContentValues());
                sequence++;
            }
        }

        return route;
    }

    /**
     * Wraps the single URI in a list so one route is copied through the same path as several.
     */
    public static Uri createFromRoute(Context context, Uri sourceRoute)
    {
        List<Uri> sourceRoutes = new ArrayList<>();
        sourceRoutes.add(sourceRoute);
        return createFromRoutes(context, sourceRoutes);
    }

    /**
     * Works like createFromRoutes, but builds each stop from an Address row, copying its name,
     * coordinate, postal and remark fields. The first row is read without a check, so each address
     * URI must match a row.
     */
    public static Uri createFromAddresses(Context context, List<Uri> addressUris)
    {

        Route r = new Route();
        r.setRouteDate(new Date());
        r.setUpdatedAt(new Date());
        r.setRouteAddressesDownloaded(true);
        r.setSyncState(SyncState.localUpdated);
        r.setDisplayName(getSuggestedDisplayName(context, new Date()));

        Uri routeUri = context.getContentResolver().insert(IRContract.ROUTE_CONTENT_URI, r.getContentValues());

        Cursor c = null;

        try {
            int sequence = 0;

            for (Uri addressUri : addressUris) {
                // Close the cursor of the previous address before querying the next one
                if (c != null && !c.isClosed())
                    c.close();

                c = context.getContentResolver().query(addressUri, null, null, null, null);
                c.moveToFirst();

                Address a = new Address(c);

                RouteAddress ra = new RouteAddress();
                ra.setSequence(sequence);
                ra.setAddressId(a.getId());
                ra.setUpdatedAt(new Date());
                ra.setSyncState(SyncState.localUpdated);
                ra.setRouteId(ContentUris.parseId(routeUri));
                ra.setDisplayName(a.getDisplayName());
                ra.setFullText(a.getFullText());
                ra.setLatitude(a.getLatitude());
                ra.setLongitude(a.getLongitude());
                ra.setStreetAddress(a.getStreetAddress());
                ra.setSuburb(a.getSuburb());
                ra.setCity(a.getCity());
                ra.setProvince(a.getProvince());
                ra.setPostalCode(a.getPostalCode());
                ra.setCountry(a.getCountry());
                ra.setRemarks(a.getRemarks());

                context.getContentResolver().insert(IRContract.ROUTE_ADDRESS_CONTENT_URI, ra.getContentValues());
                // A sync is requested after each inserted stop, so N addresses trigger N requests.
                Utils.requestSync(context);
                sequence++;
            }
        } finally {
            if  (c != null && !c.isClosed())
                c.close();
        }

        return routeUri;
    }

    /**
     * The text is built from the current time, giving "Generated on " followed by
     * Utils.getFormattedDate output.
     */
    public static String getSuggestedDisplayName(Context context, Date routeDate)
    {
        return "Generated on " + Utils.getFormattedDate(new Date());
    }

    /**
     * Parses the stored string on every call. Returns null if the string is unset, or if parsing
     * throws; the exception is printed and swallowed.
     */
    public Date getRouteDate() {
        Date outcome = null;

        try {
            if (routeDate != null)
                outcome = Utils.getDateFormatForData().parse(routeDate);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return outcome;
    }

    /**
     * Stores the date as text in the data format so getRouteDate can parse it back. Only the
     * precision that format keeps survives the round trip.
     */
    public void setRouteDate(Date routeDate) {
        this.routeDate = Utils.getDateFormatForData().format(routeDate);
    }

    public Long getLoggingDeviceId() {
        return loggingDeviceId;
    }

    public void setLoggingDeviceId(Long loggingDeviceId) {
        this.loggingDeviceId = loggingDeviceId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public Boolean isRouteAddressesDownloaded() {
        return routeAddressesDownloaded;
    }

    public void setRouteAddressesDownloaded(Boolean routeAddressesDownloaded) {
        this.routeAddressesDownloaded = routeAddressesDownloaded;
    }

    /**
     * Resolves loggingDeviceId through LOGGING_DEVICE_CONTENT_URI with the id appended. Returns
     * null when the id is unset or no row matches, and the cursor is closed in finally.
     */
    public LoggingDevice getLoggingDevice(Context context)
    {
        if (loggingDeviceId == null)
            return null;

        Cursor c = null;

        try {
            c = context.getContentResolver().query(IRContract.LOGGING_DEVICE_CONTENT_URI.buildUpon().appendPath(loggingDeviceId.toString()).build(), null, null, null, null);

            if  (c != null) {
                while (c.moveToFirst()) {
                    return new LoggingDevice(c);
                }
            }
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }

        return null;
    }

    /**
     * Returns an empty list, never null, for a route with no id. The selection matches routeId and
     * adds StatusHelper.getActiveSelection, and rows are sorted by sequence ascending.
     */
    public List<RouteAddress> getRouteAddresses(Context context)
    {

        List<RouteAddress> routeAddresses = new ArrayList<RouteAddress>();

        if (getId() == null)
            return routeAddresses;

        Cursor c = null;

        try {
            String criteria = "routeId='" + getId().toString() + "' AND " + StatusHelper.getActiveSelection();

            c = context.getContentResolver().query(IRContract.ROUTE_ADDRESS_CONTENT_URI, null, criteria, null, "sequence ASC");

            while (c != null && c.moveToNext()) {
                routeAddresses.add(new RouteAddress(c));
            }
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }

        return routeAddresses;
    }

    /**
     * routeDate is put only when set, so a null date is left out of the values instead of being
     * written as NULL. The flag is written as 1 or 0 to match how the constructor reads it.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues cv = super.getContentValues();
        if (routeDate != null)
            cv.put("routeDate", routeDate);
        cv.put("loggingDeviceId", loggingDeviceId);
        cv.put("assignedUserId", assignedUserId);
        cv.put("displayName", displayName);
        cv.put("remarks", remarks);
        if (routeAddressesDownloaded == true)
            cv.put("routeAddressesDownloaded", 1);
        else
            cv.put("routeAddressesDownloaded", 0);
        return cv;
    }

    @Override
    public Uri getUri() {
        if (getId() == null)
            return null;

        return IRContract.ROUTE_CONTENT_URI.buildUpon().appendPath(getId().toString()).build();
    }

    /**
     * Null dates sort before dates that are set. Both null gives 0, only the other null gives 1,
     * only this one null gives -1; otherwise Date.compareTo decides. Each call parses both strings
     * again.
     */
    @Override
    public int compareTo(@NonNull Route another) {

        if (another.getRouteDate() == null)
            return getRouteDate() == null ? 0 : 1;

        if (getRouteDate() == null)
            return -1;

        return getRouteDate().compareTo(another.getRouteDate());
    }

    public void setAssignedUserId(Long assignedUserId) {
        this.assignedUserId = assignedUserId;
    }
}
