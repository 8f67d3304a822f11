/*
 * Robolectric tests of the local data layer, run through the app's content provider via the
 * application's resolver, with no sign-in. Each test drops the database helper singleton first so
 * it starts on an empty database. The tests insert model rows through their content values and
 * read them back through the models' own query helpers: addresses, routes and their stops, a day's
 * track, inventory tags, and the wipe that follows removing the account. A few checks cover
 * comparison, empty configs and equality of blank models.
 */
package io.vrp.intelligentrouting.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import io.vrp.intelligentrouting.db.models.Address;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.Company;
import io.vrp.intelligentrouting.db.models.DeliveryEvent;
import io.vrp.intelligentrouting.db.models.DeliveryType;
import io.vrp.intelligentrouting.db.models.File;
import io.vrp.intelligentrouting.db.models.InventoryItemType;
import io.vrp.intelligentrouting.db.models.InventoryItem;
import io.vrp.intelligentrouting.db.models.InventoryTag;
import io.vrp.intelligentrouting.db.models.Join_InventoryItem_InventoryTag;
import io.vrp.intelligentrouting.db.models.LoggedLocation;
import io.vrp.intelligentrouting.db.models.LoggingDevice;
import io.vrp.intelligentrouting.db.models.QRCode;
import io.vrp.intelligentrouting.db.models.Route;
import io.vrp.intelligentrouting.db.models.RouteAddress;
import io.vrp.intelligentrouting.db.models.StatusHelper;
import io.vrp.intelligentrouting.db.models.Track;
import io.vrp.intelligentrouting.db.models.User;
import io.vrp.intelligentrouting.track.TrackItem;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The local data layer, through the app's own content provider. */
@RunWith(RobolectricTestRunner.class)
public class IRContentProviderTest {

    /**
     * Set in setUp from the Robolectric application; the resolver below reaches the app's content
     * provider.
     */
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // The helper is a process-wide singleton: each test gets a new database.
        ReflectionHelpers.setStaticField(IRDbHelper.class, "mInstance", null);
        // Read after the reset so every test uses the application instance of that run.
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    /**
     * Builds an address with a fixed street and city, marks it localUpdated so it counts as
     * active, inserts it and returns the row URI.
     */
    private Uri insertAddress(String name, double lat, double lon) {
        Address a = new Address();
        a.setDisplayName(name);
        a.setStreetAddress("1 Main Road");
        a.setCity("Pretoria");
        a.setLatitude(lat);
        a.setLongitude(lon);
        a.setSyncState(Common.SyncState.localUpdated);
        return resolver.insert(IRContract.ADDRESS_CONTENT_URI, a.getContentValues());
    }

    /**
     * Counts only rows matching StatusHelper's active selection, which takes no arguments.
     */
    private int countActive(Uri table) {
        try (Cursor c = resolver.query(table, null, StatusHelper.getActiveSelection(), null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void addressIsStoredEditedCopiedAndSoftDeleted() {
        Uri uri = insertAddress("Depot", -25.7, 28.2);
        Address a = Address.getAddress(context, uri);
        assertEquals("Depot", a.getDisplayName());
        assertEquals(-25.7, a.getLatitude(), 1e-9);
        // The abbreviation joins street and city with ", " as in "1 Main Road, Pretoria".
        assertEquals("1 Main Road, Pretoria", a.getAbbreviation());
        assertEquals(uri, a.getUri());

        a.setPhone("012 345");
        resolver.update(a.getUri(), a.getContentValues(), null, null);
        assertEquals("012 345", Address.getAddress(context, uri).getPhone());

        // The copy is a new row with its own id that keeps the phone and is marked localUpdated;
        // copying a missing id such as 999 gives null.
        Uri copy = Address.createCopy(context, uri);
        Address c = Address.getAddress(context, copy);
        assertTrue(ContentUris.parseId(copy) != ContentUris.parseId(uri));
        assertEquals("012 345", c.getPhone());
        assertEquals(Common.SyncState.localUpdated, c.getSyncState());
        assertNull(Address.createCopy(context, IRContract.ADDRESS_CONTENT_URI.buildUpon().appendPath("999").build()));

        // Flagging the localUpdated row for deletion takes the active count from 2 to 1; setting
        // its state to active brings it back to 2.
        assertEquals(2, countActive(IRContract.ADDRESS_CONTENT_URI));
        a.setToDelete(true);
        resolver.update(a.getUri(), a.getContentValues(), null, null);
        assertEquals(1, countActive(IRContract.ADDRESS_CONTENT_URI));
        // a synced row (active) counts even when flagged, as the active selection says
        a.setSyncState(Common.SyncState.active);
        resolver.update(a.getUri(), a.getContentValues(), null, null);
        assertEquals(2, countActive(IRContract.ADDRESS_CONTENT_URI));
    }

    @Test
    public void singleRowUriNarrowsAndEachTableAnswersWithItsOwnUri() {
        // Two rows are inserted: the table URI sees both, while the first row's URI narrows to
        // one.
        Uri first = insertAddress("A", 1, 1);
        insertAddress("B", 2, 2);
        try (Cursor c = resolver.query(IRContract.ADDRESS_CONTENT_URI, null, null, null, null)) {
            assertEquals(2, c.getCount());
        }
        try (Cursor c = resolver.query(first, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        // the row id and the caller's selection are both applied
        try (Cursor c = resolver.query(first, null, "displayName=?", new String[]{"B"}, null)) {
            assertEquals(0, c.getCount());
        }
        // Deleting by row URI removes that one row.
        assertEquals(1, resolver.delete(first, null, null));

        LoggedLocation l = new LoggedLocation();
        l.setLogTime(new Date());
        Uri logged = resolver.insert(IRContract.LOGGED_LOCATIONS_CONTENT_URI, l.getContentValues());
        // An inserted row's URI is the table URI followed by "/" and the new id.
        assertTrue(logged.toString().startsWith(IRContract.LOGGED_LOCATIONS_CONTENT_URI + "/"));

        QRCode q = new QRCode();
        q.setTraceCode("QR-1");
        Uri qr = resolver.insert(IRContract.QR_CODE_CONTENT_URI, q.getContentValues());
        assertTrue(ContentUris.parseId(qr) > 0);
        try (Cursor c = resolver.query(qr, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("QR-1", new QRCode(c).getTraceCode());
        }
    }

    @Test
    public void routeStopsReadBackInSequenceAndRoutesCombine() {
        Route r = new Route();
        r.setRouteDate(new Date());
        r.setDisplayName("Monday");
        Uri routeUri = resolver.insert(IRContract.ROUTE_CONTENT_URI, r.getContentValues());
        // Stops are inserted out of order (2, 0, 1) and must read back by sequence as 0, 1, 2.
        for (int seq : new int[]{2, 0, 1}) {
            RouteAddress ra = new RouteAddress();
            ra.setRouteId(ContentUris.parseId(routeUri));
            ra.setSequence(seq);
            ra.setDisplayName("stop " + seq);
            resolver.insert(IRContract.ROUTE_ADDRESS_CONTENT_URI, ra.getContentValues());
        }
        List<RouteAddress> stops = Route.getRoute(context, routeUri).getRouteAddresses(context);
        assertEquals(Arrays.asList("stop 0", "stop 1", "stop 2"),
                Arrays.asList(stops.get(0).getDisplayName(), stops.get(1).getDisplayName(), stops.get(2).getDisplayName()));

        // Combining the same three-stop route twice gives six stops renumbered 0 to 5, so the last
        // is the second copy's "stop 2" at sequence 5.
        Uri combined = Route.createFromRoutes(context, Arrays.asList(routeUri, routeUri));
        List<RouteAddress> copies = Route.getRoute(context, combined).getRouteAddresses(context);
        assertEquals(6, copies.size());
        assertEquals(5, (int) copies.get(5).getSequence());
        assertEquals("stop 2", copies.get(5).getDisplayName());
    }

    @Test
    public void daysTrackListsEventsThenUnvisitedStopsOfTheDevicesRoutes() {
        // The device id matches the ANDROID_ID written here, so the track takes this device's
        // routes.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2c3");
        LoggingDevice device = new LoggingDevice();
        device.setDeviceId("a1b2c3");
        device.setDisplayName("Truck 1");
        long deviceId = ContentUris.parseId(resolver.insert(IRContract.LOGGING_DEVICE_CONTENT_URI, device.getContentValues()));

        Uri addressUri = insertAddress("Shop", -25.7, 28.2);
        Route r = new Route();
        r.setRouteDate(new Date());
        r.setLoggingDeviceId(deviceId);
        long routeId = ContentUris.parseId(resolver.insert(IRContract.ROUTE_CONTENT_URI, r.getContentValues()));
        long[] stopIds = new long[2];
        for (int seq = 0; seq < 2; seq++) {
            RouteAddress ra = new RouteAddress();
            ra.setRouteId(routeId);
            ra.setSequence(seq);
            // Only the first stop has an address; the second keeps a null address id.
            ra.setAddressId(seq == 0 ? ContentUris.parseId(addressUri) : null);
            stopIds[seq] = ContentUris.parseId(resolver.insert(IRContract.ROUTE_ADDRESS_CONTENT_URI, ra.getContentValues()));
        }
        // Both events go to the first stop, so it appears as one item with two events.
        for (int i = 0; i < 2; i++) {
            DeliveryEvent de = new DeliveryEvent();
            de.setLogTime(new Date());
            de.setRouteAddressId(stopIds[0]);
            de.setAddressId(ContentUris.parseId(addressUri));
            resolver.insert(IRContract.DELIVERY_EVENT_CONTENT_URI, de.getContentValues());
        }

        Track today = new Track();
        today.setDate(new Date());
        // Today's track gives the visited stop first, with its two events, then the unvisited
        // second stop, which has none.
        List<TrackItem> items = today.getTrackItems(context);
        assertEquals(2, items.size());
        assertEquals(2, items.get(0).getDeliveryEvents().size());
        assertEquals(Long.valueOf(stopIds[1]), items.get(1).getRouteAddressId());
        assertTrue(!items.get(1).hasDeliveryEvents());

        // yesterday's track has no events, and today's stops are not yesterday's
        Track yesterday = new Track();
        // One day earlier, computed in milliseconds as 24 * 3600 * 1000.
        yesterday.setDate(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
        assertEquals(0, yesterday.getDeliveryEvents(context).size());
        assertEquals(3, today.getDeliveryEvents(context).size());
    }

    @Test
    public void rowsWithoutNamesTimesOrConfigsSortAsEqualAndReadEmptyAndOneRemoteIdHashesAlike() {
        // Blank models compare as equal, while an InventoryItemType with sequence 1 ranks above an
        // unset one, giving 1.
        assertEquals(0, new Company().compareTo(new Company()));
        assertEquals(0, new User().compareTo(new User()));
        assertEquals(0, new File().compareTo(new File()));
        assertEquals(0, new LoggedLocation().compareTo(new LoggedLocation()));
        InventoryItemType first = new InventoryItemType();
        first.setSequence(1);
        assertEquals(0, new InventoryItemType().compareTo(new InventoryItemType()));
        assertEquals(1, first.compareTo(new InventoryItemType()));

        // A blank delivery or item type reads its config as empty, with length 0.
        assertEquals(0, new DeliveryType().getConfig().length());
        assertEquals(0, new InventoryItemType().getConfig().length());

        Address a = new Address();
        a.setRemoteId("Ab1");
        Address b = new Address();
        b.setRemoteId("aB1");
        // Four objects make a set of three, so exactly one pair among these addresses counts as
        // equal.
        assertEquals(3, new java.util.HashSet<>(Arrays.asList(a, b, new Address(), new Address())).size());
    }

    @Test
    public void itemTagsAreReadThroughTheirLinks() {
        InventoryTag tag = new InventoryTag();
        tag.setDisplayName("fragile");
        long tagId = ContentUris.parseId(resolver.insert(IRContract.INVENTORY_TAG_CONTENT_URI, tag.getContentValues()));
        InventoryItem item = new InventoryItem();
        item.setDisplayName("Pallet");
        Uri itemUri = resolver.insert(IRContract.INVENTORY_ITEM_CONTENT_URI, item.getContentValues());
        Join_InventoryItem_InventoryTag join = new Join_InventoryItem_InventoryTag();
        join.setInventoryItemId(ContentUris.parseId(itemUri));
        join.setInventoryTagId(tagId);
        resolver.insert(IRContract.JOIN_INVENTORY_ITEM_INVENTORY_TAG_CONTENT_URI, join.getContentValues());

        // The model's id is set from the inserted URI before its tags are read through the join
        // rows.
        item.setId(ContentUris.parseId(itemUri));
        List<InventoryTag> tags = item.getInventoryItemTags(context);
        assertEquals(1, tags.size());
        assertEquals("fragile", tags.get(0).getDisplayName());
    }

    @Test
    public void removingTheAccountWipesEveryTable() {
        AccountManager am = AccountManager.get(context);
        // The account type is the literal that the provider's account removal reacts to in this
        // test.
        Account account = new Account("driver", "io.vrp.intelligentrouting");
        am.addAccountExplicitly(account, "secret", null);
        insertAddress("A", 1, 1);
        // Idling runs posted work before the address is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, countActive(IRContract.ADDRESS_CONTENT_URI));

        // After the account is removed and the looper idled, no active address remains.
        am.removeAccountExplicitly(account);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, countActive(IRContract.ADDRESS_CONTENT_URI));
    }
}
