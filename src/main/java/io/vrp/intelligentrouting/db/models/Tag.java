/*
 * A named tag row that also finds the files attached to it through Tag_File_Xref link rows.
 * getFiles queries the link rows by tagId and resolves each one to a File with a further query.
 * compareTo sorts tags by display name, ignoring case, with null or empty names first.
 */
package io.vrp.intelligentrouting.db.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import io.vrp.intelligentrouting.db.IRContract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Tag extends Common implements Serializable, Comparable {
    private String displayName = null;

    public Tag()
    {
    }

    public Tag(Cursor c) {
        super(c);

        if (!c.isNull(c.getColumnIndex("displayName")))
            displayName = c.getString(c.getColumnIndex("displayName"));
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues cv = super.getContentValues();
        cv.put("displayName", displayName);
        return cv;
    }

    @Override
    public Uri getUri() {
        if (getId() == null)
            return null;

        return IRContract.TAG_CONTENT_URI.buildUpon().appendPath(getId().toString()).build();
    }

    /**
     * Returns null, not an empty list, for a tag with no id. Otherwise it returns one entry per
     * link row, and an entry can be null where a link has no fileId or its file row is missing.
     */
    public List<File> getFiles(Context context)
    {
        Cursor c = null;
        List<File> fileList = null;

        if (getId() != null) {
            try {
                // The id is quoted into the selection string rather than passed as a selection
                // argument.
                String criteria = "tagId='" + getId().toString() + "'";
                c = context.getContentResolver().query(IRContract.TAG_FILE_XREFS_CONTENT_URI, null, criteria, null, null);

                fileList = new ArrayList<File>();

                while (c != null && c.moveToNext()) {
                    Tag_File_Xref tfr = new Tag_File_Xref(c);
                    fileList.add(tfr.getFile(context));
                }
            } finally {
                if  (c != null && !c.isClosed())
                    c.close();
            }
        }

        return fileList;
    }

    /**
     * Casts its argument to Tag, so comparing with another type throws ClassCastException. Null
     * and "" count as equal and sort first: "" against "b" gives -1, and "B" against "b" gives 0.
     */
    @Override
    public int compareTo(@NonNull Object another) {

        Tag t = (Tag)another;

        if (t.getDisplayName() == null || t.getDisplayName().equalsIgnoreCase(""))
            return (getDisplayName() == null || getDisplayName().equalsIgnoreCase("")) ? 0 : 1;

        if (getDisplayName() == null || getDisplayName().equalsIgnoreCase(""))
            return -1;

        return getDisplayName().compareToIgnoreCase(t.getDisplayName());
    }
}
