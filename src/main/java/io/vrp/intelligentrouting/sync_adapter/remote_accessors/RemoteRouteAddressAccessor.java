/*
 * Synchronises the stops of a route with the Parse "RouteAddress" class. getRouteAddressChanges
 * unions two queries: stops that point at the given route and have changed (or, on a full fetch,
 * are not deleted), and stops held locally that no longer point at any route. Each result becomes
 * a local RouteAddress, its address and delivery type resolved to local row ids through the
 * content resolver. updateRouteAddress goes the other way, writing a local stop to Parse with a
 * role-based ACL taken from the route's logging device or from the current user. That user is
 * captured once at construction.
 */
package io.vrp.intelligentrouting.sync_adapter.remote_accessors;

import android.content.Context;
import android.database.Cursor;

import com.parse.ParseACL;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Address;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.DeliveryType;
import io.vrp.intelligentrouting.db.models.LoggingDevice;
import io.vrp.intelligentrouting.db.models.Route;
import io.vrp.intelligentrouting.db.models.RouteAddress;
import io.vrp.intelligentrouting.db.models.User;
import io.vrp.intelligentrouting.sync_adapter.sync_helper.IRSyncResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class RemoteRouteAddressAccessor {

    /**
     * Used for the user role in updateRouteAddress when the route has no synced logging device.
     */
    private final User mCurrentUser;


    public RemoteRouteAddressAccessor(Context context) {
        mCurrentUser = Utils.getCurrentUser(context);
    }

    /**
     * onRoute must already carry a remoteId, because both the route filter and the local stop list
     * are keyed on remote ids.
     */
    public List<RouteAddress> getRouteAddressChanges(Context context, Date updatedTimeStamp, Route onRoute) throws Exception {

        List<RouteAddress> result = new ArrayList<>();

        ParseQuery<ParseObject> updatedQuery = new ParseQuery<>("RouteAddress");
        if (updatedTimeStamp == null) {
            updatedQuery.whereNotEqualTo("syncState", "deleted");
        } else {
            updatedQuery.whereGreaterThan("updatedAt", updatedTimeStamp);
        }
        updatedQuery.whereEqualTo("route", ParseObject.createWithoutData("Route", onRoute.getRemoteId()));

        List<String> localRouteAddressIdList = new ArrayList<>();
        // Remote ids of stops stored locally for this route, used to detect stops the server has
        // since detached.
        for (RouteAddress address : onRoute.getRouteAddresses(context)) {
            localRouteAddressIdList.add(address.getRemoteId());
        }

        // Local route addresses that no longer belong to any route on the server
        ParseQuery<ParseObject> deletedQuery = new ParseQuery<>("RouteAddress");
        deletedQuery.whereContainedIn("objectId", localRouteAddressIdList);
        deletedQuery.whereDoesNotExist("route");

        // A stop is returned when either query matches it; the 1000 limit applies to the combined
        // result, with no paging.
        ParseQuery<ParseObject> query = ParseQuery.or(Arrays.asList(updatedQuery, deletedQuery));
        query.setLimit(1000);

        List<ParseObject> remoteRouteAddresses = query.find();

        RouteAddress lra;
        Cursor c = null;
        try {
            for (ParseObject rra : remoteRouteAddresses) {
                lra = new RouteAddress();
                lra.setRemoteId(rra.getObjectId());
                lra.setUpdatedAt(rra.getUpdatedAt());
                // Only the updated query can return stops with a route pointer, and that pointer
                // is always onRoute. A detached stop therefore gets a null route id locally.
                if (rra.has("route") && rra.get("route") != null) {
                    lra.setRouteId(onRoute.getId());
                } else {
                    lra.setRouteId(null);
                }
                if (rra.has("remarks")) lra.setRemarks(rra.getString("remarks"));
                if (rra.has("sequence")) lra.setSequence(rra.getInt("sequence"));
                // addressLocatorId is a plain string holding the Address's remote id, the same
                // value updateRouteAddress writes. If no local address matches, the address id
                // stays unset.
                if (rra.has("addressLocatorId") && rra.getString("addressLocatorId") != null) {
                    String selection = "remoteId=?";
                    String[] selectionArgs = {rra.getString("addressLocatorId")};

                    c = context.getContentResolver().query(IRContract.ADDRESS_CONTENT_URI, null, selection, selectionArgs, null);
                    if (c != null && c.moveToFirst()) {
                        lra.setAddressId(new Address(c).getId());
                    }
                    // Each cursor is closed right after use; the finally block covers a cursor
                    // left open when an exception interrupts the loop.
                    if (c != null) {
                        c.close();
                    }
                }
                if (rra.has("deliveryType") && rra.getParseObject("deliveryType") != null) {
                    String[] selectionArgs = {rra.getParseObject("deliveryType").getObjectId()};
                    c = context.getContentResolver().query(IRContract.DELIVERY_TYPE_CONTENT_URI, null, "remoteId=?", selectionArgs, null);
                    if (c != null && c.moveToFirst()) {
                        lra.setDeliveryTypeId(new DeliveryType(c).getId());
                    }
                    if (c != null) {
                        c.close();
                    }
                }
                if (rra.has("displayName")) lra.setDisplayName(rra.getString("displayName"));
                if (rra.has("fullText")) lra.setFullText(rra.getString("fullText"));
                // The geo point is split into separate latitude and longitude columns; this
                // assumes a present key holds a non-null point.
                if (rra.has("location")) {
                    ParseGeoPoint loc = rra.getParseGeoPoint("location");
                    lra.setLatitude(loc.getLatitude());
                    lra.setLongitude(loc.getLongitude());
                }
                if (rra.has("streetAddress")) lra.setStreetAddress(rra.getString("streetAddress"));
                if (rra.has("suburb")) lra.setSuburb(rra.getString("suburb"));
                if (rra.has("city")) lra.setCity(rra.getString("city"));
                if (rra.has("province")) lra.setProvince(rra.getString("province"));
                if (rra.has("country")) lra.setCountry(rra.getString("country"));
                if (rra.has("postalCode")) lra.setPostalCode(rra.getString("postalCode"));

                if (rra.has("syncState") && rra.getString("syncState") != null) {
                    // valueOf throws for an unknown state string, failing the whole fetch.
                    lra.setSyncState(Common.SyncState.valueOf(rra.getString("syncState")));
                } else {
                    lra.setSyncState(Common.SyncState.active);
                }

                result.add(lra);
            }

            return result;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Only non-null local fields are put, so fields the stop leaves null are not sent to Parse.
     */
    public IRSyncResult updateRouteAddress(Context context, RouteAddress routeAddress) throws Exception {
        IRSyncResult result = new IRSyncResult();

        ParseObject po = new ParseObject("RouteAddress");

        Route r = routeAddress.getRoute(context);
        // The route pointer is set only once the route itself has a remote id.
        if (r != null && r.getRemoteId() != null)
            po.put("route", ParseObject.createWithoutData("Route", r.getRemoteId()));

        if (routeAddress.getSequence() != null) po.put("sequence", routeAddress.getSequence());

        DeliveryType dt = routeAddress.getDeliveryType(context);
        if (dt != null && dt.getRemoteId() != null) {
            po.put("deliveryType", ParseObject.createWithoutData("DeliveryType", dt.getRemoteId()));
        }
        if (routeAddress.getRemarks() != null) po.put("remarks", routeAddress.getRemarks());
        if (routeAddress.getDisplayName() != null) po.put("displayName", routeAddress.getDisplayName());
        if (routeAddress.getFullText() != null) po.put("fullText", routeAddress.getFullText());
        if (routeAddress.getLatitude() != null && routeAddress.getLongitude() != null) {
            ParseGeoPoint geoPoint = new ParseGeoPoint(routeAddress.getLatitude(), routeAddress.getLongitude());
            po.put("location", geoPoint);
        }
        if (routeAddress.getStreetAddress() != null) po.put("streetAddress", routeAddress.getStreetAddress());
        if (routeAddress.getSuburb() != null) po.put("suburb", routeAddress.getSuburb());
        if (routeAddress.getCity() != null) po.put("city", routeAddress.getCity());
        if (routeAddress.getProvince() != null) po.put("province", routeAddress.getProvince());
        if (routeAddress.getCountry() != null) po.put("country", routeAddress.getCountry());
        if (routeAddress.getPostalCode() != null) po.put("postalCode", routeAddress.getPostalCode());

        // The address link is stored as the raw remote id string, not as a Parse pointer.
        Address a = routeAddress.getAddress(context);
        if (a != null && a.getRemoteId() != null) po.put("addressLocatorId", a.getRemoteId());

        // Soft delete, the same as for routes: syncState is set to deleted and the object is kept.
        if (routeAddress.getToDelete()) {
            po.put("syncState", Common.SyncState.deleted.toString());
            result.setSyncState(Common.SyncState.deleted);
        } else {
            po.put("syncState", Common.SyncState.active.toString());
            result.setSyncState(Common.SyncState.active);
        }

        // An ACL is attached only when the stop has a route not marked for deletion. It uses the
        // same role names as RemoteRouteAccessor, so a stop and its route are shared with the same
        // device or user.
        if (r != null && !r.getToDelete()) {
            LoggingDevice ld = r.getLoggingDevice(context);
            ParseACL acl = new ParseACL();
            if (ld != null && ld.getRemoteId() != null) {
                acl.setRoleReadAccess("loggingDevice-" + ld.getDeviceId(), true);
                acl.setRoleWriteAccess("loggingDevice-" + ld.getDeviceId(), true);
            } else {
                if (mCurrentUser.getRemoteId() == null) {
                    acl.setRoleReadAccess("user-" + ParseUser.getCurrentUser().getObjectId(), true);
                    acl.setRoleWriteAccess("user-" + ParseUser.getCurrentUser().getObjectId(), true);
                } else {
                    acl.setRoleReadAccess("user-" + mCurrentUser.getRemoteId(), true);
                    acl.setRoleWriteAccess("user-" + mCurrentUser.getRemoteId(), true);
                }
            }
            po.setACL(acl);
        }

        // A known remote id makes save() update that object; without one Parse creates a new
        // object and assigns its id.
        if (routeAddress.getRemoteId() != null) {
            po.setObjectId(routeAddress.getRemoteId());
        }

        // Synchronous save that throws ParseException on failure, so nothing is returned for a
        // stop that was not stored.
        po.save();

        result.setRemoteId(po.getObjectId());
        result.setLocalUri(routeAddress.getUri());
        return result;
    }
}
