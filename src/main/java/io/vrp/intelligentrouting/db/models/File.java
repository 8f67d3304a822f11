/*
 * Describes one stored file: a display name, a local and a remote Uri kept as strings, and the
 * local id of the user who created it. DeliveryEvent_File_Xref.getFile builds these from a file
 * row, getCreatedBy resolves the creator through the user table, and getContentValues writes the
 * same columns back over Common's. compareTo sorts files by display name with unnamed ones first.
 */
package io.vrp.intelligentrouting.db.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import io.vrp.intelligentrouting.db.IRContract;

import java.io.Serializable;

public class File extends Common implements Serializable, Comparable {
    private String displayName = null;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Stored as a string for the text column and parsed back into a Uri on each getLocalUri call;
     * a null string stays null.
     */
    private String localUri = null;

    public Uri getLocalUri() {
        return this.localUri == null ? null : Uri.parse(this.localUri);
    }

    public void setLocalUri(Uri localUri) {
        // localUri must be non-null, or toString throws NullPointerException, so this setter
        // cannot clear the field.
        this.localUri = localUri.toString();
    }

    private String remoteUri = null;

    public Uri getRemoteUri() {
        // Same string storage as localUri; setRemoteUri likewise throws NullPointerException on
        // null.
        return remoteUri == null ? null : Uri.parse(remoteUri);
    }

    public void setRemoteUri(Uri remoteUri) {
        this.remoteUri = remoteUri.toString();
    }

    private Long createdById = null;

    public Long getCreatedById() {
        return createdById;
    }

    public void setCreatedById(Long createdById) {
        this.createdById = createdById;
    }

    public File() {
        super();
    }

    public File(Cursor cursor) {
        super(cursor);
        if (!cursor.isNull(cursor.getColumnIndex("displayName")))
            this.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
        if (!cursor.isNull(cursor.getColumnIndex("localUri")))
            this.localUri = cursor.getString(cursor.getColumnIndex("localUri"));
        if (!cursor.isNull(cursor.getColumnIndex("remoteUri")))
            this.remoteUri = cursor.getString(cursor.getColumnIndex("remoteUri"));
        if (!cursor.isNull(cursor.getColumnIndex("createdById")))
            this.createdById = cursor.getLong(cursor.getColumnIndex("createdById"));
    }

    @Override
    public Uri getUri() {
        Uri output = null;
        if (getId() != null) {
            output = IRContract.FILE_CONTENT_URI.buildUpon().appendPath(this.getId().toString()).build();
        }
        return output;
    }

    public User getCreatedBy(Context context) {
        User output = null;
        Cursor cursor = null;
        try {
            // No query runs without a creator id; with createdById 3 it reads USER_CONTENT_URI
            // with "3" appended and builds a User from the first row, or returns null if there is
            // none.
            if (this.createdById != null) {
                cursor = context.getContentResolver().query(IRContract.USER_CONTENT_URI.buildUpon().appendPath(this.createdById.toString()).build(), null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    output = new User(cursor);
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
    public int compareTo(@NonNull Object o) {
        int result = 0;
        // Throws ClassCastException when compared with anything but a File.
        File compareItem = (File) o;
        // Ordering matches Company: files with no display name sort first, the rest alphabetically
        // ignoring case. Two unnamed files compare equal.
        if (compareItem.getDisplayName() == null || compareItem.getDisplayName().equalsIgnoreCase("")) {
            result = (this.getDisplayName() == null || this.getDisplayName().equalsIgnoreCase("")) ? 0 : 1;
        } else if (this.getDisplayName() == null || this.getDisplayName().equalsIgnoreCase("")) {
            result = -1;
        } else {
            // For "report.pdf" against "Photo.jpg" the result is positive, since case is ignored
            // and 'r' follows 'p'.
            result = this.getDisplayName().compareToIgnoreCase(compareItem.getDisplayName());
        }
        return result;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues output = super.getContentValues();
        output.put("displayName", this.displayName);
        // Both Uris are written in their string form, the same text the Cursor constructor reads
        // back.
        output.put("localUri", this.localUri);
        output.put("remoteUri", this.remoteUri);
        output.put("createdById", this.createdById);
        return output;
    }
}
