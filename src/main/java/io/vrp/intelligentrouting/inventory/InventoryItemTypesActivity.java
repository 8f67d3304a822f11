/*
 * Lists active inventory item types from the content provider in a searchable RecyclerView sorted
 * by name, and shows a no-data message when nothing matches. A single loader with id 0 drives the
 * list: onCreate starts it, search text and successful child results restart it, and each finished
 * cursor is swapped into the adapter. The search text is passed through Utils.sanitizeSearchFilter
 * and becomes a LIKE filter on displayName, added to the active-status selection.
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
import io.vrp.intelligentrouting.adapters.InventoryTypeRecyclerAdapter;
import io.vrp.intelligentrouting.common.CommonActivity;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.StatusHelper;

public class InventoryItemTypesActivity extends CommonActivity implements  LoaderManager.LoaderCallbacks {


    private InventoryTypeRecyclerAdapter mAdapterInventoryTypes;
    /**
     * Current search text; null or empty means no name filter. onCreateLoader reads it, so it must
     * be set before the loader is restarted.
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
        mToolbar.setTitle("Inventory types");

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

        // Created without a cursor; onLoadFinished supplies one and onLoaderReset clears it.
        mAdapterInventoryTypes = new InventoryTypeRecyclerAdapter(this, null);
        mAdapterInventoryTypes.SetOnItemClickListener(new CommonRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Uri uri) {
            }
        });

        mRecyclerView.setAdapter(mAdapterInventoryTypes);

        findViewById(R.id.fab_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Loader id 0 is the only loader here; every restart in this class refers to it.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);

        final MenuItem menuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mSearchFilter = query;
                // Both submitting and each keystroke rerun the query, so the list follows the text
                // as it is typed.
                getSupportLoaderManager().restartLoader(0, null, InventoryItemTypesActivity.this);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mSearchFilter = newText;
                getSupportLoaderManager().restartLoader(0, null, InventoryItemTypesActivity.this);
                return true;
            }
        });
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return reloads the list; a cancelled child activity leaves the current
        // list as it is.
        if(resultCode==RESULT_OK){
            getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    public Loader onCreateLoader(int id, Bundle args) {

        // Runs on every restart, so the stored filter is replaced by its sanitized form before it
        // is used.
        mSearchFilter = Utils.sanitizeSearchFilter(mSearchFilter);
        String selection;

        // For example, the text box gives the active selection AND (displayName LIKE '%box%'),
        // which matches any name containing box. Null or empty text uses the active selection
        // alone.
        if (!((mSearchFilter == null) || mSearchFilter.equalsIgnoreCase(""))) {
            selection = StatusHelper.getActiveSelection() + " AND (displayName LIKE '%" + mSearchFilter + "%')";
        } else {
            selection = StatusHelper.getActiveSelection();
        }

        // Returns all columns, sorted by displayName in ascending order.
        return new CursorLoader(this, IRContract.INVENTORY_ITEM_TYPE_CONTENT_URI, null, selection, null, "displayName ASC");

    }

    public void onLoadFinished(Loader loader, Object data) {

        mAdapterInventoryTypes.swapCursor((Cursor) data);

        // The item count is read after the swap, so the empty message reflects the new cursor and
        // not the previous one.
        if (mAdapterInventoryTypes.getItemCount() > 0) {
            mNoDataText.setVisibility(View.GONE);
        } else {
            mNoDataText.setVisibility(View.VISIBLE);
        }
    }

    public void onLoaderReset(Loader loader) {
        // Removes the adapter's cursor when the loader's data is reset, so the list no longer
        // reads from it.
        mAdapterInventoryTypes.swapCursor(null);
    }

}
