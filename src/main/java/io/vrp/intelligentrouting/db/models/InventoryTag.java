/*
 * Maps an inventory tag row, which holds only a display name beyond the base columns, between
 * cursors, its content uri and ContentValues. InventoryItem.getInventoryItemTags builds these
 * objects from the tag rows that the join table names.
 */
package io.vrp.intelligentrouting.db.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import io.vrp.intelligentrouting.db.IRContract;

public class InventoryTag extends Common {
    private String displayName = null;

    public InventoryTag(){
        super();
    }

    /**
     * Reads displayName from the current cursor row and leaves it null for a NULL column.
     */
    public InventoryTag(Cursor cursor){
        super(cursor);
        if(!cursor.isNull(cursor.getColumnIndex("displayName")))
            this.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
    }

    /////////////////////////////////////////////////////////////////////////////
    // getters / setters
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /////////////////////////////////////////////////////////////////////////////
    // overrides
    @Override
    public Uri getUri(){
        // Appends the id to the tag content uri; an unsaved tag with no id gives null.
        return (getId() == null) ? null : IRContract.INVENTORY_TAG_CONTENT_URI.buildUpon().appendPath(getId().toString()).build();
    }

    /////////////////////////////////////////////////////////////////////////////
    // content values
    @Override
    public ContentValues getContentValues(){
        ContentValues result = super.getContentValues();
        result.put("displayName", this.displayName);
        return result;
    }
}
