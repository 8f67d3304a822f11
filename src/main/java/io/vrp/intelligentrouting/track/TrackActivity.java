/*
 * Shows one day's delivery track as two tabs, a detail list and a map, and routes each action on a
 * list row to an editor, a delete prompt or an address action. reloadTrack loads the track's items
 * on a background task and hands them to mAdapterTracks, then refreshes the map markers. It runs
 * on creation, after a sync, after an editor returns OK, after a delete and when multi-select
 * ends. Every editor launch goes to DeliveryEventActivity with request code 4, and
 * onActivityResult patches a viewed row in place before reloading. Whether mActionMode is null
 * decides if a row tap opens an editor or toggles a selection.
 */
package io.vrp.intelligentrouting.track;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.CommonActivity;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Address;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.DeliveryEvent;
import io.vrp.intelligentrouting.db.models.Track;

import java.util.Date;
import java.util.List;

public class TrackActivity extends CommonActivity {

    /**
     * Tab icons indexed by tab position, with 0 for the detail tab and 1 for the map tab; onCreate
     * indexes this array by tab index, so its length must match TabsPagerAdapter.getCount.
     */
    private final int[] imageResId = {
            R.drawable.ic_assignment_white_24dp,
            R.drawable.ic_map_white_24dp
    };
    /**
     * Holds the loaded track items and the multi-select state; every handler below looks items up
     * in it by the positions the adapter reports.
     */
    TrackRecycleAdapter mAdapterTracks;
    /**
     * The track being shown; whether it is for today decides if the add button and live location
     * on the map are enabled.
     */
    Track mTrack;
    private TabLayout mTabs;
    /**
     * Non-null only while multi-select is active; row taps check it to choose between opening an
     * editor and toggling a selection.
     */
    private ActionMode mActionMode;
    private Toolbar mToolbar;
    /**
     * The fragments are created once per activity and returned by the pager adapter, so the map
     * and list keep their state across tab switches; after recreation the adapter points these
     * fields at the restored fragments.
     */
    private TrackOsmMapFragment fragment_map = new TrackOsmMapFragment();
    private TrackDetailFragment fragment_detail = new TrackDetailFragment();
    /**
     * One callback instance is reused for every multi-select session started by a long press.
     */
    private final ActionModeCallbackTrackItem mActionModeCallbackDeliveryEvents = new ActionModeCallbackTrackItem();

    /**
     * Refetches the items so the rows reflect data brought in by a sync.
     */
    @Override
    public void onSyncFinished() {
        reloadTrack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);
        // Only a VIEW intent carries a track URI; any other action, or a URI that yields no track,
        // falls through to a fresh track.
        try {
            if (getIntent().getAction() != null) {
                switch (getIntent().getAction()) {
                    case Intent.ACTION_VIEW:
                        mTrack = Track.getTrack(this, getIntent().getData());
                        break;
                }
            }
            // The default track is dated now and tagged with the device's ANDROID_ID.
            if (mTrack == null) {
                mTrack = new Track();
                mTrack.setDate(new Date());
                mTrack.setDeviceId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            }
            mToolbar = findViewById(R.id.toolbar);
            // Today's track gets the plain "today" title; any other day shows its formatted date.
            if (mTrack.isForToday())
                mToolbar.setTitle(getString(R.string.today));
            else
                mToolbar.setTitle("Track (" + Utils.getFormattedDate(mTrack.getDate()) + ")");

            setSupportActionBar(mToolbar);
            if ("admin".equalsIgnoreCase("driver")) {
                mToolbar.setNavigationIcon(R.mipmap.ic_launcher);
            } else {
                mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
                mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
            final ViewPager viewPager = findViewById(R.id.view_pager);
            TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(adapter);

            mTabs = findViewById(R.id.sliding_tabs);
            mTabs.setupWithViewPager(viewPager);
            for (int i = 0; i < mTabs.getTabCount(); i++) {
                TabLayout.Tab tab = mTabs.getTabAt(i);
                tab.setIcon(ContextCompat.getDrawable(this, imageResId[i]));
            }
            final FloatingActionButton fab = findViewById(R.id.fab_add);
            // The add button is offered only on today's track; for other days it is removed from
            // the layout.
            if (mTrack.isForToday()) {
                fab.setVisibility(View.VISIBLE);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Inserting opens the editor on the delivery event collection URI; request
                        // code 4 is shared by every editor launch and onActivityResult does not
                        // check it.
                        Intent i = new Intent(TrackActivity.this, DeliveryEventActivity.class);
                        i.setAction(Intent.ACTION_INSERT);
                        i.setData(IRContract.DELIVERY_EVENT_CONTENT_URI);
                        startActivityForResult(i, 4);
                    }
                });
            } else
                fab.setVisibility(View.GONE);


            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // While a swipe is between pages positionOffset is above 0, so the button
                    // hides, and it shows again once a page settles at offset 0.
                    if (mTrack.isForToday()) {
                        if (positionOffset > 0) {
                            fab.hide();
                        } else {
                            fab.show();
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

            mAdapterTracks = new TrackRecycleAdapter(this);
            mAdapterTracks.setOnTrackItemClickListener(new TrackRecycleAdapter.OnTrackItemClickListener() {
                @Override
                public void onClick(final Integer trackItemPosition, final Integer deliveryEventPosition, final Integer action) {
                    // Action codes come from TrackRecycleAdapter: 2 copy, 3 view, 4 delete, 5
                    // address lookup, 6 share, 7 navigation, 8 call, 0 tap and 1 long press on a
                    // row; other codes are ignored.
                    switch (action) {
                        case 2:
                            deliveryEventCopy(trackItemPosition, deliveryEventPosition);
                            break;
                        case 3:
                            deliveryEventView(trackItemPosition, deliveryEventPosition);
                            break;
                        case 4:
                            deliveryEventDelete(trackItemPosition, deliveryEventPosition);
                            break;
                        case 5:
                            addressView(trackItemPosition);
                            break;
                        // A plain tap edits a new event for the row unless multi-select is on, in
                        // which case it toggles the row's selection.
                        case 0:
                            if (mActionMode == null) { // multi select is not active
                                deliveryEventAdd(trackItemPosition, deliveryEventPosition);
                            } else {
                                toggleSelection(trackItemPosition);
                                mAdapterTracks.notifyDataSetChanged();
                            }
                            break;
                        // A long press starts multi-select with the pressed row selected; while
                        // multi-select is already active a long press does nothing.
                        case 1:
                            if (mActionMode == null) {
                                mActionMode = startSupportActionMode(mActionModeCallbackDeliveryEvents);
                                toggleSelection(trackItemPosition);
                                mAdapterTracks.notifyDataSetChanged();
                            }
                            break;
                        case 7:
                            addressLaunchNavigation(trackItemPosition);
                            break;
                        case 8:
                            addressCall(trackItemPosition);
                            break;
                        case 6:
                            addressShare(trackItemPosition);
                            break;
                        default:
                            break;
                    }
                }
            });
            // The first load runs last, so the adapter and its listener exist before the task's
            // result is applied.
            reloadTrack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Flips one row's selection and updates the action mode. Deselecting the last row finishes it,
     * which runs onDestroyActionMode. Otherwise the title shows the count (with 3 rows selected,
     * the plural string for 3), and invalidate reruns onPrepareActionMode so the visible actions
     * follow the new selection.
     */
    private void toggleSelection(final Integer index) {
        mAdapterTracks.toggleSelectedId(index);
        final int count = mAdapterTracks.getSelectedIndexes().size();

        if (count == 0) {
            mActionMode.finish();
        } else {
            mActionMode.setTitle(getResources().getQuantityString(R.plurals.action_mode_track_items, count, count));
            mActionMode.invalidate();
        }
    }

    /**
     * Opens the editor on an unsaved event prefilled with the row's address and route address IDs.
     */
    private void deliveryEventAdd(final Integer trackItemPosition, final Integer deliveryEventPosition) {
        final TrackItem trackItem = mAdapterTracks.getTrackItems().get(trackItemPosition);
        final DeliveryEvent deNew = new DeliveryEvent();
        deNew.setAddressId(trackItem.getAddressId());
        deNew.setRouteAddressId(trackItem.getRouteAddressId());
        Intent i = new Intent(TrackActivity.this, DeliveryEventActivity.class);
        i.setAction(Intent.ACTION_EDIT);
        i.putExtra("deliveryEvent", deNew);
        startActivityForResult(i, 4);
    }

    /**
     * Opens the stored event by its URI and passes both positions along, so onActivityResult can
     * replace this exact list entry with the saved version.
     */
    private void deliveryEventView(final Integer trackItemPosition, final Integer deliveryEventPosition) {
        final DeliveryEvent de = mAdapterTracks.getTrackItems().get(trackItemPosition).getDeliveryEvents().get(deliveryEventPosition);
        final Intent i = new Intent(TrackActivity.this, DeliveryEventActivity.class);
        i.setAction(Intent.ACTION_VIEW);
        i.putExtra("trackItemPosition", trackItemPosition);
        i.putExtra("deliveryEventPosition", deliveryEventPosition);
        i.setData(de.getUri());
        startActivityForResult(i, 4);
    }

    /**
     * Opens a copy of the event in the editor with its id, replaces id, remote id and signature
     * cleared and its log time set to now; if cloning throws, nothing opens.
     */
    private void deliveryEventCopy(final Integer trackItemPosition, final Integer deliveryEventPosition) {
        try {
            final DeliveryEvent de = (DeliveryEvent) mAdapterTracks.getTrackItems().get(trackItemPosition).getDeliveryEvents().get(deliveryEventPosition).clone();
            de.setSignature(null);
            de.setId(null);
            de.setReplacesId(null);
            de.setLogTime(new Date());
            de.setRemoteId(null);
            final Intent i = new Intent(TrackActivity.this, DeliveryEventActivity.class);
            i.setAction(Intent.ACTION_EDIT);
            i.putExtra("deliveryEvent", de);
            i.putExtra("trackItemPosition", trackItemPosition);
            i.putExtra("deliveryEventPosition", deliveryEventPosition);
            startActivityForResult(i, 4);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * After confirmation the stored row is flagged rather than deleted: toDelete, an updatedAt
     * stamp and syncState localUpdated are written through the content resolver at the event's
     * URI.
     */
    private void deliveryEventDelete(final int trackItemPosition, final int deliveryEventPosition) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.delete_delivery_event)).setPositiveButton(R.string.action_mode_action_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final DeliveryEvent de = mAdapterTracks.getTrackItems().get(trackItemPosition).getDeliveryEvents().get(deliveryEventPosition);
                final ContentValues contentValues = new ContentValues();
                contentValues.put("toDelete", true);
                contentValues.put("updatedAt", Utils.getDateFormatForData().format(new Date()));
                contentValues.put("syncState", Common.SyncState.localUpdated.toString());
                getContentResolver().update(de.getUri(), contentValues, null, null);
                // Because the position parameter is an int, this resolves to List.remove(int) and
                // drops the entry by index, so the row changes before reloadTrack's result
                // arrives.
                mAdapterTracks.getTrackItems().get(trackItemPosition).getDeliveryEvents().remove(deliveryEventPosition);
                mAdapterTracks.notifyItemChanged(trackItemPosition);
                reloadTrack();
            }
        }).setNegativeButton(R.string.action_mode_action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    private void addressView(final int trackItemPosition) {
        final TrackItem trackItem = mAdapterTracks.getTrackItems().get(trackItemPosition);
        trackItem.getAddress(TrackActivity.this);
    }

    private void addressCall(final int trackItemPosition) {
        final TrackItem trackItem = mAdapterTracks.getTrackItems().get(trackItemPosition);
        final Address a = trackItem.getAddress(TrackActivity.this);
        // No call is placed unless the address exists and has a phone number (an empty one counts
        // as none).
        if (a != null && a.getPhone() != null)
            Utils.callPhone(TrackActivity.this, trackItem.getAddress(TrackActivity.this).getPhone().trim());
    }

    /**
     * Navigates to the row's own address when it has one, otherwise to its route address; a row
     * with neither ID does nothing.
     */
    private void addressLaunchNavigation(final int trackItemPosition) {
        final TrackItem trackItem = mAdapterTracks.getTrackItems().get(trackItemPosition);
        if (trackItem.getAddressId() != null)
            Utils.launchTurnByTurnNavigation(TrackActivity.this, trackItem.getAddress(TrackActivity.this));
        else if (trackItem.getRouteAddressId() != null)
            Utils.launchTurnByTurnNavigation(TrackActivity.this, trackItem.getRouteAddress(TrackActivity.this));
    }

    /**
     * Shares with the same preference as navigation: the address first, then the route address.
     */
    private void addressShare(final int trackItemPosition) {
        final TrackItem trackItem = mAdapterTracks.getTrackItems().get(trackItemPosition);
        if (trackItem.getAddressId() != null)
            Utils.shareLocation(TrackActivity.this, trackItem.getAddress(TrackActivity.this));
        else if (trackItem.getRouteAddressId() != null)
            Utils.shareLocation(TrackActivity.this, trackItem.getRouteAddress(TrackActivity.this));
    }

    /**
     * Makes sure a track exists, then loads its items off the UI thread; the result replaces the
     * adapter contents in onPostExecute.
     */
    private void reloadTrack() {
        if (mTrack == null) {
            mTrack = new Track();
            mTrack.setDate(new Date());
            mTrack.setDeviceId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        }
        final loadTrackItemsAsyncTask task = new loadTrackItemsAsyncTask();
        task.execute(mTrack); // note that execute should always be called inside the UI thread
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result other than OK changes nothing; any OK result triggers a reload, after an
        // in-place patch for VIEW results.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.getAction() != null)
                switch (data.getAction()) {
                    case Intent.ACTION_VIEW:
                        Cursor c = null;
                        try {
                            // Rereads the saved event from the URI the editor returned.
                            c = getContentResolver().query(data.getData(), null, null, null, null);
                            c.moveToFirst();
                            final DeliveryEvent newDe = new DeliveryEvent(c);
                            // A missing position defaults to -1, so a result without both
                            // positions skips the in-place replacement and relies on the reload
                            // alone.
                            final int trackItemPosition = data.getIntExtra("trackItemPosition", -1);
                            final int deliveryEventPosition = data.getIntExtra("deliveryEventPosition", -1);
                            if (trackItemPosition >= 0 && deliveryEventPosition >= 0) {
                                mAdapterTracks.getTrackItems().get(trackItemPosition).getDeliveryEvents().set(deliveryEventPosition, newDe);
                                mAdapterTracks.notifyItemChanged(trackItemPosition);
                            }
                        } finally {
                            if (c != null)
                                if (!c.isClosed())
                                    c.close();
                        }
                        break;
                }
            reloadTrack();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu); // Inflate the menu; this adds items to the action bar if it is present.
        // Search is not offered on this screen, so its action view and menu item are hidden.
        final MenuItem item = menu.findItem(R.id.action_search);
        item.getActionView().setVisibility(View.GONE);
        menu.findItem(R.id.action_search).setVisible(false);
        return true;
    }

    @Override
    public void onLocationChanged(Location loc) {
        super.onLocationChanged(loc);
        // Only today's track receives live fixes on the map; fixes are not drawn for other days.
        if (mTrack != null && mTrack.isForToday())
            fragment_map.addLatestLocation(loc);
    }

    /**
     * Reads the track items on a background thread and applies them to the adapter on the UI
     * thread.
     */
    private class loadTrackItemsAsyncTask extends AsyncTask<Track, Void, List<TrackItem>> {

        protected List<TrackItem> doInBackground(Track... params) {
            final Track track = params[0];
            return track.getTrackItems(TrackActivity.this);
        }

        protected void onPreExecute() {
        }

        protected void onPostExecute(List<TrackItem> trackItems) {
            // A null result leaves the current rows and map untouched; an empty list shows the
            // no-data text.
            if (trackItems != null) {
                mAdapterTracks.updateTrackItems(trackItems);
                mAdapterTracks.notifyDataSetChanged();
                fragment_map.updateMarkers(false);
                final TextView noDataText = findViewById(R.id.text_no_data);
                if (noDataText != null) {
                    if (trackItems.size() > 0)
                        noDataText.setVisibility(View.GONE);
                    else
                        noDataText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Drives the multi-select bar, which replaces the tabs and toolbar while active; its call,
     * share and navigation actions show only when exactly one row is selected.
     */
    private class ActionModeCallbackTrackItem implements ActionMode.Callback {

        MenuItem menuItemShare;
        MenuItem menuItemCall;
        MenuItem menuItemLaunchTurnByTurnNavigation;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The tabs and toolbar stay hidden until onDestroyActionMode; the menu items are
            // cached so onPrepareActionMode can toggle them on each invalidate.
            mode.getMenuInflater().inflate(R.menu.action_mode_track_item, menu);
            mTabs.setVisibility(View.GONE);
            mToolbar.setVisibility(View.GONE);
            menuItemShare = menu.findItem(R.id.action_share);
            menuItemLaunchTurnByTurnNavigation = menu.findItem(R.id.action_launch_navigation);
            menuItemCall = menu.findItem(R.id.action_call);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Share and navigation need exactly one selected row, and with two or more selected
            // every action is hidden. For a single row with only a route address, call is hidden;
            // with neither ID, call keeps its previous visibility.
            if (mAdapterTracks.getSelectedIndexes().size() == 1) {
                TrackItem trackItem = mAdapterTracks.getTrackItems().get(mAdapterTracks.getSelectedIndexes().get(0));
                if (trackItem.getAddressId() != null) {
                    final Address a = trackItem.getAddress(TrackActivity.this);
                    // This hides call when the address has no phone (an empty one counts as none).
                    if (a == null || a.getPhone() == null)
                        menuItemCall.setVisible(false);
                    else
                        menuItemCall.setVisible(true);
                } else if (trackItem.getRouteAddressId() != null) {
                    menuItemCall.setVisible(false);
                }
                menuItemShare.setVisible(true);
                menuItemLaunchTurnByTurnNavigation.setVisible(true);
            } else {
                menuItemCall.setVisible(false);
                menuItemShare.setVisible(false);
                menuItemLaunchTurnByTurnNavigation.setVisible(false);
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;
            // Each action reads index 0 of the selection, which is the only entry because these
            // items are visible only with one row selected, then ends the mode.
            switch (item.getItemId()) {
                case R.id.action_call:
                    addressCall(mAdapterTracks.getSelectedIndexes().get(0));
                    mode.finish();
                    result = true;
                    break;
                case R.id.action_launch_navigation:
                    addressLaunchNavigation(mAdapterTracks.getSelectedIndexes().get(0));
                    mode.finish();
                    result = true;
                    break;
                case R.id.action_share:
                    addressShare(mAdapterTracks.getSelectedIndexes().get(0));
                    mode.finish();
                    result = true;
                    break;
                default:
                    break;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mTabs.setVisibility(View.VISIBLE);
            mToolbar.setVisibility(View.VISIBLE);
            mAdapterTracks.getSelectedIndexes().clear();
            mActionMode = null;
            mAdapterTracks.notifyDataSetChanged();
            reloadTrack();
        }
    }

    /**
     * Serves the two long-lived fragments, with the detail list at position 0 and the map at
     * position 1; any other position yields null.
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
                    fragment = fragment_detail;
                    break;
                case 1:
                    fragment = fragment_map;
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
                fragment_detail = (TrackDetailFragment) fragment;
            } else {
                fragment_map = (TrackOsmMapFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * The tabs carry only the icons set in onCreate, so no title is returned.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }
}
