/*
 * Maps one inventory item row between content provider cursors and ContentValues, and follows its
 * links to other rows. The cursor constructor copies each column only when it is not NULL, so
 * absent values stay null, and getContentValues writes the same four columns back on top of the
 * base class values. The JSON payload is kept as raw text and parsed on each read.
 * getInventoryItemType and getInventoryItemTags run fresh queries through the content resolver on
 * every call, so they need a Context and cache nothing.
 */
package io.vrp.intelligentrouting.db.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import io.vrp.intelligentrouting.db.IRContract;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class InventoryItem extends Common {
    private String displayName = null;
    /**
     * Raw JSON text; getData parses it on every call and setData serialises into it.
     */
    private String data = null;
    /**
     * Id of the InventoryItemType row this item points to; a null id makes getInventoryItemType
     * return null without a query.
     */
    private Long inventoryItemTypeId = null;
    private Long replacesId = null;

    public InventoryItem(){
        super();
    }

    /**
     * Reads the row at the cursor's current position, so the caller must already have moved onto a
     * row, as getInventoryItem does with moveToFirst. Each isNull check keeps a SQL NULL as a Java
     * null instead of the 0 or null string that getLong or getString would give.
     */
    public InventoryItem(Cursor cursor){
        super(cursor);
        if(!cursor.isNull(cursor.getColumnIndex("displayName")))
            this.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
        if(!cursor.isNull(cursor.getColumnIndex("data")))
            this.data = cursor.getString(cursor.getColumnIndex("data"));
        if(!cursor.isNull(cursor.getColumnIndex("inventoryItemTypeId")))
            this.inventoryItemTypeId = cursor.getLong(cursor.getColumnIndex("inventoryItemTypeId"));
        if(!cursor.isNull(cursor.getColumnIndex("replacesId")))
            this.replacesId = cursor.getLong(cursor.getColumnIndex("replacesId"));
    }

    /**
     * Returns the first row matched by uri, or null when the query gives no cursor or no rows. The
     * finally block closes the cursor even on the early return.
     */
    public static InventoryItem getInventoryItem(Context context, Uri uri){
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst())
                return new InventoryItem(cursor);
        } finally {
            if(cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return null;
    }

    /////////////////////////////////////////////////////////////////////////////
    // getters / setters
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Long getInventoryItemTypeId() {
        return inventoryItemTypeId;
    }

    public void setInventoryItemTypeId(Long inventoryItemTypeId) {
        this.inventoryItemTypeId = inventoryItemTypeId;
    }

    public Long getReplacesId() {
        return replacesId;
    }

    public void setReplacesId(Long replacesId) {
        this.replacesId = replacesId;
    }

    /**
     * Parses the stored text afresh on each call, so edits to the returned object are kept only
     * after they are passed to setData. Malformed text is logged and gives null, the same result
     * as having no data.
     */
    public JSONObject getData(){
        JSONObject result = null;
        try{
            if(data != null)
                result = new JSONObject(data);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return result;
    }

    public void setData(JSONObject value){
        this.data = value.toString();
    }

    /////////////////////////////////////////////////////////////////////////////
    // overrides
    @Override
    public Uri getUri(){
        // Appends the id to the item content uri, so id 42 gives that uri followed by /42; an item
        // with no id gives null.
        return (getId() == null) ? null : IRContract.INVENTORY_ITEM_CONTENT_URI.buildUpon().appendPath(getId().toString()).build();
    }

    /////////////////////////////////////////////////////////////////////////////
    // FK's
    public InventoryItemType getInventoryItemType(Context context){
        // Without a type id there is nothing to look up, so null is returned and no query is made.
        if(inventoryItemTypeId == null)
            return null;
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(IRContract.INVENTORY_ITEM_TYPE_CONTENT_URI.buildUpon().appendPath(inventoryItemTypeId.toString()).build(), null, null, null, null);
            if (cursor != null && cursor.moveToFirst())
                return new InventoryItemType(cursor);
        } finally {
            if(cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return null;
    }

    public List<InventoryTag> getInventoryItemTags(Context context){
        // An item with no id can have no join rows, so null is returned rather than an empty list.
        if(getId() == null)
            return null;
        List<InventoryTag> result = null;
        Cursor cursor = null;
        try
        {
            // Selects this item's join rows by id; for id 42 the clause is inventoryItemId='42'.
            String where = "inventoryItemId" + "='" + getId() + "'";
            cursor = context.getContentResolver().query(IRContract.JOIN_INVENTORY_ITEM_INVENTORY_TAG_CONTENT_URI, null, where, null, null);
            // The list is created after the query, so a query that returns no cursor still yields
            // an empty list rather than null.
            result = new ArrayList<>();
            while(cursor != null && cursor.moveToNext()){
                // Each row of the join table names one tag, which is read from the tag table.
                Join_InventoryItem_InventoryTag join = new Join_InventoryItem_InventoryTag(cursor);
                // Runs one query per join row. A tag id with no matching tag row is skipped, so
                // the list can be shorter than the number of join rows.
                Cursor tagCursor = context.getContentResolver().query(IRContract.INVENTORY_TAG_CONTENT_URI.buildUpon().appendPath(join.getInventoryTagId().toString()).build(), null, null, null, null);
                if (tagCursor != null && tagCursor.moveToFirst())
                    result.add(new InventoryTag(tagCursor));
                // Each tag cursor is closed before the next join row is read.
                if (tagCursor != null)
                    tagCursor.close();
            }
        } finally {
            if(cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return result;
    }

    /////////////////////////////////////////////////////////////////////////////
    // content values
    @Override
    public ContentValues getContentValues(){
        // Starts from the base class values and adds this table's columns. Null fields are put as
        // explicit nulls, so saving writes NULL to those columns.
        ContentValues result = super.getContentValues();
        result.put("displayName", this.displayName);
        result.put("data", this.data);
        result.put("inventoryItemTypeId", this.inventoryItemTypeId);
        result.put("replacesId", this.replacesId);
        return result;
    }
}
