/*
 * Maps a customisation row, holding its remarks, to an object and back, and loads the delivery
 * types that point to it. getDeliveryTypes queries the delivery type table by this object's local
 * id, so the object must have been read from the database or had its id set first.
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

/*
 Customisation table.
 */
public class Customisation extends Common implements Serializable {
    private String remarks = null;

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public Customisation() {
        super();
    }

    public Customisation(Cursor cursor) {
        super(cursor);
        if (!cursor.isNull(cursor.getColumnIndex("remarks")))
            this.remarks = cursor.getString(cursor.getColumnIndex("remarks"));
    }

    public @NonNull
    List<DeliveryType> getDeliveryTypes(Context context) {
        List<DeliveryType> result;
        Cursor cursor = null;
        try {
            // getId() must be non-null here, or toString throws NullPointerException; with id 7
            // the filter is customisationId=7.
            String selection = "customisationId=" + this.getId().toString();
            // The provider sorts by sequence ascending, so the list arrives ordered and callers
            // need not sort it again.
            cursor = context.getContentResolver().query(IRContract.DELIVERY_TYPE_CONTENT_URI, null, selection, null, "sequence ASC");

            result = new ArrayList<>();
            // A null cursor just leaves the list empty, so the result is never null.
            while (cursor != null && cursor.moveToNext()) {
                result.add(new DeliveryType(cursor));
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public Uri getUri() {
        Uri output = null;
        if (getId() != null) {
            output = IRContract.CUSTOMISATION_CONTENT_URI.buildUpon().appendPath(this.getId().toString()).build();
        }
        return output;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues output = super.getContentValues();
        // A null remarks value is still put and is written as NULL.
        output.put("remarks", this.remarks);
        return output;
    }
}
