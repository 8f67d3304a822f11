/*
 * Pushes delivery events one way. Each pending event is copied into a DeliveryEvent Parse object,
 * setting only non-null fields and pointing at linked records by their remote ids. Access is
 * limited to a per-user role. A linked route address with no remote id is uploaded on the spot
 * through RemoteRouteAddressAccessor, and its local row is updated so the event can point at it.
 */
package io.vrp.intelligentrouting.sync_adapter.sync_helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.parse.ParseACL;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.DeliveryEvent;
import io.vrp.intelligentrouting.db.models.RouteAddress;
import io.vrp.intelligentrouting.sync_adapter.remote_accessors.RemoteRouteAddressAccessor;

import java.util.Date;
import java.util.List;

public class SyncHelperDeliveryEvents extends SyncHelperBaseType1 {
    public SyncHelperDeliveryEvents(Context context) {
        super(context, IRContract.DELIVERY_EVENT_CONTENT_URI, Enums.SyncType.UpOnly);
    }

    @Override
    Common getObjectInstance(Cursor c) {
        return new DeliveryEvent(c);
    }

    @Override
    List<? extends Common> getRemoteObjectChanges(Date lastSyncDate) throws Exception {
        return null;
    }

    @Override
    ParseObject createParseObject(Common localObject) throws Exception {
        DeliveryEvent lde = ((DeliveryEvent)localObject);
        ParseObject po = new ParseObject("DeliveryEvent");
        // Setting the object id makes the save update the existing server record instead of
        // creating a new one.
        if (lde.getRemoteId() != null) {
            po.setObjectId(lde.getRemoteId());
        }

        if (lde.getCustomerCode() != null) {
            po.put("customerCode", lde.getCustomerCode());
        }

        if (lde.getDeliveryTypeId() != null) {
            // Sent as a pointer holding the type's remote id; a delivery type row is expected to
            // exist whenever a type id is set.
            po.put("deliveryType", ParseObject.createWithoutData("DeliveryType", lde.getDeliveryType(mContext).getRemoteId()));
        }

        if (lde.getDeliveryData() != null) {
            po.put("deliveryData", lde.getDeliveryData());
        }

        if (lde.getAddressId() != null) {
            // Sent as a plain id string, not a pointer; the address row is expected to exist
            // whenever an address id is set.
            po.put("addressLocatorId", lde.getAddress(mContext).getRemoteId());
        }

        po.put("hasFiles", lde.getHasFiles());

        if (lde.getSignature() != null) {
            po.put("signature", lde.getSignature());
        }

        // A replaced event not yet uploaded is left out, so the upload goes ahead without that
        // link.
        if (lde.getReplacesId() != null) {
            DeliveryEvent replaces = lde.getReplaces(mContext);
            if (replaces != null && replaces.getRemoteId() != null) {
                po.put("replaces", ParseObject.createWithoutData("DeliveryEvent", replaces.getRemoteId()));
            }
        }

        if (lde.getAccuracy() != null) {
            po.put("accuracy", lde.getAccuracy());
        }

        if (lde.getDeviceId() != null) {
            po.put("deviceId", lde.getDeviceId());
        }

        // Location is sent only when both coordinates are present, as one geo point.
        if (lde.getLatitude() != null && lde.getLongitude() != null) {
            po.put("location", new ParseGeoPoint(lde.getLatitude(), lde.getLongitude()));
        }

        if (lde.getLogTime() != null) {
            po.put("logTime", lde.getLogTime());
        }

        if (lde.getProvider() != null) {
            po.put("provider", lde.getProvider());
        }

        if (lde.getMetaData() != null) {
            po.put("metadata", lde.getMetaData());
        }

        if (lde.getRouteAddressId() != null) {
            RouteAddress ra = lde.getRouteAddress(mContext);
            if (ra != null){
                // A route address not yet uploaded is pushed here and its row updated, then
                // linked like an uploaded one.
                if (ra.getRemoteId() == null){
                    RemoteRouteAddressAccessor helper = new RemoteRouteAddressAccessor(mContext);
                    IRSyncResult syncResult = helper.updateRouteAddress(mContext, ra);
                    ContentValues cv = new ContentValues();
                    cv.put("syncState", syncResult.getSyncState().toString());
                    cv.put("remoteId", syncResult.getRemoteId());

                    // Uses mProvider, which onPerformSync sets before any push runs.
                    mProvider.update(syncResult.getLocalUri(), cv, null, null);
                    mContext.getContentResolver().notifyChange(ra.getUri(), null, false);
                    po.put("routeAddress", ParseObject.createWithoutData("RouteAddress", syncResult.getRemoteId()));
                }else{
                    po.put("routeAddress", ParseObject.createWithoutData("RouteAddress", ra.getRemoteId()));
                }
            }
        }

        // The creator is reloaded only when it differs from the cached one, so a run of events by
        // one user needs a single lookup.
        if (mUserCache == null || !mUserCache.getId().equals(lde.getCreatedById())){
            mUserCache = lde.getCreatedBy(mContext);
        }
        ParseACL acl = new ParseACL();
        String remoteUserId;
        // Falls back to the signed-in Parse user when the creator is unknown locally or has no
        // remote id yet.
        if (mUserCache != null && mUserCache.getRemoteId() != null) {
            remoteUserId = mUserCache.getRemoteId();
        }else{
            remoteUserId = ParseUser.getCurrentUser().getObjectId();
        }

        // Read and write go only to the role named by prefixing the user's id with user-.
        acl.setRoleReadAccess("user-" + remoteUserId, true);
        acl.setRoleWriteAccess("user-" + remoteUserId, true);

        po.setACL(acl);

        // Records the same user as a pointer into the _User class.
        po.put("createdBy", ParseObject.createWithoutData("_User", remoteUserId));

        return po;
    }
}
