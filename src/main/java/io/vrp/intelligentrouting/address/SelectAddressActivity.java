/*
 * Lists active addresses so the user can pick one, and returns its content URI as the result data.
 * One loader (id 0) queries the address provider. onCreateLoader either filters by search text and
 * sorts by name, or, with no filter, sorts by nearness to the last known location. Search input
 * and sync completion restart that loader, and onLoadFinished swaps the cursor into the adapter
 * and toggles the empty-list text. Creating an address through AddressActivity passes that
 * activity's result straight back to this screen's caller.
 */
package io.vrp.intelligentrouting.address;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.adapters.AddressesRecyclerAdapter;
import io.vrp.intelligentrouting.adapters.CommonRecyclerAdapter;
import io.vrp.intelligentrouting.common.CommonActivity;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.StatusHelper;

public class SelectAddressActivity extends CommonActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Sanitised search text; null or empty means the list is not filtered.
     */
    private String mSearchFilter;

    // Activity Results
    private static final int NEW_ADDRESS = 13;

    private AddressesRecyclerAdapter mAdapterAddresses;
    private TextView mNoDataText;

    @Override
    public void onSyncFinished() {
        // restartLoader rather than initLoader, so the query runs again and picks up rows changed
        // by the sync.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_addresses_select);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Select an address");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);

        RecyclerView mRecyclerView = findViewById(R.id.recycler_view_addresses);
        // use this setting to improve performance if you know that changes in content do not change the layout size
        // of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Initialize the cursor adapter and link activity to handle clicks.
        mAdapterAddresses = new AddressesRecyclerAdapter(this, null);
        mAdapterAddresses.SetOnItemClickListener(new CommonRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, Uri uri) {
                Intent resultData = new Intent();
                // The tapped row's URI becomes the result, and finishing hands it to the caller.
                resultData.setData(uri);
                setResult(Activity.RESULT_OK, resultData);
                finish();
            }
        });

        mRecyclerView.setAdapter(mAdapterAddresses);

        // Initialise view variables.
        mNoDataText = findViewById(R.id.text_no_data);

        // Initialize the loader.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    // Handle the app menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_addresses_select, menu);
        super.onCreateOptionsMenu(menu);

        // Setup the search view menu item.
        MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) myActionMenuItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Refine the results to limit them based upon the query string.
                SelectAddressActivity.this.mSearchFilter = Utils.sanitizeSearchFilter(query);
                // Both submit and every text change re-filter, so the list follows each keystroke;
                // returning false leaves SearchView's default handling in place.
                getSupportLoaderManager().restartLoader(0, null, SelectAddressActivity.this);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Refine the results to limit them based upon the query string.
                SelectAddressActivity.this.mSearchFilter = Utils.sanitizeSearchFilter(newText);
                getSupportLoaderManager().restartLoader(0, null, SelectAddressActivity.this);
                return false;
            }
        });

        MenuItem menuItemAdd = menu.findItem(R.id.action_create);
        if ("admin".equalsIgnoreCase("driver")) {
            menuItemAdd.setVisible(false);
        } else {
            menuItemAdd.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // No result is set on this path, so the caller gets RESULT_CANCELED.
                finish();
                break;
            case R.id.action_create:
                Intent intent = new Intent(this, AddressActivity.class);
                intent.setAction(Intent.ACTION_INSERT);
                intent.setData(IRContract.ADDRESS_CONTENT_URI);
                // The outcome comes back through onActivityResult under NEW_ADDRESS.
                startActivityForResult(intent, NEW_ADDRESS);
                break;
        }

        // Every item id is reported as handled, including ones not matched above.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == NEW_ADDRESS) {
                // AddressActivity's data intent is passed on unchanged, so the caller gets
                // whatever URI it set. A cancelled create leaves this list open.
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    //*************************
    //* LoaderCallback methods.
    //*************************

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String whereClause;
        CursorLoader cursorLoader;

        if (mSearchFilter != null && !mSearchFilter.equalsIgnoreCase("")) {
            // The filter is a substring match on any of five columns, combined with the
            // active-status selection. For example, "main" keeps active rows whose displayName,
            // streetAddress, suburb, city or itemCode contains "main".
            whereClause = StatusHelper.getActiveSelection() + " AND " +
                    "(" + "displayName" + " LIKE '%" + mSearchFilter + "%'" +
                    " OR " + "streetAddress" + " LIKE '%" + mSearchFilter + "%'" +
                    " OR " + "suburb" + " LIKE '%" + mSearchFilter + "%'" +
                    " OR " + "city" + " LIKE '%" + mSearchFilter + "%'" +
                    " OR " + "itemCode" + " LIKE '%" + mSearchFilter +"%')";

            cursorLoader = new CursorLoader(
                    this,
                    IRContract.ADDRESS_CONTENT_URI,
                    null,
                    whereClause,
                    null,
                    "displayName" + " COLLATE NOCASE ASC");

        } else {
            whereClause = StatusHelper.getActiveSelection();

            // Order by squared distance from the last known location.
            Location loc = getLastKnownLocation();
            // The distance is in raw degrees, with latitude and longitude weighted equally. For
            // example, at (-36.8, 174.7) a row at (-36.9, 174.7) scores 0.01 and sorts before one
            // at (-36.8, 175.0), which scores 0.09.
            String orderField = "((" + loc.getLatitude() + " - " + "latitude" + ") * (" +
                    loc.getLatitude() + " - " + "latitude" + ") + (" +
                    loc.getLongitude() + " - " + "longitude" + ") * (" +
                    loc.getLongitude() + " - " + "longitude" + "))  ASC";

            cursorLoader = new CursorLoader(
                    this,
                    IRContract.ADDRESS_CONTENT_URI,
                    null,
                    whereClause,
                    null,
                    orderField);
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // After the swap, the adapter's item count reflects the new cursor's rows, which decides
        // the message below.
        mAdapterAddresses.swapCursor(cursor);

        // Show data or "no data" message.
        if (mAdapterAddresses.getItemCount() > 0) {
            mNoDataText.setVisibility(View.GONE);
        } else {
            mNoDataText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the adapter's cursor so it holds no reference to one the loader is about to close.
        mAdapterAddresses.swapCursor(null);
    }

}
