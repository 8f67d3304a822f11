/*
 * Maps local inventory tags to and from the remote "InventoryTag" Parse class for two-way sync,
 * carrying only display name, remote id, update time and syncState. Remote changes since the last
 * sync become unsaved InventoryTag models. Uploads get a company role ACL built from the current
 * user's company, reached through the inherited mContext.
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
import io.vrp.intelligentrouting.db.models.InventoryTag;
import io.vrp.intelligentrouting.db.models.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SyncHelperInventoryTags extends SyncHelperBaseType1 {

    public SyncHelperInventoryTags(Context context) {
        super(context, IRContract.INVENTORY_TAG_CONTENT_URI, Enums.SyncType.TwoWay);
    }

    @Override
    Common getObjectInstance(Cursor c) {
        return new InventoryTag(c);
    }

    @Override
    List<? extends Common> getRemoteObjectChanges(Date lastSyncDate) throws Exception {
        ParseQuery<ParseObject> inventoryTagQuery;
        inventoryTagQuery = new ParseQuery<>("InventoryTag");
        // A single find with this limit, so at most 1000 tags are read per sync.
        inventoryTagQuery.setLimit(1000);

        // The first sync (null date) skips deleted tags; later syncs take everything updated after
        // the date, so deletions arrive as syncState.
        if (lastSyncDate == null) {
            inventoryTagQuery.whereNotEqualTo("syncState", "deleted");
        } else {
            inventoryTagQuery.whereGreaterThan("updatedAt", lastSyncDate);
        }

        List<ParseObject> remoteList = inventoryTagQuery.find();

        List<InventoryTag> result = new ArrayList<>();
        for (ParseObject remote : remoteList) {
            InventoryTag local = new InventoryTag();
            local.setRemoteId(remote.getObjectId());
            local.setUpdatedAt(remote.getUpdatedAt());

            if (remote.has("syncState")) {
                // An unrecognised syncState string makes valueOf throw and aborts the fetch; an
                // absent one means active.
                local.setSyncState(Common.SyncState.valueOf(remote.getString("syncState")));
            } else {
                local.setSyncState(Common.SyncState.active);
            }

            if (remote.has("displayName")) {
                local.setDisplayName(remote.getString("displayName"));
            }

            result.add(local);
        }

        return result;
    }

    @Override
    ParseObject createParseObject(Common localObject) {
        InventoryTag tag = (InventoryTag) localObject;
        ParseObject po = new ParseObject("InventoryTag");

        // A null display name is not put on the object.
        if (tag.getDisplayName() != null) {
            po.put("displayName", tag.getDisplayName());
        }

        //Set the proper ACL
        ParseACL acl = new ParseACL();
        User currentUser = Utils.getCurrentUser(mContext);
        Company company = currentUser.getCompany(mContext);
        // Without a company no ACL is set; otherwise all company members may read and only company
        // administrators may write.
        if (company != null) {
            acl.setRoleReadAccess("company-" + company.getRemoteId() + "-all", true);
            acl.setRoleReadAccess("company-" + company.getRemoteId() + "-administrator", true);
            acl.setRoleWriteAccess("company-" + company.getRemoteId() + "-administrator", true);
            po.setACL(acl);
        }

        return po;
    }
}
