/*
 * Groups the delivery events for one stop, identified by an address ID, a route address ID or
 * both, and looks up the referenced record on demand. A lookup queries the content resolver with
 * the ID appended to the content URI, so addressId 42 queries ADDRESS_CONTENT_URI/42. It returns
 * null when the ID is null, the cursor is null or no row matches.
 */
package io.vrp.intelligentrouting.track;

import android.content.Context;
import android.database.Cursor;

import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Address;
import io.vrp.intelligentrouting.db.models.DeliveryEvent;
import io.vrp.intelligentrouting.db.models.RouteAddress;

import java.util.ArrayList;
import java.util.List;

public class TrackItem {
    private Long addressId;
    private Long routeAddressId;
    /**
     * The getter returns this live list, and TrackActivity edits it in place, replacing an entry
     * after a view and removing one after a delete.
     */
    private List<DeliveryEvent> deliveryEvents = new ArrayList<>();

    public List<DeliveryEvent> getDeliveryEvents() {
        return deliveryEvents;
    }

    public void setDeliveryEvents(List<DeliveryEvent> value) {
        deliveryEvents = value;
    }

    public Long getAddressId() {
        return addressId;
    }

    public void setAddressId(Long value) {
        addressId = value;
    }

    public Long getRouteAddressId() {
        return routeAddressId;
    }

    public void setRouteAddressId(Long routeAddressId) {
        this.routeAddressId = routeAddressId;
    }

	public void addDeliveryEvent(DeliveryEvent deliveryEvent) {
		deliveryEvents.add(deliveryEvent);
	}

	public Boolean hasDeliveryEvents() {
		return deliveryEvents.size() > 0;
	}

    /**
     * Queries on every call with no caching; the Address is built before the finally block closes
     * the cursor.
     */
    public Address getAddress(final Context context) {
        if (addressId == null) {
            return null;
        } else {
            Cursor c = null;
            try {
                c = context.getContentResolver().query(IRContract.ADDRESS_CONTENT_URI.buildUpon().appendPath(addressId.toString()).build(), null, null, null, null);
                if (c != null && c.moveToFirst())
                    return new Address(c);
                else
                    return null;
            } finally {
                if (c != null)
                    if (!c.isClosed())
                        c.close();
            }
        }
    }

    /**
     * Same lookup as getAddress, run against the route address URI.
     */
    public RouteAddress getRouteAddress(final Context context) {
        if (routeAddressId == null) {
            return null;
        } else {
            Cursor c = null;
            try {
                c = context.getContentResolver().query(IRContract.ROUTE_ADDRESS_CONTENT_URI.buildUpon().appendPath(routeAddressId.toString()).build(), null, null, null, null);
                if (c != null && c.moveToFirst())
                    return new RouteAddress(c);
                else
                    return null;
            } finally {
                if (c != null)
                    if (!c.isClosed())
                        c.close();
            }
        }
    }
}
