/*
 * Robolectric tests that drive the main activity as a user would. The first test seeds two
 * addresses and two routes directly into the content provider. It then uses the bottom tabs,
 * toolbar search, add button and long-press selection to create, combine and delete rows, checking
 * both the lists and the stored records. The second test signs in through the full start-up path,
 * opens each options-menu screen, and checks that the sync item stays disabled with a busy title
 * until the requested syncs have run.
 */
package io.vrp.intelligentrouting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import io.vrp.intelligentrouting.address.AddressActivity;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Address;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.Route;
import io.vrp.intelligentrouting.db.models.RouteAddress;
import io.vrp.intelligentrouting.route.RouteActivity;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen: tabs, search, add button, multi-select actions and the sync item. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        // Clears the cached database helper, Volley queue and sync adapter before any activity is
        // built, so each test starts as if in a new process.
        Host.reset();
    }

    @After
    public void tearDown() {
        // Waits for outstanding syncs before Parse is logged out and destroyed, so no sync thread
        // is still using it.
        Host.tearDown();
    }

    /**
     * Switching tabs may replace the RecyclerView. The first wait therefore ends when either a new
     * view appears or the old one already holds the row count. The second wait, on whichever view
     * is now shown, also requires the rows to be laid out, so that getChildAt indexes are valid.
     */
    private static RecyclerView showTab(MainActivity main, int tab, int rows) {
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(tab);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        Host.idleUntil(() -> main.findViewById(R.id.recycler_view) != list || list.getAdapter().getItemCount() == rows, 10000);
        RecyclerView shown = main.findViewById(R.id.recycler_view);
        Host.idleUntil(() -> shown.getAdapter().getItemCount() == rows && shown.getChildCount() == rows, 10000);
        return shown;
    }

    private static void search(MainActivity main, String text) {
        // The search field is the action view of the toolbar's search item; a query set with
        // submit false filters the list as typing would.
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        ((SearchView) item.getActionView()).setQuery(text, false);
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the dialog's button posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabsListSearchAddAndActOnSelectedRows() {
        ContentResolver resolver = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver();
        // Both addresses are stored as pending upload, the state the address screen saves with.
        Uri alpha = Host.insertAddress(resolver, "Alpha Shop");
        Uri beta = Host.insertAddress(resolver, "Beta Store");
        // Monday has two stops and Tuesday one.
        Host.insertRoute(resolver, "Monday", "A", "B");
        Host.insertRoute(resolver, "Tuesday", "C");
        // Launched without signing in, so the lists come only from the local provider.
        MainActivity main = Host.launch();

        RecyclerView addresses = showTab(main, 2, 2);
        assertEquals(main.getString(R.string.title_addresses), ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
        search(main, "Alp");
        // "Alp" matches only Alpha Shop.
        Host.idleUntil(() -> addresses.getAdapter().getItemCount() == 1, 10000);
        search(main, "");
        // Waiting for the child count as well ensures both rows are laid out again before they are
        // clicked.
        Host.idleUntil(() -> addresses.getAdapter().getItemCount() == 2 && addresses.getChildCount() == 2, 10000);

        main.findViewById(R.id.fab_add).performClick();
        Intent add = Host.nextStarted(main, AddressActivity.class);
        assertEquals(Intent.ACTION_INSERT, add.getAction());

        // two addresses become the stops of a new route, opened for editing
        addresses.getChildAt(0).performLongClick();
        // The long press starts selection on the first row; a plain click then adds the second row
        // to it.
        addresses.getChildAt(1).performClick();
        main.findViewById(R.id.action_create_route).performClick();
        Intent edit = Host.nextStarted(main, RouteActivity.class);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        List<RouteAddress> stops = Route.getRoute(main, edit.getData()).getRouteAddresses(main);
        assertEquals(2, stops.size());
        // The stops follow the list order of the selection: Alpha at position 0, Beta at position
        // 1.
        assertEquals(ContentUris.parseId(alpha), (long) stops.get(0).getAddressId());
        assertEquals(ContentUris.parseId(beta), (long) stops.get(1).getAddressId());

        // deleting an address marks it and drops it from the list
        Host.idleUntil(() -> addresses.getChildCount() == 2, 10000);
        // Deleting only marks the row: it stays stored with toDelete set and remains pending
        // upload, while the list hides it.
        addresses.getChildAt(0).performLongClick();
        main.findViewById(R.id.action_delete).performClick();
        confirm();
        Host.idleUntil(() -> addresses.getAdapter().getItemCount() == 1, 10000);
        Address deleted = Address.getAddress(main, alpha);
        assertTrue(deleted.getToDelete());
        assertEquals(Common.SyncState.localUpdated, deleted.getSyncState());

        // routes: a route from the two routes, then both deleted
        RecyclerView routes = showTab(main, 1, 3);
        // The routes tab holds three rows: the route just created plus Monday and Tuesday.
        routes.getChildAt(1).performLongClick();
        routes.getChildAt(2).performClick();
        main.findViewById(R.id.action_create_route).performClick();
        // Combining routes asks for confirmation, unlike creating a route from addresses.
        confirm();
        Intent combined = Host.nextStarted(main, RouteActivity.class);
        // The combined route holds the stops of both selected routes, three in all.
        assertEquals(3, Route.getRoute(main, combined.getData()).getRouteAddresses(main).size());

        // The combined route adds a fourth row, which must be laid out before row 0 is
        // long-pressed.
        Host.idleUntil(() -> routes.getAdapter().getItemCount() == 4 && routes.getChildCount() == 4, 10000);
        routes.getChildAt(0).performLongClick();
        main.findViewById(R.id.action_delete).performClick();
        confirm();
        Host.idleUntil(() -> routes.getAdapter().getItemCount() == 3, 10000);
        // Exactly one route is marked toDelete, which shows the delete marked the row rather than
        // removing it.
        try (Cursor c = resolver.query(IRContract.ROUTE_CONTENT_URI, null, "toDelete=1", null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void optionsMenuOpensItsScreensAndSyncIsBusyUntilItFinishes() {
        // signedIn goes through launcher, intro, sign-in and the start-up gate's first sync, so
        // the menu holds its signed-in items.
        MainActivity main = Host.signedIn();
        android.view.Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        main.onOptionsItemSelected(menu.findItem(R.id.action_inventory));
        Host.nextStarted(main, io.vrp.intelligentrouting.inventory.InventoryItemsActivity.class);
        main.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        Host.nextStarted(main, io.vrp.intelligentrouting.settings.SettingsActivity.class);
        main.onOptionsItemSelected(menu.findItem(R.id.open_pma_operator_guide));
        // The guide's target is outside the app, so the next started intent is read directly
        // rather than matched by class.
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        assertEquals(main.getString(R.string.operator_guide_url), guide.getDataString());

        MenuItem sync = menu.findItem(R.id.action_sync);
        main.onOptionsItemSelected(sync);
        // Right after the item is selected, before any idling, it already shows the busy state.
        assertFalse(sync.isEnabled());
        assertEquals(main.getString(R.string.action_sync_busy), sync.getTitle().toString());
        Host.awaitSyncs();
        // awaitSyncs only waits for the sync count to reach zero; the item is re-enabled once the
        // main looper reacts, hence the second wait.
        Host.idleUntil(sync::isEnabled, 10000);
        assertEquals(main.getString(R.string.action_sync), sync.getTitle().toString());
    }
}
