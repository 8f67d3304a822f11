/*
 * Holds one delivery event row and resolves the rows it refers to. The Cursor constructor lets the
 * superclass fill its columns and then reads this table's own, and getContentValues writes the
 * same columns back. The JSON fields deliveryData and signature are kept as strings and parsed on
 * each read. Each getter that takes a Context runs a content resolver query by one stored foreign
 * id, or, for files, through the cross-reference table, and closes its cursor before returning; a
 * null id or an empty result gives null.
 */
package io.vrp.intelligentrouting.db.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import io.vrp.intelligentrouting.db.IRContract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/*
 DeliveryEvent table.
 */
public class DeliveryEvent extends LoggedLocation implements Serializable {

    private String customerCode = null;

    public String getCustomerCode() {
        return customerCode;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    private Long deliveryTypeId = null;

    public Long getDeliveryTypeId() {
        return deliveryTypeId;
    }

    public void setDeliveryTypeId(Long deliveryTypeId) {
        this.deliveryTypeId = deliveryTypeId;
    }

    /**
     * Kept as JSON text for a text column; getDeliveryData parses a fresh JSONObject on every
     * call, so changes to the returned object are not kept until setDeliveryData is called again.
     */
    private String deliveryData = null;

    public JSONObject getDeliveryData() {
        JSONObject result = null;
        try {
            if (this.deliveryData != null) {
                // A parse failure is printed and swallowed, so null means either no data or
                // unparseable data.
                result = new JSONObject(this.deliveryData);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public void setDeliveryData(JSONObject data) {
        // data must not be null; unlike setSignature, a null argument throws NullPointerException
        // here.
        this.deliveryData = data.toString();
    }

    private Long addressId = null;

    public Long getAddressId() {
        return addressId;
    }

    public void setAddressId(Long addressId) {
        this.addressId = addressId;
    }

    /**
     * Starts false rather than null and is written as 1 or 0; a row read with hasFiles 1 becomes
     * true, any other stored number false.
     */
    private Boolean hasFiles = false;

    public Boolean getHasFiles() {
        return hasFiles;
    }

    public void setHasFiles(Boolean hasFiles) {
        this.hasFiles = hasFiles;
    }

    private Long routeAddressId = null;

    public Long getRouteAddressId() {
        return routeAddressId;
    }

    public void setRouteAddressId(Long routeAddressId) {
        this.routeAddressId = routeAddressId;
    }

    /**
     * Local id of another delivery event that this one replaces; getReplaces follows it.
     */
    private Long replacesId = null;

    public Long getReplacesId() {
        return replacesId;
    }

    public void setReplacesId(Long replacesId) {
        this.replacesId = replacesId;
    }

    /**
     * Same text storage as deliveryData, but setSignature accepts null and clears the field.
     */
    private String signature = null;

    public JSONObject getSignature() {
        JSONObject result = null;
        try {
            if (this.signature != null) {
                result = new JSONObject(this.signature);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public void setSignature(JSONObject signature) {
        if (signature == null) {
            this.signature = null;
        } else {
            this.signature = signature.toString();
        }
    }

    public DeliveryEvent() {
        super();
    }

    public DeliveryEvent(Cursor cursor) {
        super(cursor);
        // Each column is copied only when not NULL, so NULL columns keep the field defaults,
        // including false for hasFiles.
        if (!cursor.isNull(cursor.getColumnIndex("customerCode")))
            this.customerCode = cursor.getString(cursor.getColumnIndex("customerCode"));
        if (!cursor.isNull(cursor.getColumnIndex("deliveryTypeId")))
            this.deliveryTypeId = cursor.getLong(cursor.getColumnIndex("deliveryTypeId"));
        if (!cursor.isNull(cursor.getColumnIndex("deliveryData")))
            this.deliveryData = cursor.getString(cursor.getColumnIndex("deliveryData"));
        if (!cursor.isNull(cursor.getColumnIndex("addressId")))
            this.addressId = cursor.getLong(cursor.getColumnIndex("addressId"));
        if (!cursor.isNull(cursor.getColumnIndex("routeAddressId")))
            this.routeAddressId = cursor.getLong(cursor.getColumnIndex("routeAddressId"));
        if (!cursor.isNull(cursor.getColumnIndex("hasFiles")))
            this.hasFiles = (cursor.getInt(cursor.getColumnIndex("hasFiles")) == 1);
        if (!cursor.isNull(cursor.getColumnIndex("replacesId")))
            this.replacesId = cursor.getLong(cursor.getColumnIndex("replacesId"));
        if (!cursor.isNull(cursor.getColumnIndex("signature")))
            this.signature = cursor.getString(cursor.getColumnIndex("signature"));
    }

    /**
     * Reads only the first row at the given Uri and parses it as a delivery event; returns null
     * when the query gives no cursor or no rows.
     */
    public static DeliveryEvent getDeliveryEvent(Context context, Uri uri) {
        DeliveryEvent output = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                output = new DeliveryEvent(cursor);
            }
        } finally {
            // Closing in finally releases the cursor even when the constructor throws on a bad
            // value.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return output;
    }

    public DeliveryEvent getReplaces(Context context) {
        DeliveryEvent output = null;
        Cursor cursor = null;
        try {
            // With no replaced id no query runs and null is returned; with replacesId 12 it
            // queries DELIVERY_EVENT_CONTENT_URI with "12" appended and builds the event from the
            // first row.
            if (this.getReplacesId() != null) {
                cursor = context.getContentResolver().query(IRContract.DELIVERY_EVENT_CONTENT_URI.buildUpon().appendPath(this.getReplacesId().toString()).build(), null, null, null, null);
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

    public Address getAddress(Context context) {
        Address output = null;
        Cursor cursor = null;
        try {
            // Same lookup pattern as getReplaces, against the address table.
            if (this.getAddressId() != null) {
                cursor = context.getContentResolver().query(IRContract.ADDRESS_CONTENT_URI.buildUpon().appendPath(this.getAddressId().toString()).build(), null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    output = new Address(cursor);
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return output;
    }

    public DeliveryType getDeliveryType(Context context) {
        DeliveryType output = null;
        Cursor cursor = null;
        try {
            if (this.getDeliveryTypeId() != null) {
                cursor = context.getContentResolver().query(IRContract.DELIVERY_TYPE_CONTENT_URI.buildUpon().appendPath(this.getDeliveryTypeId().toString()).build(), null, null, null, null);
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

    public RouteAddress getRouteAddress(Context context) {
        RouteAddress output = null;
        Cursor cursor = null;
        try {
            if (this.getRouteAddressId() != null) {
                cursor = context.getContentResolver().query(IRContract.ROUTE_ADDRESS_CONTENT_URI.buildUpon().appendPath(this.getRouteAddressId().toString()).build(), null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    output = new RouteAddress(cursor);
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return output;
    }

    public List<File> getFiles(Context context) {
        // Null, not an empty list, is returned when this event has no local id, so callers must
        // handle both.
        List<File> result = null;
        Cursor cursor = null;
        try {
            if (this.getId() != null) {
                // Each cross-reference row for this event costs one more query in getFile, so n
                // linked files mean n+1 queries.
                String selection = "deliveryEventId='" + this.getId() + "'";
                cursor = context.getContentResolver().query(IRContract.DELIVERY_EVENT_FILE_XREFS_CONTENT_URI, null, selection, null, null);

                result = new ArrayList<>();
                while (cursor != null && cursor.moveToNext()) {
                    DeliveryEvent_File_Xref deliveryEvent_file_xref = new DeliveryEvent_File_Xref(cursor);
                    File file = deliveryEvent_file_xref.getFile(context);
                    // getFile returns null when the link has no fileId or the file row is missing,
                    // so the list can hold null entries.
                    result.add(file);
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    @Override
    public Uri getUri() {
        Uri output = null;
        // Null until the local id is set.
        if (getId() != null) {
            output = IRContract.DELIVERY_EVENT_CONTENT_URI.buildUpon().appendPath(this.getId().toString()).build();
        }
        return output;
    }

    @Override
    public ContentValues getContentValues() {
        // Base columns come from the superclass chain first; columns put below overwrite any with
        // the same name.
        ContentValues output = super.getContentValues();
        output.put("customerCode", this.customerCode);

        output.put("deliveryTypeId", this.deliveryTypeId);
        output.put("deliveryData", this.deliveryData);
        output.put("addressId", this.addressId);
        output.put("routeAddressId", this.routeAddressId);
        output.put("signature", this.signature);

        // Written as the integer 1 or 0, matching how the Cursor constructor reads it back.
        if (this.hasFiles) {
            output.put("hasFiles", 1);
        } else {
            output.put("hasFiles", 0);
        }

        output.put("replacesId", this.replacesId);

        return output;
    }
}
