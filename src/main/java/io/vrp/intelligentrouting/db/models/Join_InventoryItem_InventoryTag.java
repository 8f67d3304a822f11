/*
 * Maps one row of the link table between inventory items and inventory tags, holding one item id
 * and one tag id. InventoryItem.getInventoryItemTags queries these rows by item id and reads the
 * tag id from each one to load the tag.
 */
package io.vrp.intelligentrouting.db.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import io.vrp.intelligentrouting.db.IRContract;

public class Join_InventoryItem_InventoryTag extends Common {
    private Long inventoryItemId = null;
    private Long inventoryTagId = null;

    public Join_InventoryItem_InventoryTag(){
        super();
    }

    /**
     * Copies both ids when they are not NULL; otherwise the matching getter returns null.
     */
    public Join_InventoryItem_InventoryTag(Cursor cursor) {
        super(cursor);
        if(!cursor.isNull(cursor.getColumnIndex("inventoryItemId")))
            this.inventoryItemId = cursor.getLong(cursor.getColumnIndex("inventoryItemId"));
        if(!cursor.isNull(cursor.getColumnIndex("inventoryTagId")))
            this.inventoryTagId = cursor.getLong(cursor.getColumnIndex("inventoryTagId"));
    }

    /////////////////////////////////////////////////////////////////////////////
    // getters / setters
    public Long getInventoryItemId() {
        return inventoryItemId;
    }

    public void setInventoryItemId(Long inventoryItemId) {
        this.inventoryItemId = inventoryItemId;
    }

    public Long getInventoryTagId() {
        return inventoryTagId;
    }

    public void setInventoryTagId(Long inventoryTagId) {
        this.inventoryTagId = inventoryTagId;
    }

    /////////////////////////////////////////////////////////////////////////////
    // overrides
    @Override
    public Uri getUri(){
        // Builds the uri from this link row's own id, and gives null until the row has one.
        return (getId() == null) ? null : IRContract.JOIN_INVENTORY_ITEM_INVENTORY_TAG_CONTENT_URI.buildUpon().appendPath(getId().toString()).build();
    }

    /////////////////////////////////////////////////////////////////////////////
    // content values
    @Override
    public ContentValues getContentValues(){
        // Both ids are put even when null.
        ContentValues result = super.getContentValues();
        result.put("inventoryItemId", this.inventoryItemId);
        result.put("inventoryTagId", this.inventoryTagId);
        return result;
    }
}
