/*
 * Robolectric tests for RouteActivity and route sync. Helpers start the screen, call toolbar menu
 * items directly, confirm dialogs and answer the address picker with a JSON list of ids. They read
 * stops from the ListView and from the stored Route, idling the main looper after each step so
 * posted work runs first. The first test builds, reorders, reverses and optimises a route. The
 * second deletes a stop, opens the route from a calendar intent, then copies and deletes it. The
 * third pushes a local route, pulls one created on the backend and checks the notification raised
 * for it.
 */
package io.vrp.intelligentrouting.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import io.vrp.intelligentrouting.Backend;
import io.vrp.intelligentrouting.Host;
import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.address.SelectAddressesActivity;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Address;
import io.vrp.intelligentrouting.db.models.Route;
import io.vrp.intelligentrouting.db.models.RouteAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Routes: the route screen with its stops, the optimiser, the calendar and route sync. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        Host.reset();
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    /**
     * Inserts an address with a name and coordinates and returns its row id, which addStops passes
     * to the picker result.
     */
    private long address(String name, double lat, double lon) {
        Address a = new Address();
        a.setDisplayName(name);
        a.setLatitude(lat);
        a.setLongitude(lon);
        return ContentUris.parseId(resolver.insert(IRContract.ADDRESS_CONTENT_URI, a.getContentValues()));
    }

    /**
     * Starts RouteActivity with the given action and data (null for a new route) and runs pending
     * main-looper work so the form has loaded before checks.
     */
    private static RouteActivity open(String action, Uri data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteActivity.class).setAction(action).setData(data);
        RouteActivity a = Host.start(RouteActivity.class, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static MenuItem item(Activity a, int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Calls onOptionsItemSelected directly with the toolbar's own item instead of tapping it, then
     * idles.
     */
    private static void menu(Activity a, int id) {
        a.onOptionsItemSelected(item(a, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button on the most recent dialog, such as the copy or delete
     * confirmation.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks addresses in the picker the route screen opens, as the user would. */
    private static void addStops(RouteActivity route, long... ids) {
        // The create item opens SelectAddressesActivity for a result. The test answers with
        // RESULT_OK and the ids as a JSON array string under "addressIds"; for example, ids 3 and
        // 5 give "[3,5]".
        menu(route, R.id.action_create);
        Intent picker = Host.nextStarted(route, SelectAddressesActivity.class);
        JSONArray json = new JSONArray();
        for (long id : ids) {
            json.put(id);
        }
        shadowOf(route).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("addressIds", json.toString()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stop names the list shows, row by row ("Depot: A", "1: B", ...). */
    private static List<String> shownStops(RouteActivity route) {
        // Only rows laid out as children are read, so every stop must be on screen.
        ListView list = route.findViewById(R.id.list_route_addresses);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            String text = ((TextView) list.getChildAt(i).findViewById(R.id.text_display_name)).getText().toString();
            // Each label is cut after the first ": ", so "1: B" gives "B". A label without ": "
            // would lose its first character, since indexOf returns -1.
            names.add(text.substring(text.indexOf(": ") + 2));
        }
        return names;
    }

    private List<String> storedStops(Uri route) {
        List<String> names = new ArrayList<>();
        // Stops as stored, in the order getRouteAddresses returns them.
        for (RouteAddress ra : Route.getRoute(context, route).getRouteAddresses(context)) {
            names.add(ra.getDisplayName());
        }
        return names;
    }

    private static void drag(ListView list, int from, int to) {
        // Simulates dragging the grab handle of row `from` onto row `to`.
        View handle = list.getChildAt(from).findViewById(R.id.grabView);
        int[] at = new int[2];
        int[] listAt = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(listAt);
        // Touch coordinates are relative to the list: the handle's window position minus the
        // list's window position, plus half the handle's size, gives its centre.
        float x = at[0] - listAt[0] + handle.getWidth() / 2f;
        float y = at[1] - listAt[1] + handle.getHeight() / 2f;
        View target = list.getChildAt(to);
        // The target y is the middle of the destination row; for example, a row at top 100 with
        // height 60 gives 130.
        float toY = target.getTop() + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, move and up events are 50 ms apart and share one x, so only the vertical position
        // changes.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void createReorderReverseAndOptimiseARoute() {
        // on a line across 26°E: the shortest tour is A, C, D, B (4.0°; the order entered is 6.0°)
        long a = address("A", -25.70, 25.00);
        // All four stops share latitude -25.70, so leg lengths are longitude gaps. The entered
        // order A, B, C, D is 2.0 + 1.5 + 1.0 + 1.5 back to A = 6.0. The order A, C, D, B is 0.5 +
        // 1.0 + 0.5 + 2.0 = 4.0.
        long b = address("B", -25.70, 27.00);
        long c = address("C", -25.70, 25.50);
        long d = address("D", -25.70, 26.50);

        RouteActivity create = open(Intent.ACTION_INSERT, null);
        // A new route's name field starts with the suggested name for a null route.
        assertEquals(Route.getSuggestedDisplayName(create, null), ((EditText) create.findViewById(R.id.edit_text_display_name)).getText().toString());
        addStops(create, a, b);
        // two stops: nothing to optimise
        create.onPrepareOptionsMenu(((Toolbar) create.findViewById(R.id.toolbar)).getMenu());
        // onPrepareOptionsMenu is called by hand just above, so the enabled states reflect the two
        // stops.
        assertFalse(item(create, R.id.action_route_optimise).isEnabled());
        addStops(create, c);
        menu(create, R.id.action_accept);
        // Accepting a new route finishes the screen and returns the created route's URI as the
        // result data.
        assertTrue(create.isFinishing());
        Uri uri = shadowOf(create).getResultIntent().getData();
        // Stops are stored in the order they were picked.
        assertEquals(java.util.Arrays.asList("A", "B", "C"), storedStops(uri));

        // recreated (say, the screen turns), the screen still edits the list it shows
        RouteActivity edit = Host.startRecreated(RouteActivity.class,
                new Intent(context, RouteActivity.class).setAction(Intent.ACTION_EDIT).setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = edit.findViewById(R.id.list_route_addresses);
        // Waits for the three stored stops to be laid out before dragging.
        Host.idleUntil(() -> list.getChildCount() == 3, 5000);
        // Row 2 (C) is dropped on row 1 (B), giving A, C, B.
        drag(list, 2, 1);
        assertEquals(java.util.Arrays.asList("A", "C", "B"), shownStops(edit));

        menu(edit, R.id.action_route_reverse);
        // Reverse keeps the first stop, the depot, in place and reverses the rest: A, C, B becomes
        // A, B, C.
        assertEquals(java.util.Arrays.asList("A", "B", "C"), shownStops(edit));

        addStops(edit, d);
        menu(edit, R.id.action_route_optimise);
        // Optimising finishes after the menu call returns, so the list is polled for up to 10 s
        // for the 4.0 tour.
        Host.idleUntil(() -> shownStops(edit).equals(java.util.Arrays.asList("A", "C", "D", "B")), 10000);
        menu(edit, R.id.action_accept);
        assertEquals(java.util.Arrays.asList("A", "C", "D", "B"), storedStops(uri));
        // Accepting an existing route keeps the screen open and turns the form read-only.
        assertFalse(edit.findViewById(R.id.edit_text_display_name).isEnabled());
        // edited and accepted again on the same screen, the added stop is stored once
        edit.findViewById(R.id.fab_edit).performClick();
        // Editing and accepting again with no change must not store D a second time.
        menu(edit, R.id.action_accept);
        assertEquals(java.util.Arrays.asList("A", "C", "D", "B"), storedStops(uri));
    }

    @Test
    public void copyDeleteAndOpenFromTheCalendar() {
        // Host.insertRoute makes a route named Friday with stops S1, S2 and S3 in that order.
        Uri uri = Host.insertRoute(resolver, "Friday", "S1", "S2", "S3");
        // S2 was uploaded, so deleting it in the route screen marks it instead of removing it
        RouteAddress uploaded = Route.getRoute(context, uri).getRouteAddresses(context).get(1);
        // Stop index 1 is S2; giving it a remote id and writing it back makes it count as
        // uploaded.
        uploaded.setRemoteId("remoteS2");
        resolver.update(uploaded.getUri(), uploaded.getContentValues(), null, null);
        RouteActivity edit = open(Intent.ACTION_EDIT, uri);
        ListView stops = edit.findViewById(R.id.list_route_addresses);
        Host.idleUntil(() -> stops.getChildCount() == 3, 5000);
        // Opens the context menu for S2's row. The shadow shows it as an AlertDialog whose list
        // holds MenuItems, and the delete entry is clicked by its id.
        stops.showContextMenuForChild(stops.getChildAt(1));
        AlertDialog contextMenu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = contextMenu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == R.id.action_delete) {
                items.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        menu(edit, R.id.action_accept);
        // A fresh view screen shows only S1 and S3.
        assertEquals(java.util.Arrays.asList("S1", "S3"), shownStops(open(Intent.ACTION_VIEW, uri)));

        Intent calendar = new Intent(CalendarContract.ACTION_HANDLE_CUSTOM_EVENT)
                .putExtra(CalendarContract.EXTRA_CUSTOM_APP_URI, uri.toString());
        // The calendar's custom-event intent carries the route URI as text in
        // EXTRA_CUSTOM_APP_URI; setting the class delivers it straight to RouteActivity.
        calendar.setClass(context, RouteActivity.class);
        RouteActivity fromCalendar = Host.start(RouteActivity.class, calendar);
        shadowOf(Looper.getMainLooper()).idle();
        // The route behind that URI is loaded, so its name shows.
        assertEquals("Friday", ((EditText) fromCalendar.findViewById(R.id.edit_text_display_name)).getText().toString());

        RouteActivity view = open(Intent.ACTION_VIEW, uri);
        menu(view, R.id.action_copy);
        // Copying asks for confirmation, then starts RouteActivity editing the copy. The copy
        // holds only the stops not marked for deletion.
        confirm();
        Intent copy = Host.nextStarted(view, RouteActivity.class);
        assertEquals(Intent.ACTION_EDIT, copy.getAction());
        assertEquals(java.util.Arrays.asList("S1", "S3"), storedStops(copy.getData()));

        menu(view, R.id.action_delete);
        confirm();
        // Deleting marks the route toDelete and leaves no live stop rows for it.
        assertTrue(Route.getRoute(context, uri).getToDelete());
        try (android.database.Cursor c = resolver.query(IRContract.ROUTE_ADDRESS_CONTENT_URI, null, "routeId=? AND toDelete=0",
                new String[]{String.valueOf(ContentUris.parseId(uri))}, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void routesSyncBothWaysAndANewRouteForTheDeviceIsNotified() throws Exception {
        Host.signedIn();
        String tag = UUID.randomUUID().toString().substring(0, 6);
        // The local route and its two stops are marked localUpdated, and the route is tied to this
        // device, so the sync pushes all three.
        Uri local = Host.insertRoute(resolver, "Local " + tag, "L1", "L2");
        Route r = Route.getRoute(context, local);
        r.setSyncState(io.vrp.intelligentrouting.db.models.Common.SyncState.localUpdated);
        r.setLoggingDeviceId(Utils.getCurrentLoggingDevice(context).getId());
        resolver.update(local, r.getContentValues(), null, null);
        for (RouteAddress ra : r.getRouteAddresses(context)) {
            ra.setSyncState(io.vrp.intelligentrouting.db.models.Common.SyncState.localUpdated);
            resolver.update(ra.getUri(), ra.getContentValues(), null, null);
        }

        // the office plans a route for this device
        String device = Utils.getCurrentLoggingDevice(context).getRemoteId();
        // The backend route is readable and writable by a role named from this device's deviceId,
        // and routeDate uses the backend's typed date form.
        JSONObject acl = new JSONObject().put("role:loggingDevice-" + Utils.getCurrentLoggingDevice(context).getDeviceId(),
                new JSONObject().put("read", true).put("write", true));
        JSONObject planned = Backend.create("Route", new JSONObject().put("displayName", "Planned " + tag).put("syncState", "active")
                .put("routeDate", new JSONObject().put("__type", "Date").put("iso", "2030-01-01T08:00:00.000Z"))
                .put("loggingDevice", Backend.pointer("LoggingDevice", device)).put("ACL", acl));
        Backend.create("RouteAddress", new JSONObject().put("displayName", "P1").put("sequence", 0).put("syncState", "active")
                .put("route", Backend.pointer("Route", planned.getString("objectId"))).put("ACL", acl));

        // One requested sync both pushes the local route and pulls the planned one.
        Utils.requestSync(context);
        Host.awaitSyncs();

        JSONObject pushed = Backend.find("Route", new JSONObject().put("displayName", "Local " + tag)).getJSONObject(0);
        // The pushed route's two stops point at its new objectId.
        assertEquals(2, Backend.find("RouteAddress", new JSONObject().put("route", Backend.pointer("Route", pushed.getString("objectId")))).length());
        Route arrived = null;
        // The planned route arrives locally with its remoteId set to the backend objectId.
        try (android.database.Cursor c = resolver.query(IRContract.ROUTE_CONTENT_URI, null, "remoteId=?", new String[]{planned.getString("objectId")}, null)) {
            assertTrue(c.moveToFirst());
            arrived = new Route(c);
        }
        assertEquals("P1", arrived.getRouteAddresses(context).get(0).getDisplayName());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id 3 must have been posted once the route planned for this device
        // arrived.
        assertNotNull(shadowOf(nm).getNotification(3));
    }
}
