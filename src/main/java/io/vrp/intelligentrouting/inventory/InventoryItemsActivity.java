/*
 * Lists active inventory items from the content provider in a searchable RecyclerView sorted by
 * name, and opens InventoryItemActivity to view a tapped item or to insert a new one. One loader
 * with id 0 drives the list: onCreate starts it, search text restarts it, and so does any
 * RESULT_OK returned by the item screen. Each finished cursor is swapped into the adapter, and a
 * no-data message is shown when the adapter is empty. The search text is sanitized through Utils
 * and added as a displayName LIKE filter to the active-status selection.
 */
package io.vrp.intelligentrouting.inventory;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.adapters.CommonRecyclerAdapter;
import io.vrp.intelligentrouting.adapters.InventoryItemRecyclerAdapter;
import io.vrp.intelligentrouting.common.CommonActivity;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.StatusHelper;

public class InventoryItemsActivity extends CommonActivity implements  LoaderManager.LoaderCallbacks {


    private InventoryItemRecyclerAdapter mAdapterInventoryItems;
    /**
     * Search text used by onCreateLoader; null or empty lists every active item. Each listener
     * assigns it before restarting the loader so the new query sees it.
     */
    private String mSearchFilter;
    private TextView mNoDataText;

    @Override
    public void onSyncFinished() {
        // initLoader reattaches to loader 0 when it already exists and only creates it when it is
        // missing.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_list);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("Inventory items");

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mNoDataText = findViewById(R.id.text_no_data);
        mNoDataText.setVisibility(View.GONE);

        RecyclerView mRecyclerView = findViewById(R.id.recycler_view);
        // Tells RecyclerView that changes to the adapter's content never change the view's own
        // size.
        mRecyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Starts with no cursor until the first load finishes.
        mAdapterInventoryItems = new InventoryItemRecyclerAdapter(this, null);
        mAdapterInventoryItems.SetOnItemClickListener(new CommonRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Uri uri) {
                // The tapped row's uri becomes the intent data, and ACTION_VIEW opens that item.
                // The result comes back through onActivityResult with request code 17.
                Intent intent = new Intent(InventoryItemsActivity.this, InventoryItemActivity.class);
                intent.setData(uri);
                intent.setAction(Intent.ACTION_VIEW);
                startActivityForResult(intent, 17);
            }
        });

        mRecyclerView.setAdapter(mAdapterInventoryItems);

        findViewById(R.id.fab_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Insert mode uses the same request code 17 as viewing, so onActivityResult
                // handles both returns the same way.
                Intent intent = new Intent(InventoryItemsActivity.this, InventoryItemActivity.class);
                intent.setAction(Intent.ACTION_INSERT);
                intent.setData(IRContract.INVENTORY_ITEM_CONTENT_URI);
                startActivityForResult(intent, 17);
            }
        });

        // Loader id 0 is the only loader here; the search listeners and onActivityResult restart
        // this same id.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_inventory_items, menu);

        final MenuItem menuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mSearchFilter = query;
                // Submitting and every text change both restart the query, so the list narrows as
                // the user types.
                getSupportLoaderManager().restartLoader(0, null, InventoryItemsActivity.this);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mSearchFilter = newText;
                getSupportLoaderManager().restartLoader(0, null, InventoryItemsActivity.this);
                return true;
            }
        });
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked: any RESULT_OK, whether from viewing or inserting,
        // reloads the list with the current filter.
        if(resultCode==RESULT_OK){
            getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    public Loader onCreateLoader(int id, Bundle args) {

        // The filter is sanitized on every load, and the cleaned value is stored back into the
        // field.
        mSearchFilter = Utils.sanitizeSearchFilter(mSearchFilter);
        String selection;

        // For example, the search pallet yields the active selection AND (displayName LIKE
        // '%pallet%'). Null or empty text falls back to the active selection alone.
        if (!((mSearchFilter == null) || mSearchFilter.equalsIgnoreCase(""))) {
            selection = StatusHelper.getActiveSelection() + " AND (displayName LIKE '%" + mSearchFilter + "%')";
        } else {
            selection = StatusHelper.getActiveSelection();
        }

        // Returns all columns of the inventory item rows, sorted by displayName in ascending
        // order.
        return new CursorLoader(this, IRContract.INVENTORY_ITEM_CONTENT_URI, null, selection, null, "displayName ASC");

    }

    public void onLoadFinished(Loader loader, Object data) {

        mAdapterInventoryItems.swapCursor((Cursor) data);

        // Checked after the swap, so the no-data text shows only when the new cursor holds no
        // rows.
        if (mAdapterInventoryItems.getItemCount() > 0) {
            mNoDataText.setVisibility(View.GONE);
        } else {
            mNoDataText.setVisibility(View.VISIBLE);
        }

    }

    public void onLoaderReset(Loader loader) {
        // Removes the adapter's cursor when the loader's data is reset, so the list stops reading
        // from it.
        mAdapterInventoryItems.swapCursor(null);
    }

}
