/*
 * Maps a log message row, with its text, tag, creating user, device id, JSON metadata and log
 * time, between cursors and ContentValues. Metadata and log time are stored as text and converted
 * on each get; getMetaData never returns null, while getLogTime can. getContentValues leaves out
 * metadata and log time while they are null, so those two columns are written only once they are
 * set.
 */
package io.vrp.intelligentrouting.db.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Message extends Common implements Serializable {
    private String message = null;
    private String tag = null;
    private Long createdById = null;
    private String deviceId = null;
    private String metaData = null;
    private String logTime = null;

    public Message() { super(); }

    /**
     * Expects the cursor to be on a row; NULL columns stay null.
     */
    public Message(Cursor cursor) {
        super(cursor);
        if (!cursor.isNull(cursor.getColumnIndex("message")))
            this.message = cursor.getString(cursor.getColumnIndex("message"));
        if (!cursor.isNull(cursor.getColumnIndex("tag")))
            this.tag = cursor.getString(cursor.getColumnIndex("tag"));
        if(!cursor.isNull(cursor.getColumnIndex("createdById")))
            this.createdById = cursor.getLong(cursor.getColumnIndex("createdById"));
        if(!cursor.isNull(cursor.getColumnIndex("deviceId")))
            this.deviceId = cursor.getString(cursor.getColumnIndex("deviceId"));
        if(!cursor.isNull(cursor.getColumnIndex("metaData")))
            this.metaData = cursor.getString(cursor.getColumnIndex("metaData"));
        if(!cursor.isNull(cursor.getColumnIndex("logTime")))
            this.logTime = cursor.getString(cursor.getColumnIndex("logTime"));
    }

    /////////////////////////////////////////////////////////////////////////////
    // getters / setters
    public String getMessage() { return this.message; }
    public void setMessage(String message) { this.message = message; }

    public String getTag() { return this.tag; }
    public void setTag(String tag) { this.tag = tag; }

    public Long getCreatedById() { return this.createdById; }
    public void setCreatedById(Long createdById) { this.createdById = createdById; }

    public String getDeviceId() { return this.deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }

    /**
     * Starts from an empty object, so null text or malformed text still gives a usable object;
     * malformed text is also logged. Edits are kept only after they are passed to setMetaData.
     */
    public JSONObject getMetaData(){
        JSONObject result = new JSONObject();
        try{
            if(this.metaData != null) result = new JSONObject(this.metaData);
        }
        catch(JSONException ex){
            ex.printStackTrace();
        }
        return result;
    }
    /**
     * Null clears the stored text, and getContentValues then leaves the column out.
     */
    public void setMetaData(JSONObject metaData){
        if(metaData == null) this.metaData = null;
        else this.metaData = metaData.toString();
    }

    /**
     * Null or unparseable text gives null; parse failures are logged.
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
     * Stores the date as text in the shared data format that getLogTime reads.
     */
    public void setLogTime(Date value){ this.logTime = Utils.getDateFormatForData().format(value); }

    /////////////////////////////////////////////////////////////////////////////
    // overrides
    @Override
    public Uri getUri(){
        return (getId() == null) ? null : IRContract.MESSAGE_CONTENT_URI.buildUpon().appendPath(getId().toString()).build();
    }

    /////////////////////////////////////////////////////////////////////////////
    // FK's
    public User getCreatedBy(Context context){
        // Returns the creating user, or null when no id is set or no user row matches.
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
    // content values
    @Override
    public ContentValues getContentValues(){
        ContentValues result = super.getContentValues();
        result.put("message", this.message);
        result.put("tag", this.tag);
        result.put("createdById", this.createdById);
        result.put("deviceId", this.deviceId);
        // Null metadata and null log time are left out rather than written as null, unlike the
        // other columns.
        if(this.metaData != null)
            result.put("metaData", this.metaData);
        if(this.logTime != null)
            result.put("logTime", this.logTime);
        return result;
    }
}
