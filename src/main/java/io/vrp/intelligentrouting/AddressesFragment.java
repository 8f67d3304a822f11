/*
 * Shows the active addresses in a list that a cursor loader fills and refills, narrowed by the
 * host activity's search filter. The fragment keeps one adapter and one action mode, and
 * mActionMode being non-null decides whether a tap opens an address or toggles its selection.
 * Ending the mode, whether by an action or by an empty selection, re-enables the host's controls,
 * clears the selection and reloads the list. Route creation and soft deletion both read the
 * adapter's selected URIs before they finish the mode, because finishing clears them.
 */
package io.vrp.intelligentrouting;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.vrp.intelligentrouting.adapters.AddressesRecyclerAdapter;
import io.vrp.intelligentrouting.adapters.CommonRecyclerAdapter;
import io.vrp.intelligentrouting.address.AddressActivity;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Address;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.Route;
import io.vrp.intelligentrouting.db.models.StatusHelper;
import io.vrp.intelligentrouting.route.RouteActivity;

import java.util.Date;

/**
 * List fragment for addresses; a long click starts an action mode for multi-selection, from
 * which the selected addresses become the stops of a new route or are marked for deletion.
 */
public class AddressesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, IMainFragmentInterface {

    /**
     * Created in onCreate with no cursor, so it reports zero rows until the first load;
     * onCreateView relies on it already existing.
     */
    private AddressesRecyclerAdapter mAdapter;
    /**
     * Set on the first long tap and reset in onDestroyActionMode; taps and toggles read it to know
     * whether selection is on.
     */
    private ActionMode mActionMode;
    /**
     * Becomes true on the first finished load; until then a visibility change does not restart the
     * loader, because onCreate's initLoader is already supplying the data.
     */
    private Boolean initialised = false;

    /**
     * The host must be MainActivity, because creating and destroying the mode cast to it to turn
     * its toolbar, add button and bottom navigation off and on again.
     */
    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.action_mode_routes, menu);
            ((MainActivity) getActivity()).disableToolbar();
            ((MainActivity) getActivity()).disableFabAddButton();
            ((MainActivity) getActivity()).disableBottomNavigation();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_create_route:
                    // The selection is read before mode.finish below empties it; the new route
                    // then opens for editing with request code 12.
                    Uri newUri = Route.createFromAddresses(getActivity(), mAdapter.getSelectedUris());
                    Intent i = new Intent(getActivity(), RouteActivity.class);
                    i.setData(newUri);
                    i.setAction(Intent.ACTION_EDIT);
                    startActivityForResult(i, 12);
                    mode.finish();
                    return true;
                case R.id.action_delete:
                    // The message is pluralised by the selected count; cancelling leaves the
                    // action mode and its selection as they are.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getResources().getQuantityString(R.plurals.action_mode_delete_addresses, mAdapter.getSelectedUris().size()))
                            .setPositiveButton(R.string.action_mode_action_delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletion is soft, as for routes: the sync removes the
                                    // address from the server.
                                    for (Uri addressUri : mAdapter.getSelectedUris()) {
                                        Address a = Address.getAddress(getActivity(), addressUri);
                                        a.setSyncState(Common.SyncState.localUpdated);
                                        a.setToDelete(true);
                                        a.setUpdatedAt(new Date());
                                        ContentValues valuesToUpdate = a.getContentValues();
                                        // Removing the key keeps the update from writing the
                                        // remoteId column, so the stored remote id in the row is
                                        // left as it is.
                                        valuesToUpdate.remove("remoteId");
                                        getActivity().getContentResolver().update(addressUri, valuesToUpdate, null, null);
                                    }
                                    // One sync is requested after all rows are updated; finishing
                                    // the mode then clears the selection and reloads the list.
                                    Utils.requestSync(getActivity());
                                    mode.finish();
                                }
                            })
                            .setNegativeButton(R.string.action_mode_action_cancel, null)
                            .show();
                    return true;
                default:
                    // Other items are reported as not handled.
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            ((MainActivity) getActivity()).enableToolbar();
            ((MainActivity) getActivity()).enableFabAddButton();
            ((MainActivity) getActivity()).enableBottomNavigation();
            // Clearing here covers every way the mode ends, whether by an action, by the last
            // deselection or by closing the mode; the reload then shows rows whose state changed.
            mAdapter.getSelectedUris().clear();
            mActionMode = null;
            mAdapter.notifyDataSetChanged();
            restartLoader();
        }
    };

    /**
     * INDEX doubles as the loader id in the activity's loader manager, which every fragment of
     * that activity shares, so each fragment needs a distinct index.
     */
    static AddressesFragment newInstance(int sectionNumber) {
        Bundle args = new Bundle();
        args.putInt("INDEX", sectionNumber);
        AddressesFragment fragment = new AddressesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing while detached; otherwise a fresh onCreateLoader call picks up the current
     * search filter, using the same id so the old loader is replaced.
     */
    public void restartLoader() {
        if (this.getActivity() != null) {
            getActivity().getSupportLoaderManager().restartLoader(getArguments().getInt("INDEX"), null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        // The host's tab strip is hidden each time this list's view is built.
        final TabLayout tabs = getActivity().findViewById(R.id.sliding_tabs);
        tabs.setVisibility(View.GONE);

        final TextView noDataText = rootView.findViewById(R.id.text_no_data);
        noDataText.setText(getString(R.string.no_data_text_addresses));
        // The adapter may already hold rows from an earlier load when the view is recreated, so
        // the empty text follows its count instead of always showing.
        noDataText.setVisibility(mAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mAdapter = new AddressesRecyclerAdapter(getActivity(), null);

        mAdapter.SetOnItemClickListener(new CommonRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Uri addressUri) {
                // With no action mode, a tap opens the address for viewing with request code 13;
                // during selection the same tap only toggles the row.
                if (mActionMode == null) {
                    Intent i = new Intent(getActivity(), AddressActivity.class);
                    i.setData(addressUri);
                    i.setAction(Intent.ACTION_VIEW);
                    startActivityForResult(i, 13);
                } else {
                    toggleAddressSelection(addressUri);
                }
            }
        });

        mAdapter.SetOnItemLongClickListener(new CommonRecyclerAdapter.OnItemLongClickListener() {
            @Override
            public Boolean onItemLongClick(View view, Uri addressUri) {
                // Only the first long tap starts the mode; later long taps just toggle, like
                // ordinary taps in the mode.
                if (mActionMode == null) {
                    mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                }
                toggleAddressSelection(addressUri);
                return true;
            }
        });

        // initLoader reuses an existing loader with this id and its last result, unlike
        // restartLoader, which always queries again.
        getActivity().getSupportLoaderManager().initLoader(getArguments().getInt("INDEX"), null, this);
    }

    private void toggleAddressSelection(Uri addressUri) {
        mAdapter.toggleSelectedUri(addressUri);
        int selected = mAdapter.getSelectedUris().size();
        // Removing the last selected row ends the mode through its teardown; otherwise the title
        // shows the count, so selecting three rows and toggling one off shows the plural text for
        // 2.
        if (selected == 0) {
            mActionMode.finish();
        } else {
            mActionMode.setTitle(getResources().getQuantityString(R.plurals.action_mode_addresses, selected, selected));
            mActionMode.invalidate();
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads when the tab becomes visible, so edits made elsewhere and a changed search
        // filter appear, but only after a first load has finished.
        if (isVisibleToUser && initialised) {
            restartLoader();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String searchFilter = ((MainActivity) getActivity()).mSearchFilter;
        // With no search text, the query is the active-status selection alone and takes no
        // arguments.
        String selection = StatusHelper.getActiveSelection();
        String[] selectionArgs = null;
        if (searchFilter != null && !searchFilter.equalsIgnoreCase("")) {
            // A substring match on the same five columns as the address picker.
            selection += " AND (displayName LIKE ? OR streetAddress LIKE ? OR suburb LIKE ? OR city LIKE ? OR itemCode LIKE ?)";
            // The filter comes escaped for a quoted literal; as a parameter it is taken as typed.
            String like = "%" + searchFilter.replace("''", "'") + "%";
            selectionArgs = new String[]{like, like, like, like, like};
        }
        // A null projection fetches all columns, and rows are sorted by display name regardless of
        // case.
        return new CursorLoader(getActivity(), IRContract.ADDRESS_CONTENT_URI, null, selection, selectionArgs, "displayName COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Marks the first load as done, which lets setUserVisibleHint trigger reloads.
        initialised = true;
        mAdapter.swapCursor(data);

        // A load can finish while no view exists, so the empty text is only updated when there is
        // one; onCreateView sets it otherwise.
        if (this.getView() != null) {
            final TextView noDataText = this.getView().findViewById(R.id.text_no_data);
            noDataText.setVisibility(mAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor before the loader closes it, leaving the list empty.
        mAdapter.swapCursor(null);
    }
}
