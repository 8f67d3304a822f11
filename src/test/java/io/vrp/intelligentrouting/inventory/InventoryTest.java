/*
 * Robolectric tests for the inventory screens. Each test resets Host in setUp and tears it down in
 * tearDown, seeds rows through the ContentResolver, then drives InventoryItemActivity or
 * InventoryItemsActivity through views, menu items and dialogs. Typed-in form fields flow into the
 * stored InventoryItem's JSON data and the item–tag join table. Once Host.awaitSyncs returns, the
 * same data is checked in the rows Backend.find reads. After each UI step the main looper is
 * settled, so assertions see the results of posted work.
 */
package io.vrp.intelligentrouting.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import io.vrp.intelligentrouting.Backend;
import io.vrp.intelligentrouting.Host;
import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.InventoryItem;
import io.vrp.intelligentrouting.db.models.InventoryItemType;
import io.vrp.intelligentrouting.db.models.InventoryTag;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Inventory: items of the seeded type with their fields and tags, the list, and their sync. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

    private Context context;
    private ContentResolver resolver;
    /**
     * Six hex characters of a random UUID, appended to the names these tests create so that the
     * list search and name matches can pick out this run's rows.
     */
    private final String tag = UUID.randomUUID().toString().substring(0, 6);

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
     * Inserts a tag marked localUpdated and returns the row id parsed from the URI the provider
     * returns; those ids are later compared with the join table.
     */
    private long inventoryTag(String name) {
        InventoryTag t = new InventoryTag();
        t.setDisplayName(name);
        t.setSyncState(Common.SyncState.localUpdated);
        return ContentUris.parseId(resolver.insert(IRContract.INVENTORY_TAG_CONTENT_URI, t.getContentValues()));
    }

    /**
     * Runs the main-looper tasks due within the next 200 ms of Robolectric's clock, so work that a
     * click or save posted has run before the next check.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static void home(InventoryItemActivity a) {
        // Presses the toolbar's Up button by passing a fake menu item with android.R.id.home
        // straight to onOptionsItemSelected, then settles.
        a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        settle();
    }

    private static List<Long> linkedTags(ContentResolver resolver, long itemId) {
        List<Long> ids = new ArrayList<>();
        // Links flagged toDelete are skipped, so a link removed locally but not yet synced does
        // not count. The CAST sorts ids as numbers; as text, "10" would sort before "9".
        try (Cursor c = resolver.query(IRContract.JOIN_INVENTORY_ITEM_INVENTORY_TAG_CONTENT_URI, null, "inventoryItemId=? AND toDelete=0",
                new String[]{String.valueOf(itemId)}, "CAST(inventoryTagId AS INTEGER) ASC")) {
            while (c.moveToNext()) {
                ids.add(c.getLong(c.getColumnIndex("inventoryTagId")));
            }
        }
        return ids;
    }

    @Test
    public void editingAnItemKeepsWhatItsPlaceholderFieldsHold() throws Exception {
        Host.signedIn();
        InventoryItemType type = new InventoryItemType();
        type.setDisplayName("Crate " + tag);
        type.setSequence(0);
        // Two fields: a text field edited below, and an image field the test never touches, so its
        // stored value must survive saving the form.
        type.setConfig(new JSONObject("{fields:[{type:'text',name:'weight',displayName:'Weight'},{type:'image',name:'photo',displayName:'Photo'}]}"));
        long typeId = ContentUris.parseId(resolver.insert(IRContract.INVENTORY_ITEM_TYPE_CONTENT_URI, type.getContentValues()));
        InventoryItem item = new InventoryItem();
        item.setDisplayName("Item " + tag);
        item.setInventoryItemTypeId(typeId);
        item.setData(new JSONObject().put("weight", "5").put("photo", "crate.jpg"));
        Uri uri = resolver.insert(IRContract.INVENTORY_ITEM_CONTENT_URI, item.getContentValues());

        InventoryItemActivity edit = Host.start(InventoryItemActivity.class,
                new Intent(context, InventoryItemActivity.class).setAction(Intent.ACTION_EDIT).setData(uri));
        // Fields are filled in after start-up. Waiting until the first field view (id 0, the
        // weight) shows the stored "5" means the typed "6" replaces loaded data rather than being
        // overwritten by it.
        Host.idleUntil(() -> edit.findViewById(0) != null && "5".equals(((EditText) edit.findViewById(0)).getText().toString()), 10000);
        ((EditText) edit.findViewById(0)).setText("6");
        ((EditText) edit.findViewById(R.id.edit_text_display_name)).setText("Renamed " + tag);
        // Up is pressed twice, and the stored item is read only after both presses; it must hold
        // the new weight and the untouched photo.
        home(edit);
        home(edit);
        JSONObject data = InventoryItem.getInventoryItem(context, uri).getData();
        assertEquals("crate.jpg", data.getString("photo"));
        assertEquals("6", data.getString("weight"));
    }

    @Test
    public void createAnItemWithItsTypesFieldsAndTagsThenReopenEditDeleteAndSync() throws Exception {
        Host.signedIn();
        long fragile = inventoryTag("Fragile " + tag);
        long heavy = inventoryTag("Heavy " + tag);
        inventoryTag("Cold " + tag);

        // Built through an ActivityController instead of Host.start, so the same screen can be
        // recreated later with controller.recreate().
        ActivityController<InventoryItemActivity> controller = Robolectric.buildActivity(InventoryItemActivity.class,
                new Intent(context, InventoryItemActivity.class).setAction(Intent.ACTION_INSERT)).setup();
        InventoryItemActivity create = controller.get();
        settle();
        Spinner types = create.findViewById(R.id.spinner_nav);
        // The type spinner fills from a cursor after start-up, so its rows are Cursors and are
        // read by column below.
        Host.idleUntil(() -> types.getCount() > 0, 10000);
        // Selects the row named "Pallet", a type this test does not insert itself. There is no
        // break, so if several rows match, the last one is selected.
        for (int i = 0; i < types.getCount(); i++) {
            Cursor row = (Cursor) types.getItemAtPosition(i);
            if ("Pallet".equals(row.getString(row.getColumnIndex("displayName")))) {
                types.setSelection(i);
            }
        }
        // After the type change settles, the field views are expected to carry their index in the
        // type's field list as their id: 0, 1 and 2 are read back below as weight, code and owner.
        settle();
        ((EditText) create.findViewById(R.id.edit_text_display_name)).setText("Item " + tag);
        ((EditText) create.findViewById(0)).setText("120");
        ((EditText) create.findViewById(1)).setText("CODE-7");
        ((EditText) create.findViewById(2)).setText("Acme");

        // Tapping the tags field opens a multi-choice dialog listing tags by name. Each matching
        // row is clicked once, and the positive button then confirms the choice.
        create.findViewById(R.id.edit_text_tags).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            String name = choices.getAdapter().getItem(i).toString();
            if (name.equals("Fragile " + tag) || name.equals("Heavy " + tag)) {
                choices.performItemClick(null, i, i);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // recreated mid-edit (say, the screen turns), the item is kept
        controller.recreate();
        // After recreation, controller.get() returns the new activity instance, so every later
        // lookup uses it instead of the old one.
        create = controller.get();
        settle();
        assertEquals("Item " + tag, ((EditText) create.findViewById(R.id.edit_text_display_name)).getText().toString());
        // The tag dialog is opened on the new instance and the same two names are clicked again;
        // the final check expects exactly these two tags linked.
        create.findViewById(R.id.edit_text_tags).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        choices = dialog.getListView();
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            String name = choices.getAdapter().getItem(i).toString();
            if (name.equals("Fragile " + tag) || name.equals("Heavy " + tag)) {
                choices.performItemClick(null, i, i);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // Two Up presses save and leave; the activity's result intent then carries the new item's
        // content URI.
        home(create);
        home(create);
        Uri uri = shadowOf(create).getResultIntent().getData();
        InventoryItem item = InventoryItem.getInventoryItem(context, uri);
        JSONObject data = item.getData();
        assertEquals("120", data.getString("weight"));
        assertEquals("CODE-7", data.getString("code"));
        assertEquals("Acme", data.getString("owner"));
        // The expected ids are listed in ascending order to match linkedTags. For example, ids 4
        // and 5 give [4, 5]. The "Cold" tag was never picked and must not appear.
        List<Long> expected = new ArrayList<>();
        expected.add(Math.min(fragile, heavy));
        expected.add(Math.max(fragile, heavy));
        assertEquals(expected, linkedTags(resolver, item.getId()));

        // reopened, the same tags are ticked
        InventoryItemActivity view = Host.start(InventoryItemActivity.class,
                new Intent(context, InventoryItemActivity.class).setAction(Intent.ACTION_VIEW).setData(uri));
        settle();
        // The view screen shows the linked tag names joined with ", ", with Fragile first.
        assertEquals("Fragile " + tag + ", Heavy " + tag, ((EditText) view.findViewById(R.id.edit_text_tags)).getText().toString());

        // the list filters by name
        InventoryItemsActivity list = Host.start(InventoryItemsActivity.class, new Intent(context, InventoryItemsActivity.class));
        settle();
        ((SearchView) ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView()).setQuery(tag, false);
        // The query is only the random tag, which only this run's item name contains, so exactly
        // one row must remain. setQuery(tag, false) sets the text without submitting.
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        Host.idleUntil(() -> rows.getAdapter().getItemCount() == 1, 10000);

        // After the syncs finish, the item has a remoteId that serves as the backend objectId in
        // the lookups below.
        Host.awaitSyncs();
        String remote = InventoryItem.getInventoryItem(context, uri).getRemoteId();
        JSONObject onServer = Backend.find("InventoryItem", new JSONObject().put("objectId", remote)).getJSONObject(0);
        assertEquals("Acme", onServer.getJSONObject("data").getString("owner"));
        // Both tag links were pushed as join rows pointing at the item.
        assertEquals(2, Backend.find("Join_InventoryItem_InventoryTag",
                new JSONObject().put("inventoryItem", Backend.pointer("InventoryItem", remote))).length());

        // Deletes from the view screen's toolbar and confirms in the dialog that opens. The item
        // row stays readable, with toDelete set.
        view.onOptionsItemSelected(((Toolbar) view.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_delete));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(InventoryItem.getInventoryItem(context, uri).getToDelete());
    }
}
