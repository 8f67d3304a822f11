/*
 * Links one delivery event to one file through their local ids, one row per pair, so an event can
 * have many files. DeliveryEvent.getFiles queries these rows by deliveryEventId and calls getFile
 * on each, and getDeliveryEvent walks the link the other way. As in the other models, the Cursor
 * constructor and getContentValues read and write the same columns on top of Common's.
 */
package io.vrp.intelligentrouting.db.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import io.vrp.intelligentrouting.db.IRContract;

import java.io.Serializable;

/*
 DeliveryEvent_File_Xref table.
 */
public class DeliveryEvent_File_Xref extends Common implements Serializable {

    /**
     * Local id of the linked File row; it has no initializer, so it starts null, as does
     * deliveryEventId.
     */
    private Long fileId;

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    private Long deliveryEventId;

    public Long getDeliveryEventId() {
        return deliveryEventId;
    }

    public void setDeliveryEventId(Long deliveryEventId) {
        this.deliveryEventId = deliveryEventId;
    }

    public DeliveryEvent_File_Xref() {
        super();
    }

    public DeliveryEvent_File_Xref(Cursor cursor) {
        super(cursor);
        if (!cursor.isNull(cursor.getColumnIndex("deliveryEventId")))
            this.deliveryEventId = cursor.getLong(cursor.getColumnIndex("deliveryEventId"));
        if (!cursor.isNull(cursor.getColumnIndex("fileId")))
            this.fileId = cursor.getLong(cursor.getColumnIndex("fileId"));
    }

    @Override
    public Uri getUri() {
        Uri output = null;
        if (getId() != null) {
            output = IRContract.DELIVERY_EVENT_FILE_XREFS_CONTENT_URI.buildUpon().appendPath(this.getId().toString()).build();
        }
        return output;
    }

    public File getFile(Context context) {
        File output = null;
        Cursor cursor = null;
        try {
            if (this.getFileId() != null) {
                // Queries FILE_CONTENT_URI with the file id appended and uses only the first row;
                // a null fileId skips the query and returns null.
                cursor = context.getContentResolver().query(IRContract.FILE_CONTENT_URI.buildUpon().appendPath(this.getFileId().toString()).build(), null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    output = new File(cursor);
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return output;
    }

    public DeliveryEvent getDeliveryEvent(Context context) {
        DeliveryEvent output = null;
        Cursor cursor = null;
        try {
            if (this.getDeliveryEventId() != null) {
                // Same lookup for the event side; the result is null when the id is unset or no
                // row matches.
                cursor = context.getContentResolver().query(IRContract.DELIVERY_EVENT_CONTENT_URI.buildUpon().appendPath(this.getDeliveryEventId().toString()).build(), null, null, null, null);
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

    @Override
    public ContentValues getContentValues() {
        ContentValues output = super.getContentValues();
        // Both ids are put even when null, which writes NULL to those columns.
        output.put("deliveryEventId", this.deliveryEventId);
        output.put("fileId", this.fileId);
        return output;
    }
}
