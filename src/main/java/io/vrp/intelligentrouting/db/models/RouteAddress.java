/*
 * Maps one route stop between a Cursor, its fields and ContentValues in the same way Address does,
 * and reuses Address's static helpers for text columns, abbreviation and distance. The stop links
 * by id to a route, an address and a delivery type. Each is loaded on demand through the content
 * resolver, and the active delivery event is found by a selection on routeAddressId. compareTo
 * orders stops by sequence, and pushUndo copies sequence into undoSequence. undoSequence is
 * neither read from the cursor nor written to ContentValues, so it lives only in memory.
 */
package io.vrp.intelligentrouting.db.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.support.annotation.NonNull;

import io.vrp.intelligentrouting.db.IRContract;

import java.io.Serializable;

/*
 RouteAddress table: one stop of a route, a snapshot of the address it was made from.
 */
public class RouteAddress extends Common implements Serializable, Comparable<RouteAddress> {

    /**
     * Ids of linked rows are boxed Longs, and null means no link; the lookup methods below then
     * return null without querying.
     */
    private Long routeId = null;
    private Integer sequence = null;
    /*the sequence before the last re-sequencing*/
    private Integer undoSequence = null;
    private Long deliveryTypeId = null;
    private String remarks = null;
    private Long addressId = null;
    private String displayName = null;
    private String fullText = null;
    private Double latitude = null;
    private Double longitude = null;
    private String streetAddress = null;
    private String suburb = null;
    private String city = null;
    private String province = null;
    private String country = null;
    private String postalCode = null;

    public RouteAddress() {
    }

    /**
     * The cursor must hold every column read here. The id and integer columns are read only when
     * not NULL, so missing links stay null instead of becoming 0.
     */
    public RouteAddress(Cursor c) {
        super(c);
        if (!c.isNull(c.getColumnIndex("routeId")))
            routeId = c.getLong(c.getColumnIndex("routeId"));
        if (!c.isNull(c.getColumnIndex("sequence")))
            sequence = c.getInt(c.getColumnIndex("sequence"));
        if (!c.isNull(c.getColumnIndex("deliveryTypeId")))
            deliveryTypeId = c.getLong(c.getColumnIndex("deliveryTypeId"));
        if (!c.isNull(c.getColumnIndex("addressId")))
            addressId = c.getLong(c.getColumnIndex("addressId"));
        if (!c.isNull(c.getColumnIndex("latitude")))
            latitude = c.getDouble(c.getColumnIndex("latitude"));
        if (!c.isNull(c.getColumnIndex("longitude")))
            longitude = c.getDouble(c.getColumnIndex("longitude"));
        // Address.getString maps a NULL text column to null.
        remarks = Address.getString(c, "remarks");
        displayName = Address.getString(c, "displayName");
        fullText = Address.getString(c, "fullText");
        streetAddress = Address.getString(c, "streetAddress");
        suburb = Address.getString(c, "suburb");
        city = Address.getString(c, "city");
        province = Address.getString(c, "province");
        country = Address.getString(c, "country");
        postalCode = Address.getString(c, "postalCode");
    }

    /**
     * Records the current sequence before it is changed.
     */
    public void pushUndo() {
        // Only one level is kept, so a second pushUndo overwrites the value the first one saved.
        undoSequence = sequence;
    }

    public String getAbbreviation() {
        // Joins only street, suburb and city, with no building, for example "12 High St,
        // Springfield".
        return Address.abbreviation(streetAddress, suburb, city);
    }

    public Float getDistanceFromInMeters(Location location) {
        return Address.distance(location, latitude, longitude);
    }

    /**
     * Builds ".../address/<addressId>" and returns whatever Address.getAddress finds there, which
     * is null when no row matches.
     */
    public Address getAddress(Context context) {
        if (addressId == null)
            return null;
        return Address.getAddress(context, IRContract.ADDRESS_CONTENT_URI.buildUpon().appendPath(addressId.toString()).build());
    }

    /**
     * Delegates to Route.getRoute with ".../route/<routeId>", and returns null when there is no
     * routeId.
     */
    public Route getRoute(Context context) {
        if (routeId == null)
            return null;
        return Route.getRoute(context, IRContract.ROUTE_CONTENT_URI.buildUpon().appendPath(routeId.toString()).build());
    }

    /**
     * Queries the row, reads the first one and closes the cursor in finally, like
     * Address.getAddress. Returns null when the id is unset or no row matches.
     */
    public DeliveryType getDeliveryType(Context context) {
        DeliveryType output = null;
        Cursor cursor = null;
        try {
            if (deliveryTypeId != null) {
                cursor = context.getContentResolver().query(IRContract.DELIVERY_TYPE_CONTENT_URI.buildUpon().appendPath(deliveryTypeId.toString()).build(), null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    output = new DeliveryType(cursor);
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return output;
    }

    /**
     * The delivery event recorded at this stop, or null when it has not been visited yet.
     */
    public DeliveryEvent getDeliveryEvent(Context context) {
        DeliveryEvent output = null;
        Cursor cursor = null;
        try {
            if (getId() != null) {
                // The stop's id is bound as a selection argument, while StatusHelper's active
                // selection is inserted as text and ANDed in, so it must be a complete boolean
                // expression. No sort order is given, so if several events match, the first row
                // returned is used.
                cursor = context.getContentResolver().query(IRContract.DELIVERY_EVENT_CONTENT_URI, null,
                        "routeAddressId=? AND " + StatusHelper.getActiveSelection(), new String[]{getId().toString()}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    output = new DeliveryEvent(cursor);
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return output;
    }

    public Long getRouteId() {
        return routeId;
    }

    public void setRouteId(Long routeId) {
        this.routeId = routeId;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public Long getDeliveryTypeId() {
        return deliveryTypeId;
    }

    public void setDeliveryTypeId(Long deliveryTypeId) {
        this.deliveryTypeId = deliveryTypeId;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public Long getAddressId() {
        return addressId;
    }

    public void setAddressId(Long addressId) {
        this.addressId = addressId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFullText() {
        return fullText;
    }

    public void setFullText(String fullText) {
        this.fullText = fullText;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public String getSuburb() {
        return suburb;
    }

    public void setSuburb(String suburb) {
        this.suburb = suburb;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    @Override
    public Uri getUri() {
        // An unsaved stop has no URI; otherwise id 7 gives ROUTE_ADDRESS_CONTENT_URI + "/7".
        if (getId() == null)
            return null;

        return IRContract.ROUTE_ADDRESS_CONTENT_URI.buildUpon().appendPath(getId().toString()).build();
    }

    @Override
    public ContentValues getContentValues() {
        // All the other columns are put even when null, so unlike the two links below they are
        // cleared on update when unset.
        ContentValues cv = super.getContentValues();
        cv.put("routeId", routeId);
        cv.put("sequence", sequence);
        // The links below are left out when unset, so a stop pulled from the server whose
        // linked rows aren't stored here keeps the ones stored locally.
        if (deliveryTypeId != null)
            cv.put("deliveryTypeId", deliveryTypeId);
        if (addressId != null)
            cv.put("addressId", addressId);
        cv.put("remarks", remarks);
        cv.put("displayName", displayName);
        cv.put("fullText", fullText);
        cv.put("latitude", latitude);
        cv.put("longitude", longitude);
        cv.put("streetAddress", streetAddress);
        cv.put("suburb", suburb);
        cv.put("city", city);
        cv.put("province", province);
        cv.put("country", country);
        cv.put("postalCode", postalCode);
        return cv;
    }

    @Override
    public int compareTo(@NonNull RouteAddress another) {
        // A stop without a sequence sorts before numbered ones. For example, sequences [3, null,
        // 1] sort to [null, 1, 3].
        if (another.getSequence() == null)
            return 1;

        if (getSequence() == null)
            return -1;

        // Both sequences are set here, and Integer.compareTo gives ascending order, so 1 comes
        // before 3.
        return getSequence().compareTo(another.getSequence());
    }
}
