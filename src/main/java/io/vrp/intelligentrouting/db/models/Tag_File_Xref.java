/*
 * A link row joining one tag to one file by their ids. It reads and writes the tagId and fileId
 * columns alongside the superclass columns and builds its own URI under
 * TAG_FILE_XREFS_CONTENT_URI. getFile resolves fileId to a File by querying FILE_CONTENT_URI with
 * the id appended.
 */
package io.vrp.intelligentrouting.db.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import io.vrp.intelligentrouting.db.IRContract;

import java.io.Serializable;

public class Tag_File_Xref extends Common implements Serializable {
    private Long tagId = null;
    private Long fileId = null;

    public Tag_File_Xref()
    {
    }

    /**
     * A NULL tagId or fileId column leaves the field null rather than 0.
     */
    public Tag_File_Xref(Cursor c) {
        super(c);

        if (!c.isNull(c.getColumnIndex("tagId")))
            tagId = c.getLong(c.getColumnIndex("tagId"));

        if (!c.isNull(c.getColumnIndex("fileId")))
            fileId = c.getLong(c.getColumnIndex("fileId"));
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public Long getTagId() {
        return tagId;
    }

    public void setTagId(Long tagId) {
        this.tagId = tagId;
    }

    @Override
    public ContentValues getContentValues() {
        // Both ids are put even when null, so a missing link end is written as NULL.
        ContentValues cv = super.getContentValues();
        cv.put("tagId", tagId);
        cv.put("fileId", fileId);
        return cv;
    }

    @Override
    public Uri getUri() {
        if (getId() == null)
            return null;

        return IRContract.TAG_FILE_XREFS_CONTENT_URI.buildUpon().appendPath(getId().toString()).build();
    }

    /**
     * Returns null when fileId is unset or the query gives no cursor or no rows. Otherwise it
     * builds the File from the first row, and the cursor is closed in finally on every path.
     */
    public File getFile(Context context)
    {
        if (fileId == null)
            return null;

        Cursor c = null;

        try {
            c = context.getContentResolver().query(IRContract.FILE_CONTENT_URI.buildUpon().appendPath(fileId.toString()).build(), null, null, null, null);

            if  (c != null) {
                while (c.moveToFirst()) {
                    return new File(c);
                }
            }
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }

        return null;
    }
}
