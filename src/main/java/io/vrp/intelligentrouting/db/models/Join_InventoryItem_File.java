/*
 * Maps one row of the link table between inventory items and files. Each row holds one item id and
 * one file id, so an item with several files has several rows. The class converts between a cursor
 * row, its content uri and ContentValues, and runs no queries for the linked rows.
 */
package io.vrp.intelligentrouting.db.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import io.vrp.intelligentrouting.db.IRContract;

public class Join_InventoryItem_File extends Common {
    private Long inventoryItemId = null;
    private Long fileId = null;


    public Join_InventoryItem_File(){
        super();
    }

    /**
     * Copies both ids from the current cursor row and leaves NULL columns as null.
     */
    public Join_InventoryItem_File(Cursor cursor){
        super(cursor);
        if(!cursor.isNull(cursor.getColumnIndex("inventoryItemId")))
            this.inventoryItemId = cursor.getLong(cursor.getColumnIndex("inventoryItemId"));
        if(!cursor.isNull(cursor.getColumnIndex("fileId")))
            this.fileId = cursor.getLong(cursor.getColumnIndex("fileId"));
    }

    /////////////////////////////////////////////////////////////////////////////
    // getters / setters
    public Long getInventoryItemId() {
        return inventoryItemId;
    }

    public void setInventoryItemId(Long inventoryItemId) {
        this.inventoryItemId = inventoryItemId;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    /////////////////////////////////////////////////////////////////////////////
    // overrides
    @Override
    public Uri getUri(){
        // The uri names the link row by its own id, not by the item id or the file id.
        return (getId() == null) ? null : IRContract.JOIN_INVENTORY_ITEM_FILE_CONTENT_URI.buildUpon().appendPath(getId().toString()).build();
    }

    /////////////////////////////////////////////////////////////////////////////
    // content values
    @Override
    public ContentValues getContentValues(){
        // Both ids are written even when null.
        ContentValues result = super.getContentValues();
        result.put("inventoryItemId", this.inventoryItemId);
        result.put("fileId", this.fileId);
        return result;
    }
}
