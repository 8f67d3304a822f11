/*
 * Lets the user pick several active addresses and returns their row ids as a JSON array string
 * under the "addressIds" extra. Taps and long taps toggle URIs in the adapter's selection, and
 * toggleAddressSelection retitles the toolbar and swaps its back arrow for a done icon while
 * anything is selected. The home button then either returns the ids or cancels when the selection
 * is empty. A new address created from here joins the selection instead of closing the screen. A
 * single loader (id 0) supplies the rows, filtered like the single-select list but always sorted
 * by name.
 */
package io.vrp.intelligentrouting.address;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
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

import org.json.JSONArray;

public class SelectAddressesActivity extends CommonActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Sanitised search text; null or empty means no filter.
     */
    private String mSearchFilter;

    // Activity Results
    private static final int NEW_ADDRESS = 13;

    private AddressesRecyclerAdapter mAdapterAddresses;
    private TextView mNoDataText;

    /**
     * Kept as a field because toggleAddressSelection changes its icon and title after every
     * toggle.
     */
    private Toolbar mToolbar;

    @Override
    public void onSyncFinished() {
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_addresses_select);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("Select addresses");
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(mToolbar);


        RecyclerView mRecyclerView = findViewById(R.id.recycler_view_addresses);
        // use this setting to improve performance if you know that changes in content do not change the layout size
        // of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Initialize the cursor adapter and link activity to handle clicks.
        mAdapterAddresses = new AddressesRecyclerAdapter(this, null);
        mRecyclerView.setAdapter(mAdapterAddresses);

        // Tap and long tap both toggle; the long-click handler returns true so the press is
        // consumed and no ordinary click follows.
        mAdapterAddresses.SetOnItemClickListener(new CommonRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, Uri uri) {
                toggleAddressSelection(uri);
            }
        });

        mAdapterAddresses.SetOnItemLongClickListener(new CommonRecyclerAdapter.OnItemLongClickListener() {
            @Override
            public Boolean onItemLongClick(View v, Uri uri) {
                toggleAddressSelection(uri);
                return true;
            }
        });

        // Initialise view variables.
        mNoDataText = findViewById(R.id.text_no_data);

        // Initialize the loader.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    /**
     * With 0 selected, the toolbar reverts to the back arrow and plain title. With 3 selected, it
     * shows the done icon and the plural string formatted with 3. The loader is then restarted so
     * the list is queried and bound again after the change.
     */
    private void toggleAddressSelection(Uri uri) {
        mAdapterAddresses.toggleSelectedUri(uri);
        int count = mAdapterAddresses.getSelectedUris().size();

        // Update the toolbar to reflect the current selection.
        if (count == 0) {
            mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            mToolbar.setTitle("Select addresses");
        } else {
            mToolbar.setNavigationIcon(R.drawable.ic_done_white_24dp);
            // getQuantityString picks the plural form for count and also passes count as the
            // format argument.
            mToolbar.setTitle(getResources().getQuantityString(R.plurals.action_mode_addresses, count, count));
        }

        getSupportLoaderManager().restartLoader(0, null, this);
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
                SelectAddressesActivity.this.mSearchFilter = Utils.sanitizeSearchFilter(query);
                // Both submit and each text change re-filter; false leaves SearchView's default
                // behaviour in place.
                getSupportLoaderManager().restartLoader(0, null, SelectAddressesActivity.this);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Refine the results to limit them based upon the query string.
                SelectAddressesActivity.this.mSearchFilter = Utils.sanitizeSearchFilter(newText);
                getSupportLoaderManager().restartLoader(0, null, SelectAddressesActivity.this);
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Only return an array of ids if some have been selected.
                if (mAdapterAddresses.getSelectedUris().size() > 0) {
                    JSONArray jsonArray = new JSONArray();

                    for (Uri uri : mAdapterAddresses.getSelectedUris()) {
                        // parseId reads the URI's trailing numeric segment, so a URI ending in /42
                        // adds 42; two picks might give "[42,7]".
                        long id = ContentUris.parseId(uri);
                        jsonArray.put(id);
                    }

                    Intent resultData = new Intent();
                    resultData.putExtra("addressIds", jsonArray.toString());
                    setResult(Activity.RESULT_OK, resultData);
                } else {
                    // An empty selection reports cancellation so the caller can tell nothing was
                    // chosen.
                    setResult(Activity.RESULT_CANCELED);
                }
                finish();
                result = true;
                break;
            case R.id.action_create:
                Intent intent = new Intent(this, AddressActivity.class);
                intent.setAction(Intent.ACTION_INSERT);
                intent.setData(IRContract.ADDRESS_CONTENT_URI);
                startActivityForResult(intent, NEW_ADDRESS);
                result = true;
                break;
            default:
                // Items not handled here fall through to the superclass.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == NEW_ADDRESS) {
                // The new address's URI joins the selection, and the screen stays open. The loader
                // restart makes the new row appear in the list.
                Uri uri = data.getData();
                mAdapterAddresses.addSelectedUri(uri);
                getSupportLoaderManager().restartLoader(0, null, this);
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

        // The same five-column substring filter as the single-select list, ANDed with the
        // active-status selection.
        if (mSearchFilter != null && !mSearchFilter.equalsIgnoreCase("")) {
            whereClause = StatusHelper.getActiveSelection() + " AND " +
                    "(" + "displayName" + " LIKE '%" + mSearchFilter + "%'" +
                    " OR " + "streetAddress" + " LIKE '%" + mSearchFilter + "%'" +
                    " OR " + "suburb" + " LIKE '%" + mSearchFilter + "%'" +
                    " OR " + "city" + " LIKE '%" + mSearchFilter + "%'" +
                    " OR " + "itemCode" + " LIKE '%" + mSearchFilter + "%')";
        } else {
            whereClause = StatusHelper.getActiveSelection();
        }

        // Both branches use one order, by display name ignoring case; there is no location-based
        // ordering here.
        cursorLoader = new CursorLoader(
                this,
                IRContract.ADDRESS_CONTENT_URI,
                null,
                whereClause,
                null,
                "displayName" + " COLLATE NOCASE ASC");
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // The swap updates the adapter's item count, which decides the message below.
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
        // Releases the adapter's cursor before the loader closes it.
        mAdapterAddresses.swapCursor(null);
    }

}
