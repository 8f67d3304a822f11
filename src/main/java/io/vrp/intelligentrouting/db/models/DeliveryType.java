/*
 * Holds one delivery type row: a display name, a sequence number used for ordering, a JSON config
 * kept as text and the local id of its customisation. Customisation.getDeliveryTypes builds these
 * from rows filtered by customisationId and sorted by sequence, and getCustomisation follows the
 * link back. compareTo orders types by sequence, and getConfig always returns a usable JSONObject.
 */
package io.vrp.intelligentrouting.db.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import io.vrp.intelligentrouting.db.IRContract;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryType extends Common implements Serializable, Comparable {
    private String displayName = null;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Boxed so an unset sequence stays null; compareTo unboxes it, so both items need a sequence
     * before sorting.
     */
    private Integer sequence = null;

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    /**
     * JSON text, parsed into a new JSONObject on each getConfig call, so edits to the returned
     * object are kept only through setConfig.
     */
    private String config = null;

    public JSONObject getConfig() {
        JSONObject output;
        try {
            // A null config or a parse error yields an empty object, so callers always get a
            // non-null config.
            output = this.config == null ? new JSONObject() : new JSONObject(this.config);
        } catch (JSONException ex) {
            ex.printStackTrace();
            output = new JSONObject();
        }
        return output;
    }

    public void setConfig(JSONObject config) {
        // config must be non-null, or toString throws NullPointerException.
        this.config = config.toString();
    }

    private Long customisationId = null;

    public Long getCustomisationId() {
        return customisationId;
    }

    public void setCustomisationId(Long customisationId) {
        this.customisationId = customisationId;
    }

    public DeliveryType() {
        super();
    }

    public DeliveryType(Cursor cursor) {
        super(cursor);
        if (!cursor.isNull(cursor.getColumnIndex("displayName")))
            this.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
        if (!cursor.isNull(cursor.getColumnIndex("sequence")))
            this.sequence = cursor.getInt(cursor.getColumnIndex("sequence"));
        if (!cursor.isNull(cursor.getColumnIndex("config")))
            this.config = cursor.getString(cursor.getColumnIndex("config"));
        if (!cursor.isNull(cursor.getColumnIndex("customisationId")))
            this.customisationId = cursor.getLong(cursor.getColumnIndex("customisationId"));
    }

    @Override
    public int compareTo(@NonNull Object o) {
        int result = 0;
        // Unboxing throws NullPointerException if either sequence is null. Sequences 2 and 5 give
        // -1, 5 and 2 give 1, and equal sequences give 0 whatever the names.
        if (this.getSequence() > ((DeliveryType) o).getSequence()) {
            result = 1;
        } else if (this.getSequence() < ((DeliveryType) o).getSequence()) {
            result = -1;
        }
        return result;
    }

    @Override
    public Uri getUri() {
        Uri output = null;
        if (getId() != null) {
            output = IRContract.DELIVERY_TYPE_CONTENT_URI.buildUpon().appendPath(this.getId().toString()).build();
        }
        return output;
    }

    public Customisation getCustomisation(Context context) {
        Customisation output = null;
        Cursor cursor = null;
        try {
            if (this.getCustomisationId() != null) {
                // Null when customisationId is unset or no customisation row matches; otherwise
                // the object is built from the first row.
                cursor = context.getContentResolver().query(IRContract.CUSTOMISATION_CONTENT_URI.buildUpon().appendPath(this.getCustomisationId().toString()).build(), null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    output = new Customisation(cursor);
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
        output.put("displayName", this.displayName);
        // Null values are put too and become NULL columns.
        output.put("sequence", this.sequence);
        output.put("config", this.config);
        output.put("customisationId", this.customisationId);
        return output;
    }

}
