/*
 * Robolectric tests of the address screen, the one- and many-address pickers and syncing to the
 * back end. Each test starts from Host.reset and ends with Host.tearDown. The helpers open the
 * screen with an action and data, select toolbar items, confirm the latest alert and type into
 * fields. After each UI step they idle the main looper, so posted work has run before the next
 * assertion. Service state is read back by remote id through Backend.find.
 */
package io.vrp.intelligentrouting.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.EditText;

import io.vrp.intelligentrouting.Backend;
import io.vrp.intelligentrouting.Host;
import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Address;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Addresses: the address screen, the pickers and the address service. */
@RunWith(RobolectricTestRunner.class)
public class AddressesTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    /**
     * Builds an explicit intent with the given action and data (null for an insert), then idles
     * the main looper so the screen's posted work has run before the caller reads its views.
     */
    private static AddressActivity open(String action, Uri data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddressActivity.class).setAction(action).setData(data);
        AddressActivity a = Host.start(AddressActivity.class, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Looks the item up in the toolbar's own menu and passes it to onOptionsItemSelected, which
     * stands for a tap, then idles so the handler's posted work completes.
     */
    private static void menu(Activity a, int id) {
        MenuItem item = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
        a.onOptionsItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the most recently shown alert, so it must follow the action
     * that opened that alert.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Takes the first match for the object id; getJSONObject(0) throws if the service holds no
     * such row.
     */
    private static JSONObject onService(String remoteId) throws Exception {
        JSONArray found = Backend.find("Address", new JSONObject().put("objectId", remoteId));
        return found.getJSONObject(0);
    }

    @Test
    public void createEditCopyAndDeleteAnAddressOnTheMapAndTheService() throws Exception {
        Host.signedIn();
        // A random six-character suffix gives each run its own display name.
        String name = "Depot " + UUID.randomUUID().toString().substring(0, 6);

        AddressActivity create = open(Intent.ACTION_INSERT, null);
        type(create, R.id.edit_text_display_name, name);
        type(create, R.id.edit_text_street_address, "1 Main Road");
        type(create, R.id.edit_text_phone, "012 345 6789");
        // the user opens the map tab and drags the map until the point is under the pin
        ((android.support.v4.view.ViewPager) create.findViewById(R.id.view_pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((MapView) create.findViewById(R.id.map)).getController().setCenter(new GeoPoint(-25.75, 28.19));
        menu(create, R.id.action_accept);
        assertTrue(create.isFinishing());
        // The finished screen's result intent carries the URI of the newly inserted row.
        Uri uri = shadowOf(create).getResultIntent().getData();
        Address stored = Address.getAddress(create, uri);
        assertEquals(name, stored.getDisplayName());
        assertEquals(-25.75, stored.getLatitude(), 1e-3);
        assertEquals(28.19, stored.getLongitude(), 1e-3);
        Host.awaitSyncs();
        // The row is read again because the remote id is filled in only once the sync has run.
        String remoteId = Address.getAddress(create, uri).getRemoteId();
        assertEquals(name, onService(remoteId).getString("displayName"));

        // recreated mid-edit (say, the screen turns), an emptied field loses its value and the map moves the pin
        AddressActivity edit = Host.startRecreated(AddressActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddressActivity.class).setAction(Intent.ACTION_EDIT).setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        // The emptied phone is stored locally as null but reaches the service as an empty string,
        // as the asserts at the end of this step check.
        type(edit, R.id.edit_text_phone, "");
        type(edit, R.id.edit_text_city, "Pretoria");
        ((android.support.v4.view.ViewPager) edit.findViewById(R.id.view_pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((MapView) edit.findViewById(R.id.map)).getController().setCenter(new GeoPoint(-25.8, 28.25));
        menu(edit, R.id.action_accept);
        Address edited = Address.getAddress(edit, uri);
        assertNull(edited.getPhone());
        assertEquals("Pretoria", edited.getCity());
        assertEquals(-25.8, edited.getLatitude(), 1e-3);
        Host.awaitSyncs();
        assertEquals("", onService(remoteId).getString("phone"));

        // Copy asks for confirmation first, then starts a new edit screen on a different row that
        // carries the edited city.
        menu(edit, R.id.action_copy);
        confirm();
        Intent copy = Host.nextStarted(edit, AddressActivity.class);
        assertEquals(Intent.ACTION_EDIT, copy.getAction());
        assertEquals("Pretoria", Address.getAddress(edit, copy.getData()).getCity());
        assertTrue(ContentUris.parseId(copy.getData()) != ContentUris.parseId(uri));

        AddressActivity view = open(Intent.ACTION_VIEW, uri);
        // saved with an empty phone, the address has none to call
        shadowOf(view).clearNextStartedActivities();
        menu(view, R.id.action_call);
        assertNull(shadowOf(view).getNextStartedActivity());
        menu(view, R.id.action_delete);
        confirm();
        // Delete only flags the row, which stays readable; the flag then syncs to the service.
        assertTrue(Address.getAddress(view, uri).getToDelete());
        Host.awaitSyncs();
        assertTrue(onService(remoteId).getBoolean("toDelete"));
    }

    /**
     * No Host.signedIn here: accept leaves the screen open with its menu and shows a toast, while
     * an action the screen doesn't handle finishes it with the default error.
     */
    @Test
    public void withoutAUserOrAKnownActionTheScreenSaysSoAndKeepsTheEdits() {
        AddressActivity create = open(Intent.ACTION_INSERT, null);
        type(create, R.id.edit_text_display_name, "Depot");
        menu(create, R.id.action_accept);
        assertFalse(create.isFinishing());
        assertTrue(((Toolbar) create.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_accept).isVisible());
        assertEquals(create.getString(R.string.address_not_saved), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        AddressActivity unknown = open(Intent.ACTION_SEND, null);
        assertTrue(unknown.isFinishing());
        assertEquals(unknown.getString(R.string.default_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickOneAddressOrSeveral() {
        // Two rows go straight through the content resolver before either picker opens.
        Uri alpha = Host.insertAddress(RuntimeEnvironment.getApplication().getContentResolver(), "Alpha");
        Uri beta = Host.insertAddress(RuntimeEnvironment.getApplication().getContentResolver(), "Beta");

        SelectAddressActivity one = Host.start(SelectAddressActivity.class, new Intent());
        RecyclerView list = one.findViewById(R.id.recycler_view_addresses);
        // Waits up to ten seconds of idling for both rows to be bound.
        Host.idleUntil(() -> list.getChildCount() == 2, 10000);
        list.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(one).getResultCode());
        // Either address is accepted, so the test doesn't rest on the list's sort order.
        assertTrue(shadowOf(one).getResultIntent().getData().equals(alpha) || shadowOf(one).getResultIntent().getData().equals(beta));

        SelectAddressesActivity several = Host.start(SelectAddressesActivity.class, new Intent());
        RecyclerView rows = several.findViewById(R.id.recycler_view_addresses);
        Host.idleUntil(() -> rows.getChildCount() == 2, 10000);
        rows.getChildAt(0).performClick();
        rows.getChildAt(1).performClick();
        // A menu item with the home id plays the Up button, which makes the multi-picker return
        // its selection.
        MenuItem home = new org.robolectric.fakes.RoboMenuItem(android.R.id.home);
        several.onOptionsItemSelected(home);
        assertEquals(Activity.RESULT_OK, shadowOf(several).getResultCode());
        String ids = shadowOf(several).getResultIntent().getStringExtra("addressIds");
        // The chosen ids come back in one string extra, so each id is searched for as text.
        assertTrue(ids.contains(String.valueOf(ContentUris.parseId(alpha))) && ids.contains(String.valueOf(ContentUris.parseId(beta))));
    }
}
