/*
 * Converts between local inventory item type rows and the remote "InventoryItemType" Parse class
 * for two-way sync under SyncHelperBaseType1, which receives the content URI and sync type from
 * the constructor. getObjectInstance wraps a cursor row, getRemoteObjectChanges turns one Parse
 * query into unsaved local models keyed by remote id, and createParseObject builds the upload
 * object with a company role ACL. Beyond the arguments, the only state used is the inherited
 * mContext, which supplies the current user and company.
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
import io.vrp.intelligentrouting.db.models.InventoryItemType;
import io.vrp.intelligentrouting.db.models.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SyncHelperInventoryItemTypes extends SyncHelperBaseType1 {

    public SyncHelperInventoryItemTypes(Context context) {
        super(context, IRContract.INVENTORY_ITEM_TYPE_CONTENT_URI, Enums.SyncType.TwoWay);
    }

    @Override
    Common getObjectInstance(Cursor c) {
        return new InventoryItemType(c);
    }

    @Override
    List<? extends Common> getRemoteObjectChanges(Date lastSyncDate) throws Exception {
        ParseQuery<ParseObject> inventoryItemTypeQuery;
        inventoryItemTypeQuery = new ParseQuery<>("InventoryItemType");
        // One find call is made, so at most 1000 matching rows come back.
        inventoryItemTypeQuery.setLimit(1000);

        // A null date fetches every row not marked deleted; otherwise only rows updated after the
        // date, deleted ones included, so a deletion reaches the local copy through syncState.
        if (lastSyncDate == null) {
            inventoryItemTypeQuery.whereNotEqualTo("syncState", "deleted");
        } else {
            inventoryItemTypeQuery.whereGreaterThan("updatedAt", lastSyncDate);
        }

        List<ParseObject> remoteList = inventoryItemTypeQuery.find();

        List<InventoryItemType> result = new ArrayList<>();

        for (ParseObject remote : remoteList) {
            InventoryItemType local = new InventoryItemType();
            local.setRemoteId(remote.getObjectId());
            local.setUpdatedAt(remote.getUpdatedAt());

            if (remote.has("syncState")) {
                // valueOf throws if the stored string names no SyncState constant, which ends the
                // whole fetch; a missing field defaults to active.
                local.setSyncState(Common.SyncState.valueOf(remote.getString("syncState")));
            } else {
                local.setSyncState(Common.SyncState.active);
            }

            // Fields absent remotely are left unset on the model.
            if (remote.has("displayName")) {
                local.setDisplayName(remote.getString("displayName"));
            }

            if (remote.has("sequence")) {
                local.setSequence(remote.getInt("sequence"));
            }

            if (remote.has("config")) {
                local.setConfig(remote.getJSONObject("config"));
            }

            result.add(local);
        }

        return result;
    }

    @Override
    ParseObject createParseObject(Common localObject) {
        InventoryItemType iot = (InventoryItemType) localObject;
        ParseObject po = new ParseObject("InventoryItemType");

        // Null fields are left out of the object; remote id and syncState are not written here.
        if (iot.getDisplayName() != null) {
            po.put("displayName", iot.getDisplayName());
        }

        if (iot.getSequence() != null) {
            po.put("sequence", iot.getSequence());
        }

        if (iot.getConfig() != null) {
            po.put("config", iot.getConfig());
        }

        //Set the proper ACL
        ParseACL acl = new ParseACL();
        User currentUser = Utils.getCurrentUser(mContext);
        Company company = currentUser.getCompany(mContext);
        // With a company whose remote id is abc, roles company-abc-all and
        // company-abc-administrator get read access and only the administrator role gets write;
        // without a company, setACL is skipped.
        if (company != null) {
            acl.setRoleReadAccess("company-" + company.getRemoteId() + "-all", true);
            acl.setRoleReadAccess("company-" + company.getRemoteId() + "-administrator", true);
            acl.setRoleWriteAccess("company-" + company.getRemoteId() + "-administrator", true);
            po.setACL(acl);
        }

        return po;
    }
}
