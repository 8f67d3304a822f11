/*
 * Lets the user view, create, edit, copy and delete a delivery route and its ordered stops, and
 * can reorder those stops through a remote optimisation request. onCreate picks the route and a
 * starting mode from the saved state or the launching intent. It then wires a two-tab pager whose
 * detail and map fragments are kept as fields, so every mode change and refresh reaches them
 * directly. Menu actions write changes to the content provider, flag rows as locally updated and
 * request a sync. Stops picked in SelectAddressesActivity come back through onActivityResult, and
 * doTSP sends a TSPLIB-style problem and applies the returned tour as new stop sequences.
 */
package io.vrp.intelligentrouting.route;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.address.SelectAddressesActivity;
import io.vrp.intelligentrouting.common.CommonActivity;
import io.vrp.intelligentrouting.common.Mode;
import io.vrp.intelligentrouting.common.MyVolleySingleton;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Address;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.DeliveryEvent;
import io.vrp.intelligentrouting.db.models.Route;
import io.vrp.intelligentrouting.db.models.RouteAddress;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;

public class RouteActivity extends CommonActivity implements RouteDetailFragment.onRouteUpdatedListener {

    /**
     * Both fragments are created once per activity, and the pager adapter hands out these same
     * instances (or, after recreation, points these fields at the restored ones), so
     * updateFragmentModes and updateFragmentViews reach the fragments the pager actually shows.
     */
    private RouteDetailFragment fragment_detail = new RouteDetailFragment();
    private RouteOsmMapFragment fragment_location = new RouteOsmMapFragment();
    /**
     * Tab icons are indexed by tab position, so this array needs at least as many entries as
     * TabsPagerAdapter.getCount returns, which is two.
     */
    private final int[] imageResId = {
            R.drawable.ic_assignment_white_24dp,
            R.drawable.ic_map_white_24dp
    };
    Route mRoute;
    /**
     * The default is read mode; onCreate replaces it from the saved state or the intent action,
     * and updateView keeps it current afterwards.
     */
    Mode mMode = Mode.read;
    /**
     * This and the route date are copied from the route at the end of onCreate, and harvestData
     * writes both back into the route on accept.
     */
    Long mSelectedDeviceId;
    Date mSelectedRouteDate;
    FloatingActionButton mFabEdit;
    RouteAddressesListAdapter mRouteAddressAdapter;
    /**
     * The launch action is kept, and saved across recreation, so that accept can tell a newly
     * inserted route from an existing one.
     */
    private String mAction;
    private TabsPagerAdapter mAdapter;
    private MenuItem mMenuItemAccept;
    private MenuItem mMenuItemAdd;
    private MenuItem mMenuItemCopy;
    private MenuItem mMenuItemDelete;
    private MenuItem mMenuItemOptimise;
    private MenuItem mMenuItemReverseRoute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_1);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);

        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //----------------------------------------------------------------------
        //  Activity / Saved Instance działanie
        //----------------------------------------------------------------------
        try {
            // On recreation the intent is not read again: the route comes back as a Serializable,
            // the stops come back from Gson JSON with a TypeToken for the generic list type, and
            // the mode name saved by toString is turned back by valueOf.
            if (savedInstanceState != null) {
                mRoute = (Route) savedInstanceState.getSerializable("route");
                String routeAddressesJson = savedInstanceState.getString("routeAddresses");
                Type listType = new TypeToken<List<RouteAddress>>() {
                }.getType();
                mRouteAddressAdapter = new RouteAddressesListAdapter(this, new Gson().fromJson(routeAddressesJson, listType));
                mMode = Mode.valueOf(savedInstanceState.getString("mode"));
                mAction = savedInstanceState.getString("action");
            } else {

                // A launch with no action is treated as an insert, so a plain start creates a new
                // route.
                mAction = getIntent().getAction();
                if (mAction == null) mAction = Intent.ACTION_INSERT;

                switch (mAction) {

                    case Intent.ACTION_VIEW:

                        // View and edit both load the route from the intent's data URI and differ
                        // only in the mode they start in.
                        mRoute = Route.getRoute(this, getIntent().getData());
                        mRouteAddressAdapter = new RouteAddressesListAdapter(this, mRoute.getRouteAddresses(this));
                        mMode = Mode.read;

                        break;
                    case Intent.ACTION_EDIT:

                        mRoute = Route.getRoute(this, getIntent().getData());
                        mRouteAddressAdapter = new RouteAddressesListAdapter(this, mRoute.getRouteAddresses(this));
                        mMode = Mode.edit;

                        break;
                    case CalendarContract.ACTION_HANDLE_CUSTOM_EVENT:

                        // For a calendar custom event the route URI arrives as a string in
                        // EXTRA_CUSTOM_APP_URI, and the route is loaded only on Jelly Bean and
                        // later.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mRoute = Route.getRoute(this, Uri.parse(getIntent().getStringExtra(CalendarContract.EXTRA_CUSTOM_APP_URI)));
                            mRouteAddressAdapter = new RouteAddressesListAdapter(this, mRoute.getRouteAddresses(this));
                            mMode = Mode.read;
                        }

                        break;
                    case Intent.ACTION_INSERT:
                        mMode = Mode.edit;
                        // A new route starts with the stop list of an unsaved Route, today's date
                        // and a display name suggested for today.
                        mRoute = new Route();
                        mRouteAddressAdapter = new RouteAddressesListAdapter(this, mRoute.getRouteAddresses(this));

                        mRoute.setRouteDate(new Date());
                        mRoute.setDisplayName(Route.getSuggestedDisplayName(this, new Date()));
                        mMode = Mode.edit;

                        break;
                    default:
                        // Any other action is thrown here and handled by the catch below.
                        throw new Exception("Unable to handle this action");

                }
            }

        } catch (Exception ex) {

            // A failure while loading is told to the user and closes the screen, before the pager,
            // the tabs and the edit button are wired.
            ex.printStackTrace();
            Toast.makeText(this, R.string.default_error, Toast.LENGTH_LONG).show();
            finish();
            return;

        }

        //----------------------------------------------------------------------

        // Initialize the ViewPager and set an adapter
        mAdapter = new TabsPagerAdapter(getSupportFragmentManager());

        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(mAdapter);

        // Bind the tabs to the ViewPager
        TabLayout tabs = findViewById(R.id.sliding_tabs);
        tabs.setupWithViewPager(viewPager);

        // setupWithViewPager creates one tab per adapter page, and each tab gets the icon at its
        // own index in imageResId.
        for (int i = 0; i < tabs.getTabCount(); i++) {

            tabs.getTabAt(i).setIcon(ContextCompat.getDrawable(this, imageResId[i]));

        }

        mFabEdit = findViewById(R.id.fab_edit);
        mFabEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to edit mode is followed by invalidateOptionsMenu so that
                // onPrepareOptionsMenu runs again and shows the optimise and reverse items.
                updateView(Mode.edit);
                invalidateOptionsMenu();
            }
        });

        // Hide the edit button while swiping between tabs in read mode
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // The offset v is above zero only while the pager is between pages, so the button
                // hides during a drag and shows again once a page settles; in edit mode updateView
                // has already set the button to GONE, so it is left alone.
                if (mMode == Mode.read) {
                    if (v > 0) {
                        mFabEdit.hide();
                    } else {
                        mFabEdit.show();
                    }
                }
            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


        // Working copies of the device and date are taken from the loaded route here.
        mSelectedDeviceId = mRoute.getLoggingDeviceId();
        mSelectedRouteDate = mRoute.getRouteDate();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {

            // The stops go in as JSON rather than with the route so that in-memory edits not yet
            // written to the provider survive recreation.
            outState.putSerializable("route", mRoute);
            outState.putString("routeAddresses", new Gson().toJson(mRouteAddressAdapter.getRouteAddresses()));
            outState.putString("mode", mMode.toString());
            outState.putString("action", mAction);

        } catch (Exception e) {
            outState = new Bundle();
        }
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_route, menu);

        // The items are cached because updateView and onPrepareOptionsMenu change them, and both
        // need them to be found first.
        this.mMenuItemAccept = menu.findItem(R.id.action_accept);
        this.mMenuItemAdd = menu.findItem(R.id.action_create);
        this.mMenuItemCopy = menu.findItem(R.id.action_copy);
        this.mMenuItemDelete = menu.findItem(R.id.action_delete);
        this.mMenuItemReverseRoute = menu.findItem(R.id.action_route_reverse);
        this.mMenuItemOptimise = menu.findItem(R.id.action_route_optimise);

        // Applies the current mode to the freshly inflated menu; onPrepareOptionsMenu runs after
        // this and settles the optimise and reverse items.
        this.updateView(mMode);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.mMode == Mode.read) {
            mMenuItemOptimise.setVisible(false);
            mMenuItemReverseRoute.setVisible(false);

        } else if (this.mMode == Mode.edit) {
            // More than two stops are needed: with 3 stops both items are enabled, and with 2 they
            // are shown but disabled. doTSP uses the same threshold.
            Boolean canOptimise = (mRouteAddressAdapter.getCount() > 2);
            mMenuItemOptimise.setVisible(true).setEnabled(canOptimise);
            mMenuItemReverseRoute.setVisible(true).setEnabled(canOptimise);
        }
        return true;
    }

    /**
     * Stores the mode, redraws the stop list, pushes the mode to both fragments, then sets the
     * title, keyboard, edit button and menu to match. It uses the cached menu items, so it can run
     * only after onCreateOptionsMenu.
     */
    private void updateView(Mode mode) {

        this.mMode = mode;
        mRouteAddressAdapter.notifyDataSetChanged();
        mAdapter.updateFragmentModes(mode);
        if (mMode == Mode.read) {

            // Update title
            getSupportActionBar().setTitle("Route");

            // Update Keyboard
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // Update button
            mFabEdit.setVisibility(View.VISIBLE);

            // Menu
            mMenuItemAccept.setVisible(false);
            mMenuItemAdd.setVisible(false);
            mMenuItemCopy.setVisible(true);
            mMenuItemDelete.setVisible(true);
            mMenuItemOptimise.setVisible(false);
            mMenuItemReverseRoute.setVisible(false);
        } else {

            // Update title
            getSupportActionBar().setTitle("Edit route");

            // Update Keyboard
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

            // Update button
            mFabEdit.setVisibility(View.GONE);

            // Menu
            mMenuItemAccept.setVisible(true);
            mMenuItemAdd.setVisible(true);
            mMenuItemCopy.setVisible(false);
            mMenuItemDelete.setVisible(false);
            // Optimise and reverse are hidden here even in edit mode; the onPrepareOptionsMenu
            // pass after invalidateOptionsMenu shows them again.
            mMenuItemOptimise.setVisible(false);
            mMenuItemReverseRoute.setVisible(false);
        }
    }

    /**
     * Copies the selected date and device back into the route, then reads the name and remarks
     * fields through the activity's view hierarchy.
     */
    private void harvestData() {

        mRoute.setRouteDate(mSelectedRouteDate);
        mRoute.setLoggingDeviceId(mSelectedDeviceId);

        final EditText displayNameEdit = findViewById(R.id.edit_text_display_name);
        mRoute.setDisplayName(displayNameEdit.getText().toString());

        final EditText remarksEdit = findViewById(R.id.edit_text_route_remarks);

        // An empty remarks field leaves the route's existing remarks unchanged.
        if (!remarksEdit.getText().toString().equalsIgnoreCase("")) {
            mRoute.setRemarks(remarksEdit.getText().toString());
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {


            case android.R.id.home:
                onUpPressed();
                break;
            case R.id.action_delete:


                // Handles both buttons of the delete confirmation; only the positive button
                // changes data.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // A route with no id was never stored, so nothing is marked for
                                // it; the sync request and the exit still happen.
                                if (mRoute.getId() != null) {

                                    for (RouteAddress ra : mRouteAddressAdapter.getRouteAddresses()) {

                                        // Stops are soft-deleted: each stored stop is flagged
                                        // localUpdated and toDelete with a fresh timestamp, and
                                        // stops that were never stored are skipped.
                                        if (ra.getId() != null) {

                                            ra.setSyncState(Common.SyncState.localUpdated);
                                            ra.setToDelete(true);
                                            ra.setUpdatedAt(new Date());

                                            ContentValues valuesToUpdate = ra.getContentValues();
                                            // With remoteId removed from the values, the update
                                            // leaves the stored remote id column as it is rather
                                            // than writing the in-memory value over it.
                                            valuesToUpdate.remove("remoteId");

                                            getContentResolver().update(ra.getUri(), valuesToUpdate, null, null);

                                        }
                                    }

                                    mRoute.setSyncState(Common.SyncState.localUpdated);
                                    mRoute.setToDelete(true);
                                    mRoute.setUpdatedAt(new Date());

                                    ContentValues valuesToUpdate = mRoute.getContentValues();
                                    valuesToUpdate.remove("remoteId");

                                    getContentResolver().update(mRoute.getUri(), valuesToUpdate, null, null);
                                }

                                // Requests a sync, reports RESULT_OK to any caller and leaves,
                                // whether or not the route had been stored.
                                Utils.requestSync(RouteActivity.this);
                                setResult(RESULT_OK);

                                onUpPressed();

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:


                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getQuantityString(R.plurals.action_mode_delete_routes, 1))
                        .setPositiveButton(R.string.action_mode_action_delete, dialogClickListener)
                        .setNegativeButton(R.string.action_mode_action_cancel, dialogClickListener)
                        .show();
                break;
            case R.id.action_copy:
                new AlertDialog.Builder(this)
                        .setMessage(getResources().getString(R.string.action_mode_copy_route))
                        .setPositiveButton(R.string.action_mode_action_copy,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // createFromRoute returns the copy's URI, which is opened
                                        // in a new instance of this activity in edit mode before
                                        // this one finishes; a null URI does nothing.
                                        Uri newUri = Route.createFromRoute(RouteActivity.this, mRoute.getUri());
                                        if (newUri != null) {
                                            Intent i = new Intent(RouteActivity.this, RouteActivity.class);
                                            i.setData(newUri);
                                            i.setAction(Intent.ACTION_EDIT);
                                            startActivityForResult(i, 12);
                                            finish();
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.action_mode_action_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Do nothing.
                                    }
                                }).show();
                break;

            case R.id.action_accept:

                // The mode switches before harvestData runs, and harvestData still reads the name
                // and remarks from the edit fields.
                updateView(Mode.read);
                harvestData();

                mRoute.setUpdatedAt(new Date());
                // The route is stamped and flagged localUpdated, with its stops marked as
                // downloaded, before it is written.
                mRoute.setRouteAddressesDownloaded(true);
                mRoute.setSyncState(Common.SyncState.localUpdated);

                Uri routeUri;

                // A route with no id is inserted and its URI is taken from the insert. Otherwise
                // it is updated with remoteId left out, and parseId then reads the row id from the
                // URI's last segment.
                if (mRoute.getId() == null) {
                    routeUri = getContentResolver().insert(IRContract.ROUTE_CONTENT_URI, mRoute.getContentValues());
                } else {

                    ContentValues valuesToUpdate = mRoute.getContentValues();
                    valuesToUpdate.remove("remoteId");

                    getContentResolver().update(mRoute.getUri(), valuesToUpdate, null, null);
                    routeUri = mRoute.getUri();
                }

                Long routeId = ContentUris.parseId(routeUri);

                // Every stop is pointed at the route's row id, stamped and flagged, then inserted
                // if it has no id or updated otherwise.
                for (RouteAddress ra : mRouteAddressAdapter.getRouteAddresses()) {

                    ra.setRouteId(routeId);
                    ra.setUpdatedAt(new Date());
                    ra.setSyncState(Common.SyncState.localUpdated);

                    if (ra.getId() == null) {
                        ra.setId(ContentUris.parseId(getContentResolver().insert(IRContract.ROUTE_ADDRESS_CONTENT_URI, ra.getContentValues())));
                    } else {

                        ContentValues valuesToUpdate = ra.getContentValues();
                        valuesToUpdate.remove("remoteId");

                        getContentResolver().update(ra.getUri(), valuesToUpdate, null, null);
                    }

                    // A stop's delivery event is relinked to the stop's current address id and
                    // flagged for sync.
                    if (ra.getDeliveryEvent(this) != null) {

                        DeliveryEvent de = ra.getDeliveryEvent(this);
                        de.setAddressId(ra.getAddressId());
                        de.setSyncState(Common.SyncState.localUpdated);
                        de.setUpdatedAt(new Date());

                        ContentValues valuesToUpdate = de.getContentValues();
                        valuesToUpdate.remove("remoteId");

                        getContentResolver().update(de.getUri(), valuesToUpdate, null, null);

                    }
                }


                // The caller receives the saved route's URI.
                Intent resultData = new Intent();
                resultData.setData(routeUri);

                Utils.requestSync(this);
                setResult(RESULT_OK, resultData);

                // Only a newly inserted route leaves the screen; an edited one stays here in read
                // mode.
                if (mAction.equals(Intent.ACTION_INSERT)) {
                    onUpPressed();
                }

                break;

            case R.id.action_create:

                addAddRouteAddress();

                break;

            case R.id.action_route_reverse:

                if (mRouteAddressAdapter.getCount() > 1) {
                    mRouteAddressAdapter.reverseSequence();
                }

                break;

            case R.id.action_route_optimise:

                doTSP();

                break;

            default:
                break;

        }

        // Every menu action ends by refreshing both fragments and rebuilding the menu. The delete
        // and copy dialogs and the optimisation request act later, so this refresh runs before
        // their results.
        mAdapter.updateFragmentViews();
        invalidateOptionsMenu();

        return true;
    }

    /////////////////////////////////////////////////////////////////////////////

    private void addAddRouteAddress() {

        // Request code 14 is the one onActivityResult handles for picked addresses.
        Intent i = new Intent(this, SelectAddressesActivity.class);
        startActivityForResult(i, 14);

    }

    /////////////////////////////////////////////////////////////////////////////

    private void onUpPressed() {

        // getCallingActivity is non-null only when this screen was started for a result, so
        // finishing hands the result back. Otherwise the parent stack is rebuilt to show the route
        // list.
        if (getCallingActivity() != null) {
            finish();
        } else {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            upIntent.setAction(Intent.ACTION_VIEW);
            upIntent.setData(IRContract.ROUTE_CONTENT_URI);
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(upIntent)
                    .startActivities();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results are ignored.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case 14:

                    Cursor c = null;

                    // The picker returns the chosen address ids as a JSON array string in the
                    // addressIds extra.
                    if (data.hasExtra("addressIds")) {

                        // Try to decode the incoming JSON string
                        try {

                            JSONArray jsonArray = new JSONArray(data.getExtras().getString("addressIds"));

                            for (int i = 0; i < jsonArray.length(); i++) {

                                Long addressId = jsonArray.getLong(i);

                                RouteAddress newRa = new RouteAddress();
                                // Each new stop takes the adapter count as its sequence, so it
                                // goes after the existing stops; with 3 stops present, the next
                                // one gets sequence 3.
                                newRa.setSequence(mRouteAddressAdapter.getCount());
                                newRa.setAddressId(addressId);
                                newRa.setUpdatedAt(new Date());
                                newRa.setSyncState(Common.SyncState.localUpdated);

                                // The previous cursor is closed before the next query, so at most
                                // one is open at a time.
                                if (c != null && !c.isClosed()) {
                                    c.close();
                                }

                                c = getContentResolver().query(IRContract.ADDRESS_CONTENT_URI.buildUpon().appendPath(Long.toString(addressId)).build(), null, null, null, null);

                                // If the address row is missing, the stop keeps only its address
                                // id, sequence, timestamp and sync flag.
                                if (c != null && c.moveToFirst()) {

                                    Address selectedAddress = new Address(c);

                                    newRa.setDisplayName(selectedAddress.getDisplayName());
                                    newRa.setFullText(selectedAddress.getFullText());
                                    newRa.setLatitude(selectedAddress.getLatitude());
                                    newRa.setLongitude(selectedAddress.getLongitude());
                                    newRa.setStreetAddress(selectedAddress.getStreetAddress());
                                    newRa.setSuburb(selectedAddress.getSuburb());
                                    newRa.setCity(selectedAddress.getCity());
                                    newRa.setProvince(selectedAddress.getProvince());
                                    newRa.setPostalCode(selectedAddress.getPostalCode());
                                    newRa.setCountry(selectedAddress.getCountry());
                                    newRa.setRemarks(selectedAddress.getRemarks());

                                }

                                // Stops are added straight to the adapter's list, and the list and
                                // fragments are refreshed once after the loop.
                                mRouteAddressAdapter.getRouteAddresses().add(newRa);

                            }

                            mRouteAddressAdapter.notifyDataSetChanged();
                            mAdapter.updateFragmentViews();

                        } catch (Exception ex) {

                            // A parse failure ends the loop early, and stops already appended stay
                            // in the list.
                            ex.printStackTrace();

                        } finally {

                            // Closes the cursor left from the last loop pass, even after an
                            // exception.
                            if (c != null && !c.isClosed()) {
                                c.close();
                            }

                        }
                    }

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRouteUpdated() {
        // Called by the detail fragment through onRouteUpdatedListener, and redraws both tabs.
        mAdapter.updateFragmentViews();
    }

    /////////////////////////////////////////////////////////////////////////////

    class TabsPagerAdapter extends FragmentPagerAdapter {

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {

            Fragment fragment;

            // Position 0 is the detail tab and position 1 the map tab; any other position returns
            // null.
            switch (index) {
                case 0:
                    fragment = fragment_detail;
                    break;
                case 1:
                    fragment = fragment_location;
                    break;
                default:
                    fragment = null;
            }

            return fragment;
        }

        /**
         * After recreation the fragment manager hands back the fragments it restored instead of
         * calling getItem, so the fields are pointed at the fragments that are shown.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                fragment_detail = (RouteDetailFragment) fragment;
            } else {
                fragment_location = (RouteOsmMapFragment) fragment;
            }
            return fragment;
        }

        public void updateFragmentModes(Mode mode) {
            fragment_detail.updateMode(mode);
            fragment_location.updateMode(mode);
        }

        public void updateFragmentViews() {
            fragment_detail.updateFragmentView();
            fragment_location.updateFragmentView();
        }

        /**
         * The two tabs match the two entries in imageResId.
         */
        @Override
        public int getCount() {
            // get item count - equal to number of tabs
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // The tabs show icons only, so no page titles are given.
            return null;
        }
    }

    //////////////////////////////////////////////////////////////////////////

    private void doTSP() {

        final ProgressDialog dialog = new ProgressDialog(this);

        // The request is sent only for more than two stops; otherwise nothing happens and the
        // dialog is never shown.
        if (mRouteAddressAdapter.getCount() > 2) {

            // Both items stay disabled until either the success or the error callback runs.
            mMenuItemOptimise.setEnabled(false);
            mMenuItemReverseRoute.setEnabled(false);

            dialog.setMessage(getString(R.string.progress_dialog_message_optimising_route));
            dialog.show();

            String url = "https://tspapi.routing.example/maos/calculateSolution";
            // Volley posts the form fields from getParams and passes the text response to the
            // listener below.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            // Decode response
                            List<Integer> newSeq = new ArrayList<Integer>();
                            // The parser reads only the lines after TOUR_SECTION and stops at the
                            // first -1 line.
                            Boolean started = false, stopped = false;

                            Scanner scanner = new Scanner(response);
                            while (scanner.hasNextLine() && !stopped) {

                                String line = scanner.nextLine();

                                if (line.equalsIgnoreCase("TOUR_SECTION")) {

                                    started = true;

                                } else {

                                    if (started && !stopped) {

                                        if (line.equalsIgnoreCase("-1")) {
                                            stopped = true;
                                        } else {
                                            // Each line in the tour section has to parse as an
                                            // integer node id.
                                            newSeq.add(Integer.valueOf(line));
                                        }

                                    }
                                }
                            }

                            scanner.close();

                            // Rotate the tour so that it starts at the first address
                            Collections.rotate(newSeq, -newSeq.indexOf(1));

                            // The new order is applied only if the tour has one node per stop. In
                            // every case the items are re-enabled and the dialog dismissed below.
                            if (newSeq.size() == mRouteAddressAdapter.getCount()) {

                                for (int index = 0; index < newSeq.size(); index++) {

                                    // Node ids are 1-based list positions. With tour [1, 4, 2, 3],
                                    // stop 0 gets sequence 0, stop 3 gets 1, stop 1 gets 2 and
                                    // stop 2 gets 3.
                                    int next = newSeq.get(index) - 1;
                                    mRouteAddressAdapter.getRouteAddresses().get(next).setSequence(index);

                                }

                                // Sorting by the stops' natural ordering reorders the list to the
                                // new sequences.
                                Collections.sort(mRouteAddressAdapter.getRouteAddresses());
                                mRouteAddressAdapter.notifyDataSetChanged();

                                mAdapter.updateFragmentViews();

                            }

                            mMenuItemOptimise.setEnabled(true);
                            mMenuItemReverseRoute.setEnabled(true);

                            if ((dialog != null) && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network or server error the stop order stays unchanged, and the
                            // user sees a toast.
                            Toast.makeText(RouteActivity.this, getString(R.string.route_tsp_error), Toast.LENGTH_LONG).show();

                            mMenuItemOptimise.setEnabled(true);
                            mMenuItemReverseRoute.setEnabled(true);

                            if ((dialog != null) && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }
            ) {

                @Override
                protected Map<String, String> getParams() {

                    String listOfLocations = "";
                    int dimensions = 1;

                    for (RouteAddress ra : mRouteAddressAdapter.getRouteAddresses()) {

                        ra.pushUndo();

                        Double latitude;
                        Double longitude;

                        // A stop linked to an address takes its coordinates from that Address row;
                        // otherwise it uses the coordinates stored on the stop.
                        if (ra.getAddressId() != null) {

                            Address address = ra.getAddress(RouteActivity.this);

                            latitude = address.getLatitude();
                            longitude = address.getLongitude();

                        } else {

                            latitude = ra.getLatitude();
                            longitude = ra.getLongitude();
                        }

                        // add one to dimensions
                        listOfLocations += dimensions + " " + Math.floor((latitude + 90) * 100000) + " " + Math.floor((longitude + 180) * 100000) + "\n";
                        // Each node line is an id, then the latitude and longitude shifted to be
                        // positive, scaled by 100000 and floored. A latitude of -25.5 gives
                        // floor(64.5 × 100000) = 6450000.0, and ids 1..n follow list order so the
                        // tour maps back to the list.
                        dimensions++;

                    }

                    // back off to actual number of dimensions
                    dimensions--;

                    // The problem text has a TSPLIB-style header, a DIMENSION line, EUC_2D
                    // weights, the node section and EOF, and it is sent as the form field problem.
                    String problemFileText = "NAME : tsp62\n";
                    problemFileText += "COMMENT : tsp62\n";
                    problemFileText += "TYPE : TSP\n";

                    // With 3 stops the counter ends at 4 and is stepped back to 3, the node count.
                    problemFileText += "DIMENSION : " + dimensions + "\n";
                    problemFileText += "EDGE_WEIGHT_TYPE : EUC_2D\n";
                    problemFileText += "NODE_COORD_SECTION\n";

                    problemFileText += listOfLocations;

                    problemFileText += "EOF";

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("problem", problemFileText);

                    return params;
                }
            };

            // The request goes on the shared queue, and Volley runs the listeners on the main
            // thread, so they can touch views and menu items.
            MyVolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);

        }

    }
}
