/*
 * Maps an inventory item type row, with a display name, an ordering sequence and a JSON config, to
 * and from content provider cursors and ContentValues. compareTo orders instances by sequence, and
 * types with no sequence sort first. The config is stored as raw text and parsed on each getConfig
 * call, which never returns null.
 */
package io.vrp.intelligentrouting.db.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import io.vrp.intelligentrouting.db.IRContract;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class InventoryItemType extends Common implements Serializable, Comparable{
    private String displayName = null;
    private Integer sequence = null;
    private String config = null;

    public InventoryItemType(){
        super();
    }

    /**
     * Expects the cursor to be on a row; NULL columns leave their fields null.
     */
    public InventoryItemType(Cursor cursor){
        super(cursor);
        if(!cursor.isNull(cursor.getColumnIndex("displayName")))
            this.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
        if(!cursor.isNull(cursor.getColumnIndex("sequence")))
            this.sequence = cursor.getInt(cursor.getColumnIndex("sequence"));
        if(!cursor.isNull(cursor.getColumnIndex("config")))
            this.config = cursor.getString(cursor.getColumnIndex("config"));
    }

    /**
     * Returns the first row for uri, or null when there is none, and closes the cursor on every
     * path.
     */
    public static InventoryItemType getInventoryItemType(Context context, Uri uri){
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst())
                return new InventoryItemType(cursor);
        } finally {
            if(cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return null;
    }

    /////////////////////////////////////////////////////////////////////////////
    // getters / setters
    public String getDisplayName() { return this.displayName; }
    public void setDisplayName(String value) { this.displayName = value; }

    public Integer getSequence() { return this.sequence; }
    public void setSequence(Integer value) { this.sequence = value; }

    /**
     * Parses a fresh copy on each call. Broken config text is logged and an empty object is
     * returned, so callers can read keys without a null check.
     */
    public JSONObject getConfig(){
        JSONObject result;
        try{
            // A null config also gives the empty object.
            result = this.config == null ? new JSONObject() : new JSONObject(this.config);
        }
        catch(JSONException ex){
            ex.printStackTrace();
            result = new JSONObject();
        }
        return result;
    }
    public void setConfig(JSONObject value){ this.config = value.toString(); }

    /////////////////////////////////////////////////////////////////////////////
    // overrides
    @Override
    public Uri getUri(){ return (getId() == null) ? null : IRContract.INVENTORY_ITEM_TYPE_CONTENT_URI.buildUpon().appendPath(getId().toString()).build(); }
    /**
     * Orders by ascending sequence: 2 against 5 gives -1, 5 against 2 gives 1, and null against 3
     * gives -1.
     */
    @Override
    public int compareTo(@NonNull Object another) {
        InventoryItemType other = (InventoryItemType)another;
        // A missing sequence sorts first; comparing with a different class throws
        // ClassCastException.
        if (other.getSequence() == null)
            return getSequence() == null ? 0 : 1;
        if (getSequence() == null)
            return -1;
        return getSequence() > other.getSequence() ? 1 : getSequence() < other.getSequence() ? -1 : 0;
    }

    /////////////////////////////////////////////////////////////////////////////
    // content values
    @Override
    public ContentValues getContentValues(){
        // Adds this table's three columns to the base values, writing nulls for unset fields.
        ContentValues result = super.getContentValues();
        result.put("displayName", this.displayName);
        result.put("sequence", this.sequence);
        result.put("config", this.config);
        return result;
    }
}
