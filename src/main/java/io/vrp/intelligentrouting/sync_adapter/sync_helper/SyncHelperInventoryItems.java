/*
 * Syncs local inventory items both ways with the remote "InventoryItem" Parse class. Remote
 * changes are fetched in pages and copied into new InventoryItem models. Each item's type pointer
 * is resolved to the local _id of the matching inventory item type row through the content
 * resolver, so a type needs a local row before an item can link to it. For upload, the local type
 * id is turned back into a pointer using that type's remote id, and a company role ACL is
 * attached.
 */
package io.vrp.intelligentrouting.sync_adapter.sync_helper;

import android.content.Context;
import android.database.Cursor;

import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.Company;
import io.vrp.intelligentrouting.db.models.InventoryItem;
import io.vrp.intelligentrouting.db.models.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SyncHelperInventoryItems extends SyncHelperBaseType1 {

    public SyncHelperInventoryItems(Context context) {
        super(context, IRContract.INVENTORY_ITEM_CONTENT_URI, Enums.SyncType.TwoWay);
    }

    @Override
    Common getObjectInstance(Cursor c) {
        return new InventoryItem(c);
    }

    @Override
    List<? extends Common> getRemoteObjectChanges(Date lastSyncDate) throws Exception {
        // Declared outside the try so the finally block can close a cursor left open if a lookup
        // throws mid-loop.
        Cursor c = null;

        try {
            ParseQuery<ParseObject> inventoryItemQuery;
            inventoryItemQuery = new ParseQuery<>("InventoryItem");
            inventoryItemQuery.setLimit(1000);

            if (lastSyncDate == null) {
                inventoryItemQuery.whereNotEqualTo("syncState", "deleted");
            } else {
                inventoryItemQuery.whereGreaterThan("updatedAt", lastSyncDate);
            }

            // Pages of 1000 in a fixed order are read until a short one, so no change is left out.
            inventoryItemQuery.orderByAscending("createdAt");
            // Copied into an ArrayList so later pages can be appended to it.
            List<ParseObject> remoteList = new ArrayList<>(inventoryItemQuery.find());
            // page starts as remoteList only to enter the loop; each pass skips what is already
            // held and appends the next page. With 2300 rows: 1000 are read first, skip 1000 gives
            // 1000 more (2000 held), skip 2000 gives 300, which are appended for 2300, and a page
            // of 300 ends the loop. An empty page after an exact multiple of 1000 also ends it.
            for (List<ParseObject> page = remoteList; page.size() == 1000; remoteList.addAll(page)) {
                inventoryItemQuery.setSkip(remoteList.size());
                page = inventoryItemQuery.find();
            }

            List<InventoryItem> result = new ArrayList<>();
            for (ParseObject remote : remoteList) {
                InventoryItem local = new InventoryItem();
                local.setRemoteId(remote.getObjectId());
                local.setUpdatedAt(remote.getUpdatedAt());

                if (remote.has("syncState")) {
                    local.setSyncState(Common.SyncState.valueOf(remote.getString("syncState")));
                } else {
                    local.setSyncState(Common.SyncState.active);
                }

                if (remote.has("displayName")) {
                    local.setDisplayName(remote.getString("displayName"));
                }

                if (remote.has("data")) {
                    local.setData(remote.getJSONObject("data"));
                }

                if (remote.has("inventoryItemType")) {
                    // The pointer's object id is matched against the local remoteId column; if no
                    // local type row exists yet, the type id stays unset but the item is still
                    // returned.
                    ParseObject remoteInventoryItemType = remote.getParseObject("inventoryItemType");

                    String selection = "remoteId=?";
                    String[] selectionArgs = new String[]{String.valueOf(remoteInventoryItemType.getObjectId())};
                    String[] projection = new String[]{
                            "_id",
                            "remoteId"
                    };

                    c = mContext.getContentResolver().query(IRContract.INVENTORY_ITEM_TYPE_CONTENT_URI, projection, selection, selectionArgs, null);

                    if (c != null && c.moveToFirst()) {
                        local.setInventoryItemTypeId(c.getLong(c.getColumnIndex("_id")));
                    }
                    // Closed on every iteration so only one cursor is open at a time; c keeps the
                    // closed reference, which is why the finally checks isClosed.
                    if (c != null) {
                        c.close();
                    }
                }

                if (remote.has("replaces")) {

                }

                result.add(local);
            }

            return result;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }


    }

    @Override
    ParseObject createParseObject(Common localObject) {
        InventoryItem it = (InventoryItem) localObject;
        ParseObject po = new ParseObject("InventoryItem");

        if (it.getDisplayName() != null) {
            po.put("displayName", it.getDisplayName());
        }

        if (it.getData() != null) {
            po.put("data", it.getData());
        }

        if (it.getInventoryItemTypeId() != null) {
            // A pointer needs only the type's remote id, read from the local type row, so no
            // remote fetch is made.
            po.put("inventoryItemType", ParseObject.createWithoutData("InventoryItemType", it.getInventoryItemType(mContext).getRemoteId()));
        }

        if (it.getReplacesId() != null) {

        }




        //Set the proper ACL
        ParseACL acl = new ParseACL();
        User currentUser = Utils.getCurrentUser(mContext);
        Company company = currentUser.getCompany(mContext);

        // Same company role ACL as the other inventory helpers; skipped when the user has no
        // company.
        if (company != null) {
            acl.setRoleReadAccess("company-" + company.getRemoteId() + "-all", true);
            acl.setRoleReadAccess("company-" + company.getRemoteId() + "-administrator", true);
            acl.setRoleWriteAccess("company-" + company.getRemoteId() + "-administrator", true);
            po.setACL(acl);
        }

        return po;
    }
}
