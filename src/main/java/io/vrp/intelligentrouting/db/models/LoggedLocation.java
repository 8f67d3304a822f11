/*
 * Maps a logged location fix, with coordinates, accuracy, provider, device, creating user, log
 * time and JSON metadata, between cursor rows and ContentValues. The log time is kept as text in
 * the format from Utils.getDateFormatForData and converted to or from a Date on each get and set.
 * compareTo orders fixes by that time, so a sorted list is in time order with untimed fixes first.
 * getCreatedBy loads the linked user through the content resolver.
 */
package io.vrp.intelligentrouting.db.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LoggedLocation extends Common implements Serializable, Comparable<LoggedLocation> {
    private Float accuracy = null;
    private String deviceId = null;
    private Long createdById = null;
    private Double latitude = null;
    private Double longitude = null;
    /**
     * Text in the shared data date format; it is read through getLogTime and written through
     * setLogTime.
     */
    private String logTime = null;
    private String provider = null;
    /**
     * Raw JSON text, parsed on each getMetaData call.
     */
    private String metaData = null;

    public LoggedLocation() { super(); }

    /**
     * Expects the cursor to be on a row; each NULL column leaves its field null.
     */
    public LoggedLocation(Cursor cursor) {
        super(cursor);
        if(!cursor.isNull(cursor.getColumnIndex("accuracy")))
            this.accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"));
        if(!cursor.isNull(cursor.getColumnIndex("deviceId")))
            this.deviceId = cursor.getString(cursor.getColumnIndex("deviceId"));
        if(!cursor.isNull(cursor.getColumnIndex("createdById")))
            this.createdById = cursor.getLong(cursor.getColumnIndex("createdById"));
        if(!cursor.isNull(cursor.getColumnIndex("latitude")))
            this.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        if(!cursor.isNull(cursor.getColumnIndex("longitude")))
            this.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        if(!cursor.isNull(cursor.getColumnIndex("logTime")))
            this.logTime = cursor.getString(cursor.getColumnIndex("logTime"));
        if(!cursor.isNull(cursor.getColumnIndex("provider")))
            this.provider = cursor.getString(cursor.getColumnIndex("provider"));
        if(!cursor.isNull(cursor.getColumnIndex("metaData")))
            this.metaData = cursor.getString(cursor.getColumnIndex("metaData"));
    }

    /////////////////////////////////////////////////////////////////////////////
    // getters / setters
    public Float getAccuracy() { return this.accuracy; }
    public void setAccuracy(Float accuracy) { this.accuracy = accuracy; }

    public String getDeviceId() { return this.deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }

    public Long getCreatedById() { return this.createdById; }
    public void setCreatedById(Long createdById) { this.createdById = createdById; }

    public Double getLatitude() { return this.latitude; }
    public void setLatitude(Double latitude) { this.latitude = latitude; }

    public Double getLongitude() { return this.longitude; }
    public void setLongitude(Double longitude) { this.longitude = longitude; }

    /**
     * Parses the stored text with the shared data format. Null text gives null, and so does text
     * that fails to parse, after the exception is logged.
     */
    public Date getLogTime(){
        Date result = null;
        try{
            if(logTime != null)
                result = Utils.getDateFormatForData().parse(logTime);

        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return result;
    }
    /**
     * Formats the date with the same format that getLogTime parses, so a round trip keeps the time
     * to that format's precision.
     */
    public void setLogTime(Date value){ this.logTime = Utils.getDateFormatForData().format(value); }

    public String getProvider() { return this.provider; }
    public void setProvider(String provider) { this.provider = provider; }

    /**
     * Null text gives null. Malformed text also gives null, but silently, unlike getLogTime, which
     * logs the failure.
     */
    public JSONObject getMetaData(){
        JSONObject result = null;
        try{
            result = this.metaData == null ? null : new JSONObject(this.metaData);
        }
        catch(JSONException ex){}
        return result;
    }
    public void setMetaData(JSONObject value){ this.metaData = value.toString(); }

    /////////////////////////////////////////////////////////////////////////////
    // overrides
    @Override
    public Uri getUri(){
        return (getId() == null) ? null : IRContract.LOGGED_LOCATIONS_CONTENT_URI.buildUpon().appendPath(getId().toString()).build();
    }

    /////////////////////////////////////////////////////////////////////////////
    // FK's
    public User getCreatedBy(Context context){
        // With no user id the result is null and no query runs; otherwise the first user row for
        // that id is returned and the cursor is closed in finally.
        if(createdById == null)
            return null;
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(IRContract.USER_CONTENT_URI.buildUpon().appendPath(createdById.toString()).build(), null, null, null, null);
            if (cursor != null && cursor.moveToFirst())
                return new User(cursor);
        } finally {
            if(cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return null;
    }

    /////////////////////////////////////////////////////////////////////////////
    // comparable
    @Override
    public int compareTo(@NonNull LoggedLocation loggedLocation) {
        // A missing time on the other side sorts this one after it; two missing times are equal.
        if(loggedLocation.getLogTime() == null)
            return getLogTime() == null ? 0 : 1;
        // Only this side has no time, so it sorts first.
        if(getLogTime() == null)
            return -1;
        // With both times present this is Date order, so an earlier log time gives a negative
        // result. Because getLogTime parses on each call, one comparison parses the text up to
        // four times.
        return getLogTime().compareTo(loggedLocation.getLogTime());
    }

    /////////////////////////////////////////////////////////////////////////////
    // content values
    @Override
    public ContentValues getContentValues() {
        ContentValues result = super.getContentValues();
        result.put("accuracy", this.accuracy);
        result.put("deviceId", this.deviceId);
        result.put("createdById", this.createdById);
        result.put("latitude", this.latitude);
        result.put("longitude", this.longitude);
        // A null log time is left out of the values rather than put as null; every other column
        // here is put even when null.
        if(this.logTime != null)
            result.put("logTime", this.logTime);
        result.put("provider", this.provider);
        result.put("metaData", this.metaData);
        return result;
    }
}
