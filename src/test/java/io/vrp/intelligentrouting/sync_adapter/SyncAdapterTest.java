/*
 * Exercises the sync adapter end to end. Tests insert rows through the content resolver marked
 * localUpdated, call sync() to request a sync and wait for it, then compare local rows with what
 * Backend finds on the server. insert() and remoteId() work as a pair: a row goes in with a local
 * _id, and after a successful sync its remoteId column names the server object that assertions
 * look up. The tests cover pushing every row kind with its pointers and relations, pulling
 * renames, deletions, changed pointers and more than a thousand rows, per-day track counts, and
 * two failures in which rows must stay localUpdated. setUp signs in before each test, so each one
 * runs as the default user with a current logging device.
 */
package io.vrp.intelligentrouting.sync_adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;

import io.vrp.intelligentrouting.Backend;
import io.vrp.intelligentrouting.Host;
import io.vrp.intelligentrouting.HostContentResolver;
import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.IRLog;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Address;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.DeliveryEvent;
import io.vrp.intelligentrouting.db.models.DeliveryEvent_File_Xref;
import io.vrp.intelligentrouting.db.models.File;
import io.vrp.intelligentrouting.db.models.InventoryItem;
import io.vrp.intelligentrouting.db.models.InventoryItemType;
import io.vrp.intelligentrouting.db.models.InventoryTag;
import io.vrp.intelligentrouting.db.models.Join_InventoryItem_InventoryTag;
import io.vrp.intelligentrouting.db.models.LoggedLocation;
import io.vrp.intelligentrouting.db.models.Route;
import io.vrp.intelligentrouting.db.models.RouteAddress;
import io.vrp.intelligentrouting.db.models.User;

import java.io.FileOutputStream;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The sync adapter, run as Android's sync manager runs it, against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncAdapterTest {

    private Context context;
    private ContentResolver resolver;
    /**
     * Per-test random prefix set in setUp, used in display names, notes and providers so that
     * server queries find only this test's rows.
     */
    private String tag;

    @Before
    public void setUp() {
        Host.reset();
        // Host.signedIn returns the context the tests use; the current user and logging device
        // read later come from this sign-in.
        context = Host.signedIn();
        resolver = context.getContentResolver();
        tag = UUID.randomUUID().toString().substring(0, 8);
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    /**
     * Each row is stamped localUpdated with the current time, the pending state the pushing tests
     * rely on and the failure tests expect to survive; the new _id is parsed from the returned row
     * URI.
     */
    private long insert(Uri table, Common row) {
        row.setSyncState(Common.SyncState.localUpdated);
        row.setUpdatedAt(new Date());
        return ContentUris.parseId(resolver.insert(table, row.getContentValues()));
    }

    private String remoteId(Uri table, long id) {
        // Reads the remoteId column of one row; it holds the server objectId once a sync has
        // pushed the row. The moveToFirst result is ignored, so the row must exist.
        try (Cursor c = resolver.query(ContentUris.withAppendedId(table, id), null, null, null, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndex("remoteId"));
        }
    }

    /** The first stop of a new route of today's for this device; the caller fills in the rest. */
    private RouteAddress stopOnNewRoute() {
        // The route is inserted first because the stop needs its local id as routeId; the stop is
        // returned uninserted so each test can set its address, coordinates or delivery type
        // before inserting it.
        Route r = new Route();
        r.setRouteDate(new Date());
        r.setDisplayName("Route " + tag);
        r.setLoggingDeviceId(Utils.getCurrentLoggingDevice(context).getId());
        RouteAddress stop = new RouteAddress();
        stop.setRouteId(insert(IRContract.ROUTE_CONTENT_URI, r));
        stop.setSequence(0);
        stop.setDisplayName("Stop " + tag);
        return stop;
    }

    private void sync() {
        // Requesting a sync and then waiting on Host.awaitSyncs makes each call synchronous from
        // the test's view, so every assertion after it sees a finished run.
        Utils.requestSync(context);
        Host.awaitSyncs();
    }

    private static JSONObject where(String key, Object value) throws Exception {
        // Builds a one-key equality clause for Backend.find; for example where("provider", tag)
        // gives {"provider": tag}.
        return new JSONObject().put(key, value);
    }

    @Test
    public void manualSyncPushesEveryKindOfRowAndPullsTheServers() throws Exception {
        User user = Utils.getCurrentUser(context);

        Address a = new Address();
        a.setDisplayName("Shop " + tag);
        a.setLatitude(-25.7);
        a.setLongitude(28.2);
        // The address stores the user's remoteId as createdBy, while the file, event and location
        // below use the user's local id.
        a.setCreatedBy(user.getRemoteId());
        long addressId = insert(IRContract.ADDRESS_CONTENT_URI, a);

        RouteAddress stop = stopOnNewRoute();
        stop.setAddressId(addressId);
        stop.setLatitude(-25.7);
        stop.setLongitude(28.2);
        long stopId = insert(IRContract.ROUTE_ADDRESS_CONTENT_URI, stop);

        // A real 64x64 JPEG is written so the file row has readable bytes to upload;
        // aPhotoThatCannotBeReadStaysPendingAndFailsTheSync covers the unreadable case.
        java.io.File jpeg = new java.io.File(context.getCacheDir(), "photo.jpg");
        try (FileOutputStream os = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        File f = new File();
        f.setDisplayName("ir_img_" + tag + ".jpg");
        f.setLocalUri(Uri.fromFile(jpeg));
        f.setCreatedById(user.getId());
        long fileId = insert(IRContract.FILE_CONTENT_URI, f);

        DeliveryEvent de = new DeliveryEvent();
        de.setLogTime(new Date());
        // The event refers to the stop and address by local id and to the photo through a separate
        // xref row; on the server these become a routeAddress pointer and a files relation, both
        // checked after the sync.
        de.setRouteAddressId(stopId);
        de.setAddressId(addressId);
        de.setCreatedById(user.getId());
        de.setDeliveryData(new JSONObject().put("note", tag));
        de.setHasFiles(true);
        long eventId = insert(IRContract.DELIVERY_EVENT_CONTENT_URI, de);
        DeliveryEvent_File_Xref link = new DeliveryEvent_File_Xref();
        link.setDeliveryEventId(eventId);
        link.setFileId(fileId);
        insert(IRContract.DELIVERY_EVENT_FILE_XREFS_CONTENT_URI, link);

        LoggedLocation l = new LoggedLocation();
        l.setLogTime(new Date());
        l.setLatitude(-25.7);
        l.setLongitude(28.2);
        l.setCreatedById(user.getId());
        l.setProvider(tag);
        insert(IRContract.LOGGED_LOCATIONS_CONTENT_URI, l);
        // A remote log message is queued as well; after the sync exactly one Message with this
        // text must exist on the server.
        IRLog.writeRemoteMessage(context, "test", "message " + tag);

        // An item type with an empty fields config, a tag, an item pointing at the type by local
        // id, and a join row linking item and tag: each local id must turn into the matching
        // server pointer.
        InventoryItemType type = new InventoryItemType();
        type.setDisplayName("Type " + tag);
        type.setConfig(new JSONObject().put("fields", new JSONArray()));
        long typeId = insert(IRContract.INVENTORY_ITEM_TYPE_CONTENT_URI, type);
        InventoryTag itag = new InventoryTag();
        itag.setDisplayName("Tag " + tag);
        long tagId = insert(IRContract.INVENTORY_TAG_CONTENT_URI, itag);
        InventoryItem item = new InventoryItem();
        item.setDisplayName("Item " + tag);
        item.setInventoryItemTypeId(typeId);
        long itemId = insert(IRContract.INVENTORY_ITEM_CONTENT_URI, item);
        Join_InventoryItem_InventoryTag join = new Join_InventoryItem_InventoryTag();
        join.setInventoryItemId(itemId);
        join.setInventoryTagId(tagId);
        insert(IRContract.JOIN_INVENTORY_ITEM_INVENTORY_TAG_CONTENT_URI, join);

        // Comparing the finished-sync counter before and after proves a sync actually completed,
        // rather than awaitSyncs returning with nothing to wait for.
        int finishedBefore = HostContentResolver.FINISHED_SYNCS.get();
        sync();
        assertTrue(HostContentResolver.FINISHED_SYNCS.get() > finishedBefore);

        // Server checks follow the chain: the address by its remoteId, the route by its tagged
        // name, the stop by its route pointer (whose addressLocatorId must equal the address's
        // remoteId), then the event, whose routeAddress pointer must name that stop with className
        // RouteAddress.
        String addressRemote = remoteId(IRContract.ADDRESS_CONTENT_URI, addressId);
        assertEquals(1, Backend.find("Address", where("objectId", addressRemote)).length());
        JSONArray routes = Backend.find("Route", where("displayName", "Route " + tag));
        assertEquals(1, routes.length());
        JSONArray stops = Backend.find("RouteAddress", where("route", Backend.pointer("Route", routes.getJSONObject(0).getString("objectId"))));
        assertEquals(addressRemote, stops.getJSONObject(0).getString("addressLocatorId"));
        JSONObject event = Backend.find("DeliveryEvent", where("objectId", remoteId(IRContract.DELIVERY_EVENT_CONTENT_URI, eventId))).getJSONObject(0);
        assertEquals(stops.getJSONObject(0).getString("objectId"), event.getJSONObject("routeAddress").getString("objectId"));
        assertEquals("RouteAddress", event.getJSONObject("routeAddress").getString("className"));
        // A $relatedTo query lists the File objects in the event's "files" relation; there must be
        // exactly one, and it must carry an uploaded "file" field.
        JSONArray eventFiles = Backend.find("File", where("$relatedTo", new JSONObject()
                .put("object", Backend.pointer("DeliveryEvent", event.getString("objectId"))).put("key", "files")));
        assertEquals(1, eventFiles.length());
        assertTrue(eventFiles.getJSONObject(0).has("file"));
        assertEquals(1, Backend.find("LoggedLocation", where("provider", tag)).length());
        assertEquals(1, Backend.find("Message", where("message", "message " + tag)).length());
        JSONObject remoteItem = Backend.find("InventoryItem", where("displayName", "Item " + tag)).getJSONObject(0);
        assertEquals(remoteId(IRContract.INVENTORY_ITEM_TYPE_CONTENT_URI, typeId), remoteItem.getJSONObject("inventoryItemType").getString("objectId"));
        JSONObject remoteJoin = Backend.find("Join_InventoryItem_InventoryTag", where("inventoryItem", Backend.pointer("InventoryItem", remoteItem.getString("objectId")))).getJSONObject(0);
        assertEquals(remoteId(IRContract.INVENTORY_TAG_CONTENT_URI, tagId), remoteJoin.getJSONObject("inventoryTag").getString("objectId"));

        // pulled: the seeded item type
        try (Cursor c = resolver.query(IRContract.INVENTORY_ITEM_TYPE_CONTENT_URI, null, "displayName=?", new String[]{"Pallet"}, null)) {
            // A pull brings down the item type named "Pallet" that already exists on the server,
            // so exactly one local row must match.
            assertEquals(1, c.getCount());
        }
        // RESET_SYNC is read with a default of true, so false means the sync wrote it; the
        // last-sync stamp must parse to a time within the last 120000 ms (two minutes).
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("RESET_SYNC", true));
        assertTrue(Utils.getDateFormatForData().parse(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.prefs_key_last_sync_display), "")).getTime() > System.currentTimeMillis() - 120000);
    }

    @Test
    public void laterSyncPullsChangesAndDeletionsMadeOnTheServer() throws Exception {
        InventoryTag itag = new InventoryTag();
        itag.setDisplayName("Tag " + tag);
        long tagId = insert(IRContract.INVENTORY_TAG_CONTENT_URI, itag);
        // The first sync uploads the tag and fills its remoteId, which the server-side edits below
        // use.
        sync();
        String remote = remoteId(IRContract.INVENTORY_TAG_CONTENT_URI, tagId);

        // A rename made on the server must overwrite the local displayName at the next sync.
        Backend.update("InventoryTag", remote, new JSONObject().put("displayName", "Renamed " + tag));
        sync();

        try (Cursor c = resolver.query(ContentUris.withAppendedId(IRContract.INVENTORY_TAG_CONTENT_URI, tagId), null, null, null, null)) {
            c.moveToFirst();
            assertEquals("Renamed " + tag, new InventoryTag(c).getDisplayName());
        }

        // A server-side syncState of "deleted" must come down as the local state deleted; the
        // local row is still present, since the test reads it.
        Backend.update("InventoryTag", remote, new JSONObject().put("syncState", "deleted"));
        sync();
        try (Cursor c = resolver.query(ContentUris.withAppendedId(IRContract.INVENTORY_TAG_CONTENT_URI, tagId), null, null, null, null)) {
            c.moveToFirst();
            assertEquals(Common.SyncState.deleted, new InventoryTag(c).getSyncState());
        }

        // a stop's delivery type changed on the server comes down with its route
        RouteAddress stop = stopOnNewRoute();
        long routeId = stop.getRouteId();
        // The stop starts with the "Delivery" type; after it is pushed, the server points it at
        // Pickup's remote id, and the route's remarks are changed too. The next pull must map that
        // pointer back to Pickup's local _id.
        stop.setDeliveryTypeId(deliveryTypeId("Delivery"));
        long stopId = insert(IRContract.ROUTE_ADDRESS_CONTENT_URI, stop);
        sync();
        String pickup = remoteId(IRContract.DELIVERY_TYPE_CONTENT_URI, deliveryTypeId("Pickup"));
        Backend.update("RouteAddress", remoteId(IRContract.ROUTE_ADDRESS_CONTENT_URI, stopId),
                new JSONObject().put("deliveryType", Backend.pointer("DeliveryType", pickup)));
        Backend.update("Route", remoteId(IRContract.ROUTE_CONTENT_URI, routeId), new JSONObject().put("remarks", tag));
        sync();
        try (Cursor c = resolver.query(ContentUris.withAppendedId(IRContract.ROUTE_ADDRESS_CONTENT_URI, stopId), null, null, null, null)) {
            c.moveToFirst();
            assertEquals(deliveryTypeId("Pickup"), new RouteAddress(c).getDeliveryTypeId());
        }
    }

    /**
     * Looks up a delivery type's local _id by display name; the "Delivery" and "Pickup" rows must
     * already be local, otherwise getLong on the empty cursor throws.
     */
    private Long deliveryTypeId(String name) {
        try (Cursor c = resolver.query(IRContract.DELIVERY_TYPE_CONTENT_URI, null, "displayName=?", new String[]{name}, null)) {
            c.moveToFirst();
            return c.getLong(c.getColumnIndex("_id"));
        }
    }

    @Test
    public void firstSyncPullsMoreThanAThousandInventoryItems() throws Exception {
        JSONArray requests = new JSONArray();
        // 1001 items, one past 1000, which is the largest page a Parse query returns, so the pull
        // must page to bring down all of them.
        for (int i = 0; i < 1001; i++) {
            requests.put(new JSONObject().put("method", "POST").put("path", "/parse/classes/InventoryItem")
                    .put("body", new JSONObject().put("displayName", "Bulk " + tag).put("syncState", "active")));
        }
        // The batch response is an array with one result per request, each holding
        // success.objectId; the finally block uses these ids.
        JSONArray created = new JSONArray(Backend.call("POST", Backend.BASE + "/parse/batch", new JSONObject().put("requests", requests).toString()));
        try {
            sync();
            try (Cursor c = resolver.query(IRContract.INVENTORY_ITEM_CONTENT_URI, null, "displayName=?", new String[]{"Bulk " + tag}, null)) {
                assertEquals(1001, c.getCount());
            }
        } finally {
            // later tests' first syncs skip them
            JSONArray deletions = new JSONArray();
            // Each created item is set to syncState deleted even when the assertion fails, so no
            // active bulk items remain for later first syncs.
            for (int i = 0; i < created.length(); i++) {
                deletions.put(new JSONObject().put("method", "PUT").put("path", "/parse/classes/InventoryItem/"
                        + created.getJSONObject(i).getJSONObject("success").getString("objectId")).put("body", new JSONObject().put("syncState", "deleted")));
            }
            Backend.call("POST", Backend.BASE + "/parse/batch", new JSONObject().put("requests", deletions).toString());
        }
    }

    @Test
    public void tracksCountEachDaysRowsAndGoWhenTheyAreDeleted() throws Exception {
        // One event is dated 24 hours back and one has no log time; day is formatted yyyy-MM-dd to
        // match the Track date column, where only the dated event may be counted.
        Date yesterday = new Date(System.currentTimeMillis() - 24 * 3600 * 1000L);
        DeliveryEvent de = new DeliveryEvent();
        de.setLogTime(yesterday);
        de.setCreatedById(Utils.getCurrentUser(context).getId());
        de.setDeliveryData(new JSONObject().put("note", tag));
        long eventId = insert(IRContract.DELIVERY_EVENT_CONTENT_URI, de);
        DeliveryEvent undated = new DeliveryEvent();
        undated.setCreatedById(Utils.getCurrentUser(context).getId());
        undated.setDeliveryData(new JSONObject().put("note", "undated " + tag));
        insert(IRContract.DELIVERY_EVENT_CONTENT_URI, undated);
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(yesterday);

        sync();
        // A non-empty last-sync stamp shows the run succeeded, which the two failure tests below
        // contrast with.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.prefs_key_last_sync_display), "").isEmpty());
        try (Cursor c = resolver.query(IRContract.TRACK_CONTENT_URI, null, "date=?", new String[]{day}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(c.getColumnIndex("noOfDeliveryEvents")));
        }

        // deleted as the track screen deletes it
        android.content.ContentValues values = new android.content.ContentValues();
        // Marking the event toDelete and localUpdated queues the deletion; after the sync,
        // yesterday's track row must be gone entirely, not left with a zero count.
        values.put("toDelete", true);
        values.put("syncState", Common.SyncState.localUpdated.toString());
        resolver.update(ContentUris.withAppendedId(IRContract.DELIVERY_EVENT_CONTENT_URI, eventId), values, null, null);
        sync();
        try (Cursor c = resolver.query(IRContract.TRACK_CONTENT_URI, null, "date=?", new String[]{day}, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void aPhotoThatCannotBeReadStaysPendingAndFailsTheSync() throws Exception {
        File f = new File();
        f.setDisplayName("ir_img_" + tag + ".jpg");
        // The local URI points at a file that is never created, so the photo's bytes cannot be
        // read.
        f.setLocalUri(Uri.fromFile(new java.io.File(context.getCacheDir(), "missing-" + tag + ".jpg")));
        f.setCreatedById(Utils.getCurrentUser(context).getId());
        long fileId = insert(IRContract.FILE_CONTENT_URI, f);
        sync();
        try (Cursor c = resolver.query(ContentUris.withAppendedId(IRContract.FILE_CONTENT_URI, fileId), null, null, null, null)) {
            c.moveToFirst();
            // The row must stay localUpdated, no File with its name may reach the server, and the
            // last-sync stamp must stay empty, so the run is not recorded as a success.
            assertEquals(Common.SyncState.localUpdated, new File(c).getSyncState());
        }
        assertEquals(0, Backend.find("File", where("displayName", "ir_img_" + tag + ".jpg")).length());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.prefs_key_last_sync_display), "").isEmpty());
    }

    @Test
    public void unreachableServerFailsTheSyncAndLeavesRowsPending() throws Exception {
        InventoryTag itag = new InventoryTag();
        itag.setDisplayName("Tag " + tag);
        long tagId = insert(IRContract.INVENTORY_TAG_CONTENT_URI, itag);
        // A one-element array lets the anonymous receiver set a flag the test's condition can
        // read; the receiver sets it on the ACTION_SYNC_FAILED broadcast.
        final boolean[] failed = {false};
        context.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context c, android.content.Intent intent) {
                failed[0] = true;
            }
        }, new android.content.IntentFilter("io.vrp.intelligentrouting.ACTION_SYNC_FAILED"));

        // the session token no longer reaches a server: Parse and the services are on a closed port
        com.parse.ParseTestSupport.reset();
        // Parse is reinitialised against a closed local port with maxRetries 0, so every request
        // fails at once without retries while the session stays in place.
        com.parse.Parse.initialize(new com.parse.Parse.Configuration.Builder(context)
                .applicationId("intelligentrouting").server("http://127.0.0.1:9/parse/").maxRetries(0).build());
        sync();
        // Waits up to 10 s for the failure broadcast; after that the tag must still be
        // localUpdated, waiting for a later sync.
        Host.idleUntil(() -> failed[0], 10000);
        try (Cursor c = resolver.query(ContentUris.withAppendedId(IRContract.INVENTORY_TAG_CONTENT_URI, tagId), null, null, null, null)) {
            c.moveToFirst();
            assertEquals(Common.SyncState.localUpdated, new InventoryTag(c).getSyncState());
        }
    }
}
