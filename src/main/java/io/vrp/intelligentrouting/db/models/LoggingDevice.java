/*
 * Maps a logging device row, with abbreviation, display name, device id, sequence, a customisation
 * link, remarks and a link to the device it replaces, between cursors and ContentValues.
 * getCustomisation and getReplaces each run one content resolver query for the linked row on every
 * call. compareTo orders devices by ascending sequence.
 */
package io.vrp.intelligentrouting.db.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import io.vrp.intelligentrouting.db.IRContract;

import java.io.Serializable;

public class LoggingDevice extends Common implements Serializable, Comparable{
    private String abbreviation = null;
    private String displayName = null;
    private String deviceId = null;
    private Integer sequence = null;
    private Long customisationId = null;
    private String remarks = null;
    /**
     * Id of the earlier LoggingDevice row that this one replaces; getReplaces loads it.
     */
    private Long replacesId = null;

    public LoggingDevice(){
        super();
    }

    /**
     * Reads the current cursor row; NULL columns stay null.
     */
    public LoggingDevice(Cursor cursor){
        super(cursor);
        if(!cursor.isNull(cursor.getColumnIndex("abbreviation")))
            this.abbreviation = cursor.getString(cursor.getColumnIndex("abbreviation"));
        if(!cursor.isNull(cursor.getColumnIndex("displayName")))
            this.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
        if(!cursor.isNull(cursor.getColumnIndex("deviceId")))
            this.deviceId = cursor.getString(cursor.getColumnIndex("deviceId"));
        if(!cursor.isNull(cursor.getColumnIndex("sequence")))
            this.sequence = cursor.getInt(cursor.getColumnIndex("sequence"));
        if(!cursor.isNull(cursor.getColumnIndex("customisationId")))
            this.customisationId = cursor.getLong(cursor.getColumnIndex("customisationId"));
        if(!cursor.isNull(cursor.getColumnIndex("remarks")))
            this.remarks = cursor.getString(cursor.getColumnIndex("remarks"));
        if(!cursor.isNull(cursor.getColumnIndex("replacesId")))
            this.replacesId = cursor.getLong(cursor.getColumnIndex("replacesId"));
    }

    /////////////////////////////////////////////////////////////////////////////
    // getters / setters
    public String getAbbreviation() { return this.abbreviation; }
    public void setAbbreviation(String abbreviation) { this.abbreviation = abbreviation; }

    public String getDisplayName() { return this.displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public String getDeviceId() { return this.deviceId; }
    public void setDeviceId(String deviceId) {this.deviceId = deviceId; }

    public Integer getSequence() { return this.sequence; }
    public void setSequence(Integer sequence) { this.sequence = sequence; }

    public Long getCustomisationId() { return this.customisationId; }
    public void setCustomisationId(Long customisationId) { this.customisationId = customisationId; }

    public String getRemarks() { return this.remarks; }
    public void setRemarks(String remarks) { this.remarks = remarks; }

    public Long getReplacesId() { return this.replacesId; }
    public void setReplacesId(Long replacesId) { this.replacesId = replacesId; }

    /////////////////////////////////////////////////////////////////////////////
    // FK's
    public Customisation getCustomisation(Context context){
        // With no customisation id the result is null and no query is made.
        if(customisationId == null)
            return null;
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(IRContract.CUSTOMISATION_CONTENT_URI.buildUpon().appendPath(customisationId.toString()).build(), null, null, null, null);
            if (cursor != null && cursor.moveToFirst())
                return new Customisation(cursor);
        } finally {
            if(cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return null;
    }

    /**
     * Loads the replaced device from the same table, one level only; to walk further back, call
     * getReplaces on the result.
     */
    public LoggingDevice getReplaces(Context context){
        if(replacesId == null)
            return null;

        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(IRContract.LOGGING_DEVICE_CONTENT_URI.buildUpon().appendPath(getReplacesId().toString()).build(), null, null, null, null);
            if(cursor != null && cursor.moveToFirst())
                return new LoggingDevice(cursor);
        } finally {
            if(cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return null;
    }

    /////////////////////////////////////////////////////////////////////////////
    // overrides
    @Override
    public Uri getUri(){
        return (getId() == null) ? null : IRContract.LOGGING_DEVICE_CONTENT_URI.buildUpon().appendPath(getId().toString()).build();
    }

    /**
     * Orders by ascending sequence, so 1 against 4 gives -1. Both sequences are unboxed, so both
     * devices need one, and passing another class throws ClassCastException.
     */
    @Override
    public int compareTo(@NonNull Object anotherObject) {
        LoggingDevice another = (LoggingDevice)anotherObject;
        return getSequence() > another.getSequence() ? 1 : getSequence() < another.getSequence() ? -1 : 0;
    }

    /////////////////////////////////////////////////////////////////////////////
    // content values
    @Override
    public ContentValues getContentValues(){
        // All seven columns are put on top of the base values, nulls included.
        ContentValues result = super.getContentValues();
        result.put("abbreviation", this.abbreviation);
        result.put("displayName", this.displayName);
        result.put("deviceId", this.deviceId);
        result.put("sequence", this.sequence);
        result.put("customisationId", this.customisationId);
        result.put("remarks", this.remarks);
        result.put("replacesId", this.replacesId);
        return result;
    }
}
