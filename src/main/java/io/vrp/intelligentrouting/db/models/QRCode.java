/*
 * Holds a QR code record: coordinates, links to an address and a delivery event, remarks and a
 * trace code. Rows come in through the Cursor constructor and go out through getContentValues, on
 * top of what the superclass reads and writes. getUri gives the row's content URI once an id
 * exists. getAddress and getDeliveryEvent resolve the two foreign keys by querying the content
 * resolver, so they need a Context and return null when the key is unset or no row matches.
 */
package io.vrp.intelligentrouting.db.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import io.vrp.intelligentrouting.db.IRContract;

import java.io.Serializable;

public class QRCode extends Common implements Serializable {
    private Double latitude = null;
    private Double longitude = null;
    private Long addressId = null;
    private Boolean active = null;
    private Long deliveryEventId = null;
    private String remarks = null;
    private String traceCode = null;

    public QRCode()
    {
    }

    /**
     * Reads the superclass columns first, then each QR column it knows. A NULL column leaves the
     * field null rather than taking the 0 or 0.0 that getDouble or getLong would return for it.
     */
    public QRCode(Cursor c) {
        super(c);

        if (!c.isNull(c.getColumnIndex("latitude")))
            latitude = c.getDouble(c.getColumnIndex("latitude"));

        if (!c.isNull(c.getColumnIndex("longitude")))
            longitude = c.getDouble(c.getColumnIndex("longitude"));

        if (!c.isNull(c.getColumnIndex("addressId")))
            addressId = c.getLong(c.getColumnIndex("addressId"));


        if (!c.isNull(c.getColumnIndex("deliveryEventId")))
            deliveryEventId = c.getLong(c.getColumnIndex("deliveryEventId"));

        if (!c.isNull(c.getColumnIndex("remarks")))
            remarks = c.getString(c.getColumnIndex("remarks"));

        if (!c.isNull(c.getColumnIndex("traceCode")))
            traceCode = c.getString(c.getColumnIndex("traceCode"));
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

    public Long getAddressId() {
        return addressId;
    }

    public void setAddressId(Long addressId) {
        this.addressId = addressId;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Long getDeliveryEventId() {
        return deliveryEventId;
    }

    public void setDeliveryEventId(Long deliveryEventId) {
        this.deliveryEventId = deliveryEventId;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getTraceCode() {
        return traceCode;
    }

    public void setTraceCode(String traceCode) {
        this.traceCode = traceCode;
    }

    /**
     * Queries ADDRESS_CONTENT_URI with the id appended as a path segment (addressId 42 gives
     * .../42) and builds an Address from the first row. The finally block closes the cursor on
     * every path, including the return from inside the try.
     */
    public Address getAddress(Context context)
    {
        if (addressId == null)
            return null;

        Cursor c = null;

        try {
            c = context.getContentResolver().query(IRContract.ADDRESS_CONTENT_URI.buildUpon().appendPath(addressId.toString()).build(), null, null, null, null);

            if  (c != null) {
                // The body returns on its first pass, so this acts as an if. When moveToFirst is
                // false the result is empty and control falls through to return null.
                while (c.moveToFirst()) {
                    return new Address(c);
                }
            }
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }

        return null;
    }

    /**
     * Follows the same lookup pattern as getAddress, using DELIVERY_EVENT_CONTENT_URI and
     * deliveryEventId.
     */
    public DeliveryEvent getDeliveryEvent(Context context)
    {
        if (deliveryEventId == null)
            return null;

        Cursor c = null;

        try {
            c = context.getContentResolver().query(IRContract.DELIVERY_EVENT_CONTENT_URI.buildUpon().appendPath(deliveryEventId.toString()).build(), null, null, null, null);

            if  (c != null) {
                while (c.moveToFirst()) {
                    return new DeliveryEvent(c);
                }
            }
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }

        return null;
    }

    /**
     * Each QR field is put even when null, so a null field is written as NULL rather than left out
     * of an insert or update.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues cv = super.getContentValues();
        cv.put("latitude", latitude);
        cv.put("longitude", longitude);
        cv.put("addressId", addressId);
        cv.put("deliveryEventId", deliveryEventId);
        cv.put("remarks", remarks);
        cv.put("traceCode", traceCode);
        return cv;
    }

    /**
     * Returns null for an object that has no id yet, so callers must save it before they can
     * address it by URI.
     */
    @Override
    public Uri getUri() {
        if (getId() == null)
            return null;

        return IRContract.QR_CODE_CONTENT_URI.buildUpon().appendPath(getId().toString()).build();
    }
}
