/*
 * Shows one stored address in two tabs, a text form and a map, and lets the user view, create,
 * edit, copy, delete, dial, share or navigate to it. onCreate picks the start mode and loads or
 * builds mAddress from the intent action, or restores both from saved state. It then hands the two
 * fragment fields to a pager, and the fragments read mAddress and mMode straight from this
 * activity. updateView switches the form fields, the map, the edit button and the menu items
 * between read and edit mode, and it needs the menu items found in onCreateOptionsMenu. On accept,
 * harvestData copies the form and map marker back into mAddress, which is then inserted or updated
 * through the content resolver before a sync is requested.
 */
package io.vrp.intelligentrouting.address;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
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

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.CommonActivity;
import io.vrp.intelligentrouting.common.Mode;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Address;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.User;

import java.util.Date;

import org.osmdroid.util.GeoPoint;

public class AddressActivity extends CommonActivity {

    /*
    ** instances shared by fragments
     */
    Address mAddress;
    /**
     * Read by the fragments when they build their views. onCreate sets it for every accepted
     * action, so the read default only holds until then.
     */
    Mode mMode = Mode.read;

    /**
     * The intent action that opened the screen, kept across recreation. Accepting a new address
     * (ACTION_INSERT) closes the screen, while accepting an edit stays on it in read mode.
     */
    private String mAction;

    /**
     * The menu item references stay null until onCreateOptionsMenu runs, and updateView
     * dereferences them once the form views exist.
     */
    private MenuItem mMenuItemAccept;

    private MenuItem mMenuItemCall;
    private MenuItem mMenuItemLaunchNavigation;
    private MenuItem mMenuItemShare;
    private MenuItem mMenuItemCopy;
    private MenuItem mMenuItemDelete;

    private FloatingActionButton mFabEdit;

    /**
     * Held as fields rather than created inside the adapter, so that harvestData and updateView
     * can call the map fragment directly; after recreation the adapter points them at the
     * restored fragments.
     */
    private AddressDetailFragment mFragment_detail = new AddressDetailFragment();
    private AddressOsmMapFragment mFragment_location = new AddressOsmMapFragment();

    /**
     * Tab icons indexed by tab position, so their order must match TabsPagerAdapter.getItem:
     * detail form first, map second.
     */
    private final int[] imageResId = {
            R.drawable.ic_assignment_white_24dp,
            R.drawable.ic_map_white_24dp
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_1);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);


        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {

            // After recreation the saved address, mode and action are reused, so unsaved edits and
            // edit mode survive and the intent is not read again.
            if (savedInstanceState != null) {
                mMode = Mode.valueOf(savedInstanceState.getString("mode"));
                mAddress = (Address)savedInstanceState.getSerializable("address");
                mAction = savedInstanceState.getString("action");
            }
            else
            {
                mAction = getIntent().getAction();
                // An intent without an action is treated as a request to create a new address.
                if (mAction == null) {
                    mAction = Intent.ACTION_INSERT;
                }

                switch (mAction) {

                    case Intent.ACTION_INSERT: {

                        mMode = Mode.edit;
                        // A new address starts at the device's last known position, which the map
                        // tab then shows as the starting marker.
                        Location myLoc = getLastKnownLocation();
                        mAddress = new Address();
                        mAddress.setLatitude(myLoc.getLatitude());
                        mAddress.setLongitude(myLoc.getLongitude());
                        break;
                    }

                    case Intent.ACTION_EDIT: {

                        mMode = Mode.edit;
                        // The intent data is the content URI of the stored address to load.
                        mAddress = Address.getAddress(this, getIntent().getData());
                        break;
                    }

                    case Intent.ACTION_VIEW: {

                        mMode = Mode.read;
                        mAddress = Address.getAddress(this, getIntent().getData());
                        break;
                    }

                    default:
                        throw new Exception("Unable to handle this action");
                }
            }

        } catch(Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, R.string.default_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        ViewPager viewPager = findViewById(R.id.view_pager);
        // The adapter is set only after mAddress is ready, because the fragments read it when
        // their views are created.
        viewPager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager()));
        TabLayout tabs = findViewById(R.id.sliding_tabs);
        tabs.setupWithViewPager(viewPager);

        // getPageTitle returns null, so these icons are the only tab labels.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).setIcon(ContextCompat.getDrawable(this, imageResId[i]));
        }

        mFabEdit = findViewById(R.id.fab_edit);
        mFabEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The floating button only switches to edit mode. invalidateOptionsMenu then
                // rebuilds the menu so the accept item appears.
                AddressActivity.this.updateView(Mode.edit);

                AddressActivity.this.invalidateOptionsMenu();
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // In read mode the edit button hides while a swipe is in progress (positionOffset
                // above 0) and comes back once a page settles at offset 0. In edit mode updateView
                // has already set it to GONE, and it is left alone here.
                if (mMode == Mode.read) {

                    if (positionOffset > 0) {
                        mFabEdit.hide();
                    } else {
                        mFabEdit.show();
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // The address goes into the bundle as a Serializable, which onCreate casts back to
            // Address.
            outState.putSerializable("address", mAddress);
            outState.putString("mode", mMode.toString());
            outState.putString("action", mAction);
        }
        catch(Exception ex) {
            outState = new Bundle();
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.activity_address, menu);

        mMenuItemAccept = menu.findItem(R.id.action_accept);
        mMenuItemCall = menu.findItem(R.id.action_call);

        mMenuItemLaunchNavigation = menu.findItem(R.id.action_launch_navigation);
        mMenuItemShare = menu.findItem(R.id.action_share);
        mMenuItemCopy = menu.findItem(R.id.action_copy);
        mMenuItemDelete = menu.findItem(R.id.action_delete);

        // Called here because the menu item fields are first assigned just above; updateView needs
        // them to show or hide the actions.
        updateView(mMode);

        return true;
    }

    /**
     * Copies the form and map back into mAddress. It looks views up by id across the whole
     * activity, so it only picks up fields whose detail view currently exists.
     */
    private void harvestData() {

        EditText et;

        et = findViewById(R.id.edit_text_display_name);
        if (et != null) {
            // An empty name is skipped, so clearing the name keeps the previous one; the fields
            // below store what they hold, so clearing one removes its value. Text is stored
            // trimmed: "  Main St " becomes "Main St", and only spaces become an empty string.
            if (et.getText() != null)
                if (!et.getText().toString().equalsIgnoreCase(""))
                    mAddress.setDisplayName(et.getText().toString().trim());
        }

        et = findViewById(R.id.edit_text_building);
        if (et != null) {
            if (et.getText() != null)
                mAddress.setBuilding(et.getText().toString().trim());
        }

        et = findViewById(R.id.edit_text_street_address);
        if (et != null) {
            if (et.getText() != null)
                mAddress.setStreetAddress(et.getText().toString().trim());
        }

        et = findViewById(R.id.edit_text_suburb);
        if (et != null) {
            if (et.getText() != null)
                mAddress.setSuburb(et.getText().toString().trim());
        }

        et = findViewById(R.id.edit_text_city);
        if (et != null) {
            if (et.getText() != null)
                mAddress.setCity(et.getText().toString().trim());
        }

        et = findViewById(R.id.edit_text_province);
        if (et != null) {
            if (et.getText() != null)
                mAddress.setProvince(et.getText().toString().trim());
        }

        et = findViewById(R.id.edit_text_country);
        if (et != null) {
            if (et.getText() != null)
                mAddress.setCountry(et.getText().toString().trim());
        }

        et = findViewById(R.id.edit_text_postal_code);
        if (et != null) {
            if (et.getText() != null)
                mAddress.setPostalCode(et.getText().toString().trim());
        }

        et = findViewById(R.id.edit_text_contact_name);
        if (et != null) {
            if (et.getText() != null)
                mAddress.setContactName(et.getText().toString().trim());
        }

        et = findViewById(R.id.edit_text_item_code);
        if (et != null) {
            if (et.getText() != null)
                mAddress.setItemCode(et.getText().toString().trim());
        }

        et = findViewById(R.id.edit_text_phone);
        if (et != null) {
            if (et.getText() != null)
                mAddress.setPhone(et.getText().toString().trim());
        }

        et = findViewById(R.id.edit_text_remarks);
        if (et != null) {
            if (et.getText() != null)
                mAddress.setRemarks(et.getText().toString().trim());
        }

        // The marker position from the map tab replaces the coordinates only when the map returns
        // one.
        GeoPoint location =  mFragment_location.getMarkerLocation();
        if (location != null) {
            mAddress.setLatitude(location.getLatitude());
            mAddress.setLongitude(location.getLongitude());
        }

        // Each save stamps the current user's remote id as the creator when a user is known;
        // otherwise any existing creator stays.
        final User currentUser = Utils.getCurrentUser(this);
        if (currentUser != null)
            mAddress.setCreatedBy(currentUser.getRemoteId());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        switch (item.getItemId()) {

            case android.R.id.home: {

                onUpPressed();
                break;
            }

            case R.id.action_accept: {

                // The mode switches back to read before harvesting. Disabled fields still return
                // their text, so this order loses no input.
                updateView(Mode.read);
                harvestData();

                // Without a creator id nothing is written: the form goes back to edit mode with a
                // message, and the method returns at once, skipping the menu refresh at the end.
                if (mAddress.getCreatedBy() != null) {

                    mAddress.setUpdatedAt(new Date());
                    mAddress.setSyncState(Common.SyncState.localUpdated);

                    Uri uri = mAddress.getUri();
                    // An address without a URI has never been stored, so it is inserted and the
                    // returned URI is used as the result. Otherwise the existing row is updated.
                    if (uri == null) {

                        uri = getContentResolver().insert(IRContract.ADDRESS_CONTENT_URI, mAddress.getContentValues());

                    } else {

                        ContentValues valuesToUpdate = mAddress.getContentValues();
                        // remoteId is dropped from the update values, so the update leaves that
                        // column of the stored row as it is.
                        valuesToUpdate.remove("remoteId");

                        getContentResolver().update(uri, valuesToUpdate, null, null);
                    }

                    // The caller receives the address URI as the result data.
                    Intent resultData = new Intent();
                    resultData.setData(uri);

                    Utils.requestSync(this);
                    setResult(Activity.RESULT_OK, resultData);

                    // Only a newly created address closes the screen; an edited one stays open in
                    // read mode.
                    if (mAction.equals(Intent.ACTION_INSERT))
                        onUpPressed();
                }
                else {
                    updateView(Mode.edit);
                    Toast.makeText(this, R.string.address_not_saved, Toast.LENGTH_LONG).show();
                    return true;
                }

                break;
            }

            case R.id.action_call: {

                // Opens the dialer with the number filled in rather than placing the call. Nothing
                // happens when the address has no phone number (an empty one counts as none).
                if (mAddress.getPhone() != null) {
                    String uri = "tel:" + mAddress.getPhone().trim();
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(uri));
                    startActivity(intent);
                }

                return true;
            }

            case R.id.action_launch_navigation: {

                Utils.launchTurnByTurnNavigation(this, mAddress);

                return true;
            }

            case R.id.action_share: {

                Utils.shareLocation(this, mAddress.getLatitude(), mAddress.getLongitude());

                return true;
            }

            case R.id.action_copy: {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.action_mode_copy_address))
                        .setPositiveButton(R.string.action_mode_action_copy, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // createCopy duplicates the stored row. On success the copy opens
                                // in a new screen in edit mode and this screen closes; a null URI
                                // leaves everything as it was.
                                Uri newUri = Address.createCopy(AddressActivity.this, mAddress.getUri());
                                if (newUri != null) {

                                    Intent i = new Intent(AddressActivity.this, AddressActivity.class);
                                    i.setData(newUri);
                                    i.setAction(Intent.ACTION_EDIT);
                                    startActivityForResult(i, 13);

                                    AddressActivity.this.finish();
                                }
                            }
                        })
                        .setNegativeButton(R.string.action_mode_action_cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }

                        }).show();

                break;
            }

            case R.id.action_delete: {

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE: {

                                // Deleting only marks the row: it sets toDelete and the
                                // localUpdated state and writes it like a save, instead of
                                // removing it. An address without an id was never stored, so
                                // nothing is written for it.
                                if (mAddress.getId() != null) {

                                    mAddress.setToDelete(true);
                                    mAddress.setSyncState(Common.SyncState.localUpdated);
                                    mAddress.setUpdatedAt(new Date());
                                    ContentValues valuesToUpdate = mAddress.getContentValues();
                                    valuesToUpdate.remove("remoteId");
                                    getContentResolver().update(mAddress.getUri(), valuesToUpdate, null, null);

                                    Utils.requestSync(AddressActivity.this);
                                    setResult(Activity.RESULT_OK);

                                }

                                // The screen is left whether or not anything was written.
                                AddressActivity.this.onUpPressed();

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:

                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // The plural form for a count of one gives the wording for a single address.
                builder.setMessage(getResources().getQuantityString(R.plurals.action_mode_delete_addresses, 1))
                        .setPositiveButton(R.string.action_mode_action_delete, dialogClickListener)
                        .setNegativeButton(R.string.action_mode_action_cancel, dialogClickListener).show();

                break;
            }

            default:
                break;
        }

        // Rebuilds the menu so that visibility changes made by updateView take effect.
        invalidateOptionsMenu();

        return true;
    }

    /**
     * Returns to the screen that started this one for a result. Otherwise it opens the address
     * list through the parent activity with its parent stack rebuilt, so Back still works when
     * this screen was entered directly.
     */
    private void onUpPressed() {

        if (getCallingActivity() != null) {

            finish();

        } else {

            Intent upIntent = NavUtils.getParentActivityIntent(this);
            upIntent.setAction(Intent.ACTION_VIEW);
            upIntent.setData(IRContract.ADDRESS_CONTENT_URI);

            TaskStackBuilder
                    .create(this)
                    .addNextIntentWithParentStack(upIntent)
                    .startActivities();

            finish();
        }
    }

    /**
     * Stores the mode and applies it to the form, the map and the toolbar. If the form's views
     * don't exist yet, it stops at the first missing one and leaves the map, title, button and
     * menu unchanged; the detail fragment then applies mMode itself when it builds its views.
     */
    private void updateView(Mode mode) {

        mMode = mode;

        // update Detail Fragment; stop here while its views are not there yet

        EditText et;

        et = findViewById(R.id.edit_text_display_name);
        if (et == null) return;
        if (mMode == Mode.edit) {
            et.setEnabled(true);
        } else {
            et.setEnabled(false);
        }

        et = findViewById(R.id.edit_text_building);
        if (et == null) return;
        if (mMode == Mode.edit) {
            et.setEnabled(true);
        } else {
            et.setEnabled(false);
        }

        et = findViewById(R.id.edit_text_street_address);
        if (et == null) return;
        if (mMode == Mode.edit) {
            et.setEnabled(true);
        } else {
            et.setEnabled(false);
        }

        et = findViewById(R.id.edit_text_suburb);
        if (et == null) return;
        if (mMode == Mode.edit) {
            et.setEnabled(true);
        } else {
            et.setEnabled(false);
        }

        et = findViewById(R.id.edit_text_city);
        if (et == null) return;
        if (mMode == Mode.edit) {
            et.setEnabled(true);
        } else {
            et.setEnabled(false);
        }

        et = findViewById(R.id.edit_text_province);
        if (et == null) return;
        if (mMode == Mode.edit) {
            et.setEnabled(true);
        } else {
            et.setEnabled(false);
        }

        et = findViewById(R.id.edit_text_country);
        if (et == null) return;
        if (mMode == Mode.edit) {
            et.setEnabled(true);
        } else {
            et.setEnabled(false);
        }

        et = findViewById(R.id.edit_text_postal_code);
        if (et == null) return;
        if (mMode == Mode.edit) {
            et.setEnabled(true);
        } else {
            et.setEnabled(false);
        }

        et = findViewById(R.id.edit_text_contact_name);
        if (et == null) return;
        if (mMode == Mode.edit) {
            et.setEnabled(true);
        } else {
            et.setEnabled(false);
        }

        et = findViewById(R.id.edit_text_item_code);
        if (et == null) return;
        if (mMode == Mode.edit) {
            et.setEnabled(true);
        } else {
            et.setEnabled(false);
        }

        et = findViewById(R.id.edit_text_phone);
        if (et == null) return;
        if (mMode == Mode.edit) {
            et.setEnabled(true);
        } else {
            et.setEnabled(false);
        }

        et = findViewById(R.id.edit_text_remarks);
        if (et == null) return;
        if (mMode == Mode.edit) {
            et.setEnabled(true);
        } else {
            et.setEnabled(false);
        }

        // update Map Fragment
        mFragment_location.updateMode(mode);

        if (mMode == Mode.read) {

            getSupportActionBar().setTitle("Address");
            // Read mode keeps the soft keyboard hidden, while edit mode leaves keyboard handling
            // at its default.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            mFabEdit.setVisibility(View.VISIBLE);

            // Read mode hides accept and shows the actions that work on a stored address; edit
            // mode shows only accept.
            mMenuItemAccept.setVisible(false);
            mMenuItemCall.setVisible(true);
            mMenuItemLaunchNavigation.setVisible(true);
            mMenuItemShare.setVisible(true);
            mMenuItemCopy.setVisible(true);
            mMenuItemDelete.setVisible(true);

        } else {

            getSupportActionBar().setTitle("Edit address");
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);

            mFabEdit.setVisibility(View.GONE);

            mMenuItemAccept.setVisible(true);
            mMenuItemCall.setVisible(false);
            mMenuItemLaunchNavigation.setVisible(false);
            mMenuItemShare.setVisible(false);
            mMenuItemCopy.setVisible(false);
            mMenuItemDelete.setVisible(false);
        }
    }


    /**
     * Serves the two fragments held by the activity at positions 0 and 1. Any other position
     * yields null, so getCount must stay at 2.
     */
    class TabsPagerAdapter extends FragmentPagerAdapter {

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;

            switch (position) {

                case 0:
                    fragment = mFragment_detail;
                    break;

                case 1:
                    fragment = mFragment_location;
                    break;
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
                mFragment_detail = (AddressDetailFragment) fragment;
            } else {
                mFragment_location = (AddressOsmMapFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }
}
