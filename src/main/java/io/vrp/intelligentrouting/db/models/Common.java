package io.vrp.intelligentrouting.db.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import io.vrp.intelligentrouting.common.Utils;

import java.io.Serializable;
import java.util.Date;

/*
 Common class for all objects in sql table.
 Every object need to have this properties.
 */
public abstract class Common implements Serializable, Cloneable {

    /*
     Clone object and create new instance.
    */
    public Object clone() throws CloneNotSupportedException {
        // The copy is shallow: both objects share the same field values.
        return super.clone();
    }

    /*id from local database*/
    private Long id = null;

    /*id of the object on the server*/
    private String remoteId = null;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    /*synchronization state of the object*/
    private SyncState syncState = SyncState.active;

    public SyncState getSyncState() {
        return syncState;
    }

    public void setSyncState(SyncState syncState) {
        this.syncState = syncState;
    }

    public enum SyncState {
        active,
        deleted,
        localUpdated;
    }

    /*last update date, stored in the data date format*/
    private String updatedAt = null;

    public Date getUpdatedAt() {
        Date result = null;
        try {
            if (updatedAt != null) {
                // A parse failure is printed and swallowed, so a malformed stored date reads as
                // null, the same as an unset one.
                result = Utils.getDateFormatForData().parse(updatedAt);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public void setUpdatedAt(Date date) {
        // Stored as text in the data date format, so the value round-trips through getUpdatedAt
        // only at that format's precision.
        updatedAt = Utils.getDateFormatForData().format(date);
    }

    /*if true, this item should be delete*/
    private Boolean toDelete = null;

    public Boolean getToDelete() {
        // An unset flag reads as false.
        return toDelete == null ? false : toDelete;
    }

    public void setToDelete(Boolean toDelete) {
        this.toDelete = toDelete;
    }

    /*get Uri implementation in child class*/
    public abstract Uri getUri();

    Common() {
    }

    /*constructor and set base values*/
    Common(Cursor cursor) {
        // Each column is read only when it is non-null, so a null column keeps the field default
        // (null, or active for syncState).
        if (!cursor.isNull(cursor.getColumnIndex("_id"))) {
            this.id = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        if (!cursor.isNull(cursor.getColumnIndex("remoteId"))) {
            this.remoteId = cursor.getString(cursor.getColumnIndex("remoteId"));
        }
        if (!cursor.isNull(cursor.getColumnIndex("updatedAt"))) {
            this.updatedAt = cursor.getString(cursor.getColumnIndex("updatedAt"));
        }
        if (!cursor.isNull(cursor.getColumnIndex("syncState"))) {
            // The stored text must match an enum constant name exactly, or valueOf throws and the
            // row cannot be loaded.
            this.syncState = SyncState.valueOf(cursor.getString(cursor.getColumnIndex("syncState")));
        }
        if (!cursor.isNull(cursor.getColumnIndex("toDelete"))) {
            // Any stored value other than 1 reads as false.
            this.toDelete = (cursor.getInt(cursor.getColumnIndex("toDelete")) == 1);
        }
    }

    /*
     Override standard equals function.
     To compare items.
    */
    public boolean equals(Object o) {
        boolean isEquals = true;
        if (this != o) {
            if (o == null || getClass() != o.getClass()) {
                isEquals = false;
            } else {
                Common item = (Common) o;
                // Identity is the remote id compared ignoring case. Objects with no remote id, or
                // an empty one, are equal only to themselves, so unsynced rows never match each
                // other.
                if (this.remoteId == null || this.remoteId.equalsIgnoreCase("") || !this.remoteId.equalsIgnoreCase(item.getRemoteId())) {
                    isEquals = false;
                }
            }
        }
        return isEquals;
    }

    /*
     Equal items, by remote id ignoring case, hash alike; items with no remote id only equal
     themselves.
    */
    @Override
    public int hashCode() {
        return (this.remoteId == null || this.remoteId.equalsIgnoreCase("")) ? System.identityHashCode(this) : this.remoteId.toLowerCase().hashCode();
    }

    /*
    Create ContentValues from current object values, to be stored into database.
     */
    public ContentValues getContentValues() {
        ContentValues output = new ContentValues();
        // A null id is still written, so the row's _id column is always set explicitly.
        output.put("_id", id);
        output.put("remoteId", remoteId);
        output.put("syncState", syncState.toString());
        // updatedAt is left out when unset, so an update keeps whatever date the row already
        // holds.
        if (updatedAt != null) {
            output.put("updatedAt", updatedAt);
        }
        // A null flag is stored as 0, matching getToDelete reading null as false.
        if (toDelete != null && toDelete) {
            output.put("toDelete", 1);
        } else {
            output.put("toDelete", 0);
        }
        return output;
    }
}
