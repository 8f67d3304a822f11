/*
 * Syncs the link rows that attach inventory tags to inventory items, against the remote
 * "Join_InventoryItem_InventoryTag" Parse class. Downloads translate each link's two remote
 * pointers into local _id values by looking up the item and tag tables by remoteId, so links
 * resolve only for items and tags already stored locally. Uploads go the other way: getRemoteId
 * reads each local row's remoteId by appending the local id to the table URI, and the result
 * becomes a pointer without data. Both directions share the inherited mContext content resolver,
 * and the ACL follows the company role scheme.
 */
package io.vrp.intelligentrouting.sync_adapter.sync_helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.Company;
import io.vrp.intelligentrouting.db.models.Join_InventoryItem_InventoryTag;
import io.vrp.intelligentrouting.db.models.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SyncHelperJoin_InventoryItem_InventoryTag extends SyncHelperBaseType1 {

    public SyncHelperJoin_InventoryItem_InventoryTag(Context context) {
        super(context, IRContract.JOIN_INVENTORY_ITEM_INVENTORY_TAG_CONTENT_URI, Enums.SyncType.TwoWay);
    }

    @Override
    Common getObjectInstance(Cursor c) {
        return new Join_InventoryItem_InventoryTag(c);
    }

    @Override
    List<? extends Common> getRemoteObjectChanges(Date lastSyncDate) throws Exception {
        // Shared by both lookups below; kept outside the try so the finally can close a cursor
        // still open when an exception interrupts the loop.
        Cursor c = null;

        try {
            ParseQuery<ParseObject> joinQuery;
            joinQuery = new ParseQuery<>("Join_InventoryItem_InventoryTag");
            joinQuery.setLimit(1000);

            // A null date loads all links not marked deleted; otherwise everything updated after
            // it, deleted ones included.
            if (lastSyncDate == null) {
                joinQuery.whereNotEqualTo("syncState", "deleted");
            } else {
                joinQuery.whereGreaterThan("updatedAt", lastSyncDate);
            }

            // No paging here: one find returns at most 1000 links.
            List<ParseObject> remoteList = joinQuery.find();

            List<Join_InventoryItem_InventoryTag> result = new ArrayList<>();
            for (ParseObject remote : remoteList) {
                Join_InventoryItem_InventoryTag local = new Join_InventoryItem_InventoryTag();
                local.setRemoteId(remote.getObjectId());
                local.setUpdatedAt(remote.getUpdatedAt());

                if (remote.has("syncState")) {
                    local.setSyncState(Common.SyncState.valueOf(remote.getString("syncState")));
                } else {
                    local.setSyncState(Common.SyncState.active);
                }

                // The item pointer is resolved by remoteId to the local item _id; with no local
                // row the item id stays unset and the link is still kept.
                if (remote.has("inventoryItem")) {
                    ParseObject remoteInventoryItem = remote.getParseObject("inventoryItem");

                    String selection = "remoteId=?";
                    String[] selectionArgs = new String[]{String.valueOf(remoteInventoryItem.getObjectId())};
                    String[] projection = new String[]{
                            "_id",
                            "remoteId"
                    };

                    c = mContext.getContentResolver().query(IRContract.INVENTORY_ITEM_CONTENT_URI, projection, selection, selectionArgs, null);

                    if (c != null && c.moveToFirst()) {
                        local.setInventoryItemId(c.getLong(c.getColumnIndex("_id")));
                    }
                    if (c != null) {
                        c.close();
                    }
                }

                // Same lookup against the tag table; the previous cursor is already closed before
                // c is reassigned.
                if (remote.has("inventoryTag")) {
                    ParseObject remoteInventoryTag = remote.getParseObject("inventoryTag");

                    String selection = "remoteId=?";
                    String[] selectionArgs = new String[]{String.valueOf(remoteInventoryTag.getObjectId())};
                    String[] projection = new String[]{
                            "_id",
                            "remoteId"
                    };

                    c = mContext.getContentResolver().query(IRContract.INVENTORY_TAG_CONTENT_URI, projection, selection, selectionArgs, null);

                    if (c != null && c.moveToFirst()) {
                        local.setInventoryTagId(c.getLong(c.getColumnIndex("_id")));
                    }
                    if (c != null) {
                        c.close();
                    }
                }

                result.add(local);
            }

            return result;
        } finally {
            // Only closes a cursor left open by an exception; on normal exit each cursor was
            // closed in the loop.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }


    }

    @Override
    ParseObject createParseObject(Common localObject) {
        // The item and the tag are pushed before their links, so both have remote ids.
        Join_InventoryItem_InventoryTag join = (Join_InventoryItem_InventoryTag) localObject;
        ParseObject po = new ParseObject("Join_InventoryItem_InventoryTag");
        // For a local item id 42, getRemoteId queries the item URI with /42 appended and returns
        // that row's remoteId.
        po.put("inventoryItem", ParseObject.createWithoutData("InventoryItem", getRemoteId(IRContract.INVENTORY_ITEM_CONTENT_URI, join.getInventoryItemId())));
        po.put("inventoryTag", ParseObject.createWithoutData("InventoryTag", getRemoteId(IRContract.INVENTORY_TAG_CONTENT_URI, join.getInventoryTagId())));


        //Set the proper ACL
        ParseACL acl = new ParseACL();
        User currentUser = Utils.getCurrentUser(mContext);
        Company company = currentUser.getCompany(mContext);

        // Role names embed the company's remote id; no ACL is set when the user has no company.
        if (company != null) {
            acl.setRoleReadAccess("company-" + company.getRemoteId() + "-all", true);
            acl.setRoleReadAccess("company-" + company.getRemoteId() + "-administrator", true);
            acl.setRoleWriteAccess("company-" + company.getRemoteId() + "-administrator", true);
            po.setACL(acl);
        }

        return po;
    }

    /**
     * Looks up a single row by appending its local id to the table URI and returns the first
     * projected column, remoteId, or null when no row is found; the cursor is closed on every
     * path.
     */
    private String getRemoteId(Uri table, Long id) {
        Cursor c = mContext.getContentResolver().query(table.buildUpon().appendPath(id.toString()).build(), new String[]{"remoteId"}, null, null, null);
        try {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
