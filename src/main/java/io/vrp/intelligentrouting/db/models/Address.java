/*
 * Maps one address row between a Cursor, the object's fields and ContentValues, on top of the
 * shared columns that the base class Common handles through super(c) and super.getContentValues().
 * Reads go through the ContentResolver by URI, and every nullable column is checked with isNull so
 * absent values stay null. createCopy chains getAddress, a reset of the identity and sync fields,
 * and an insert. The package-private static helpers getString, abbreviation and distance are
 * reused by RouteAddress.
 */
package io.vrp.intelligentrouting.db.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import io.vrp.intelligentrouting.db.IRContract;

import java.io.Serializable;
import java.util.Date;

/*
 Address table. The field names are also the JSON keys of the address service.
 */
public class Address extends Common implements Serializable {

    /**
     * Every field starts null, so a field that was never set, or that was read from a NULL column,
     * is written back as NULL by getContentValues.
     */
    private String displayName = null;
    private String fullText = null;
    private String itemCode = null;
    private String contactName = null;
    private String phone = null;
    private String remarks = null;
    /**
     * Latitude and longitude are boxed Doubles so that an unknown position can stay null, and
     * distance() returns null in that case.
     */
    private Double latitude = null;
    private Double longitude = null;
    private String building = null;
    private String streetAddress = null;
    private String suburb = null;
    private String city = null;
    private String province = null;
    private String country = null;
    private String createdBy = null;
    private String postalCode = null;

    public Address() {
    }

    /**
     * Expects a cursor positioned on a row that has every column read below; super(c) reads the
     * shared columns first.
     */
    public Address(Cursor c) {
        super(c);
        displayName = getString(c, "displayName");
        fullText = getString(c, "fullText");
        itemCode = getString(c, "itemCode");
        contactName = getString(c, "contactName");
        phone = getString(c, "phone");
        remarks = getString(c, "remarks");
        // Numbers are read only when the column is not NULL, because getDouble cannot return null
        // and would otherwise give a number such as 0.0, which is a real coordinate.
        if (!c.isNull(c.getColumnIndex("latitude")))
            latitude = c.getDouble(c.getColumnIndex("latitude"));
        if (!c.isNull(c.getColumnIndex("longitude")))
            longitude = c.getDouble(c.getColumnIndex("longitude"));
        building = getString(c, "building");
        streetAddress = getString(c, "streetAddress");
        suburb = getString(c, "suburb");
        city = getString(c, "city");
        province = getString(c, "province");
        country = getString(c, "country");
        createdBy = getString(c, "createdBy");
        postalCode = getString(c, "postalCode");
    }

    /**
     * Returns null, never a converted value, for a NULL column; RouteAddress reads its text
     * columns through this method too.
     */
    static String getString(Cursor c, String column) {
        return c.isNull(c.getColumnIndex(column)) ? null : c.getString(c.getColumnIndex(column));
    }

    /**
     * Returns the first row at the given uri, or null when the query returns nothing.
     */
    public static Address getAddress(Context context, Uri addressUri) {
        // c is declared outside the try so that finally can close it on every path, including the
        // early return of the new Address.
        Cursor c = null;
        try {
            c = context.getContentResolver().query(addressUri, null, null, null, null);
            // moveToFirst is false for an empty result, so a missing row gives null; if the uri
            // matches several rows, only the first is read.
            if (c != null && c.moveToFirst()) {
                return new Address(c);
            }
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
        return null;
    }

    /**
     * Inserts a new local copy of the stored address and returns its uri, or null when the source
     * is missing or the insert fails.
     */
    public static Uri createCopy(Context context, Uri sourceAddress) {
        Address a = getAddress(context, sourceAddress);
        if (a == null)
            return null;

        // Clearing id and remoteId makes the insert create a distinct row rather than match the
        // source. localUpdated and the current time mark the copy as a local change.
        a.setId(null);
        a.setRemoteId(null);
        a.setSyncState(SyncState.localUpdated);
        a.setUpdatedAt(new Date());
        return context.getContentResolver().insert(IRContract.ADDRESS_CONTENT_URI, a.getContentValues());
    }

    /**
     * A short one-line address: building, street, suburb and city, the empty ones left out.
     */
    public String getAbbreviation() {
        return abbreviation(building, streetAddress, suburb, city);
    }

    /**
     * Trims each part, skips null and blank parts, and puts ", " only between kept parts. For
     * example, ("Block A", " 12 High St ", "", null) gives "Block A, 12 High St", and all-empty
     * input gives "".
     */
    static String abbreviation(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part != null && !part.trim().isEmpty()) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(part.trim());
            }
        }
        return sb.toString();
    }

    /**
     * Meters from the given location to this address, or null when either is unknown.
     */
    public Float getDistanceFromInMeters(Location location) {
        return distance(location, latitude, longitude);
    }

    /**
     * Location.distanceBetween writes the distance in meters into results[0]. A one-element array
     * is enough because the bearings it can also return are not asked for.
     */
    static Float distance(Location location, Double latitude, Double longitude) {
        if (location == null || latitude == null || longitude == null)
            return null;
        float[] results = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, results);
        return results[0];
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

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    // A phone left empty or cleared is stored as "" (so it clears on the service too) and counts
    // as no phone.
    public String getPhone() {
        return phone == null || phone.isEmpty() ? null : phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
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

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        this.building = building;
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

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    @Override
    public Uri getUri() {
        // An unsaved address with no id has no URI; otherwise id 42 gives ADDRESS_CONTENT_URI +
        // "/42".
        if (getId() == null)
            return null;

        return IRContract.ADDRESS_CONTENT_URI.buildUpon().appendPath(getId().toString()).build();
    }

    @Override
    public ContentValues getContentValues() {
        // Starts from the base class's values so the shared columns are included. Every column
        // here is put even when null, so an update made with these values clears the fields that
        // are unset.
        ContentValues cv = super.getContentValues();
        cv.put("displayName", displayName);
        cv.put("fullText", fullText);
        cv.put("itemCode", itemCode);
        cv.put("contactName", contactName);
        cv.put("phone", phone);
        cv.put("remarks", remarks);
        cv.put("latitude", latitude);
        cv.put("longitude", longitude);
        cv.put("building", building);
        cv.put("streetAddress", streetAddress);
        cv.put("suburb", suburb);
        cv.put("city", city);
        cv.put("province", province);
        cv.put("country", country);
        cv.put("createdBy", createdBy);
        cv.put("postalCode", postalCode);
        return cv;
    }
}
