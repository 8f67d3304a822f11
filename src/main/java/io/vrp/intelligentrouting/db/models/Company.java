/*
 * Maps a company row to an object and back. The Cursor constructor fills the shared columns
 * through super(cursor) and then the display and API names, getContentValues rebuilds the same
 * column set for writing, and getUri addresses the row by its local id. compareTo orders companies
 * by display name, while equality stays the remoteId rule inherited from Common.
 */
package io.vrp.intelligentrouting.db.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import io.vrp.intelligentrouting.db.IRContract;

import java.io.Serializable;

/*
 Company table.
 */
public class Company extends Common implements Serializable, Comparable {
    private String displayName = null;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    private String apiName = null;

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public Company() {
        super();
    }

    public Company(Cursor cursor) {
        super(cursor);
        if (!cursor.isNull(cursor.getColumnIndex("displayName")))
            this.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
        if (!cursor.isNull(cursor.getColumnIndex("apiName")))
            this.apiName = cursor.getString(cursor.getColumnIndex("apiName"));
    }

    @Override
    public Uri getUri() {
        Uri output = null;
        // A company with no local id gets no Uri; with id 42 the result is COMPANY_CONTENT_URI
        // with "42" appended as the last path segment.
        if (getId() != null) {
            output = IRContract.COMPANY_CONTENT_URI.buildUpon().appendPath(this.getId().toString()).build();
        }
        return output;
    }

    @Override
    public int compareTo(@NonNull Object o) {
        int result = 0;
        // The cast throws ClassCastException when o is not a Company.
        Company compareItem = (Company) o;
        // Items with no display name sort before named ones; two unnamed items compare equal.
        if (compareItem.getDisplayName() == null || compareItem.getDisplayName().equalsIgnoreCase("")) {
            result = (this.getDisplayName() == null || this.getDisplayName().equalsIgnoreCase("")) ? 0 : 1;
        } else if (this.getDisplayName() == null || this.getDisplayName().equalsIgnoreCase("")) {
            result = -1;
        } else {
            // When both names are present, case is ignored, so "acme" against "Beta" gives a
            // negative result.
            result = this.getDisplayName().compareToIgnoreCase(compareItem.getDisplayName());
        }
        return result;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues output = super.getContentValues();
        // Null names are still put, so writing these values sets the columns to NULL rather than
        // leaving them unchanged.
        output.put("displayName", this.displayName);
        output.put("apiName", this.apiName);
        return output;
    }
}
