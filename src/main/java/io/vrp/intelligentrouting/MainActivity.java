/*
 * Hosts the main screen: a bottom navigation bar swaps three list fragments into one container,
 * and a fourth tab opens the Intercom messenger instead of a fragment. The floating add button and
 * the search view both act on whichever tab is current. The add button starts an insert activity
 * for that tab. Search text is stored in mSearchFilter before the current fragment's loader is
 * restarted. Successful results and finished syncs trigger the same restart. The Intercom unread
 * count drives a badge on the help tab, through a listener that is registered only while the
 * activity is resumed.
 */
package io.vrp.intelligentrouting;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UnreadConversationCountListener;
import io.vrp.intelligentrouting.address.AddressActivity;
import io.vrp.intelligentrouting.common.CommonActivity;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.route.RouteActivity;
import io.vrp.intelligentrouting.track.DeliveryEventActivity;

public class MainActivity extends CommonActivity {

    /**
     * Zero-based position of the help item, the fourth one added below; it must stay in step with
     * the addItem order and the tab listener's final else branch.
     */
    private static final int HELP_NAVIGATION_ITEM_INDEX = 3;

    private Toolbar mToolbar;
    /**
     * The three fragments are created on first visit and then reused across tab switches, so
     * restartLoader must null-check them.
     */
    private TracksFragment mTrackFragment;
    private RoutesFragment mRoutesFragment;
    private AddressesFragment mAddressFragment;
    private AHBottomNavigation mBottomNavigation;
    private FloatingActionButton mFabAdd;
    /**
     * Kept so the exit hint can be cancelled when the second back press actually leaves.
     */
    private Toast mToast;
    /**
     * Starts at 0, so the first back press always shows the hint, because currentTimeMillis is
     * never below 0 + 2000.
     */
    private long mLastBackPressedTime;
    /**
     * Package-visible, sanitized search text, reset to null on every tab switch.
     */
    String mSearchFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Intercomのフローティングバナーを非表示に
		Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);

        setContentView(R.layout.activity_main);
        mToolbar = findViewById(R.id.toolbar);
        // Matches the tracks fragment placed as the default below.
        mToolbar.setTitle(R.string.title_tracks);
        setSupportActionBar(mToolbar);

        // 画面下のBottomNavigationViewの設定
		mBottomNavigation = findViewById(R.id.bottom_navigation);
        AHBottomNavigationItem itemTracks =new AHBottomNavigationItem(getString(R.string.bottom_bar_heading_tracks), R.drawable.ic_my_location_black_24dp);
        AHBottomNavigationItem itemPlan =new AHBottomNavigationItem(getString(R.string.bottom_bar_heading_plan), R.drawable.ic_place_black_24dp);
        AHBottomNavigationItem itemAddresses =new AHBottomNavigationItem(getString(R.string.bottom_bar_heading_addresses), R.drawable.ic_contacts_black_24dp);
        AHBottomNavigationItem itemHelp =new AHBottomNavigationItem(getString(R.string.bottom_bar_heading_help), R.drawable.intercom_chat_icon);

		// Insertion order fixes positions 0 to 3, which the tab listener, the add button switch
		// and restartLoader all rely on.
		mBottomNavigation.addItem(itemTracks);
		mBottomNavigation.addItem(itemPlan);
		mBottomNavigation.addItem(itemAddresses);
		mBottomNavigation.addItem(itemHelp);

        mBottomNavigation.setAccentColor(ContextCompat.getColor(this, R.color.accent));
        mBottomNavigation.setForceTitlesDisplay(true);


        // NavigationItem のバッジの表示・非表示
        updateUiWithIntercomMessageCount(Intercom.client().getUnreadConversationCount());



        // 選択時に、フラグメンをContainerに置き換える
		mBottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
			@Override
			public boolean onTabSelected(int position, boolean wasSelected) {
			    // Clearing the filter stops a query typed on one tab from leaking into the next
			    // tab's fragment.
			    mSearchFilter = null;
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			    if( position == 0 ) {
                    // The tab position is passed through to the new fragment.
                    if( mTrackFragment == null ) mTrackFragment = TracksFragment.newInstance(position);
                    transaction.replace(R.id.fragment_container, mTrackFragment);
                    mToolbar.setTitle(R.string.title_tracks);

                    // Re-shows the add button in case search had hidden it.
                    enableFabAddButton();
                } else if( position == 1 ) {
                    if( mRoutesFragment == null ) mRoutesFragment = RoutesFragment.newInstance(position);
                    transaction.replace(R.id.fragment_container, mRoutesFragment);
                    mToolbar.setTitle(R.string.title_plan);

                    enableFabAddButton();
                } else if( position == 2 ) {
                    if( mAddressFragment == null ) mAddressFragment = AddressesFragment.newInstance(position);
                    transaction.replace(R.id.fragment_container, mAddressFragment);
                    mToolbar.setTitle(R.string.title_addresses);

                    enableFabAddButton();
                } else {
                    // The help tab only opens the messenger; returning false skips the commit, so
                    // the fragment container keeps its current content.
                    Intercom.client().displayMessenger();
                    return false;
                }
                transaction.commit();
				return true;
			}
		});

        // デフォルトのFragmentを配置
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Built directly at index 0 without firing the listener; because the field is now set,
        // later visits to tab 0 reuse this instance.
        mTrackFragment = TracksFragment.newInstance(0);
        transaction.replace(R.id.fragment_container, mTrackFragment);
        transaction.commit();

        // FAB
        mFabAdd = findViewById(R.id.fab_add);
        mFabAdd.setVisibility(View.VISIBLE);
        mFabAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Request codes 4, 12 and 13 differ per tab, but onActivityResult ignores them and
                // refreshes whichever tab is current; any other index starts nothing.
                switch (mBottomNavigation.getCurrentItem()) {
                    case 0:
                        {
                            Intent intent = new Intent(MainActivity.this, DeliveryEventActivity.class);
                            intent.setAction(Intent.ACTION_INSERT);
                            intent.setData(IRContract.DELIVERY_EVENT_CONTENT_URI);
                            startActivityForResult(intent, 4);
                        }
                    break;
                    case 1:
                        {
                            Intent intent = new Intent(MainActivity.this, RouteActivity.class);
                            intent.setAction(Intent.ACTION_INSERT);
                            startActivityForResult(intent, 12);
                        }
                    break;
                    case 2:
                        {
                            Intent intent = new Intent(MainActivity.this, AddressActivity.class);
                            intent.setAction(Intent.ACTION_INSERT);
                            startActivityForResult(intent, 13);
                        }
                    break;
                    default:
                    break;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses the same final listener instance as onPause, so removal matches the registration
        // exactly.
        Intercom.client().addUnreadConversationCountListener(unreadConversationCountListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Intercom.client().removeUnreadConversationCountListener(unreadConversationCountListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        // The sync item field comes from the superclass; onPrepareOptionsMenu updates it again
        // each time the menu is prepared.
        mMenuItemSyncRequest = menu.findItem(R.id.action_sync);
        mMenuItemSyncRequest.setVisible(true);
        if( Utils.canRequestSync(this) ) mMenuItemSyncRequest.setEnabled(true);
        else mMenuItemSyncRequest.setEnabled(false);

        MenuItem menuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submit and change share one path, so the list refilters on every keystroke as
                // well as on submit.
                mSearchFilter = Utils.sanitizeSearchFilter(s);
                restartLoader();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                mSearchFilter = Utils.sanitizeSearchFilter(s);
                restartLoader();
                return true;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While search is open, the add button and the tabs are hidden, so a tab switch
                // cannot null the filter mid-query.
                disableFabAddButton();
                disableBottomNavigation();
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                enableFabAddButton();
                enableBottomNavigation();
                // Returning false keeps SearchView's default close behavior of clearing and
                // collapsing the field.
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checked on every preparation, so the title flips to the busy text while a sync cannot be
        // requested.
        if( Utils.canRequestSync(this) ) {
            mMenuItemSyncRequest.setEnabled(true);
            mMenuItemSyncRequest.setTitle(R.string.action_sync);
        }
        else {
            mMenuItemSyncRequest.setEnabled(false);
            mMenuItemSyncRequest.setTitle(R.string.action_sync_busy);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSyncFinished() {
        // Callback from the superclass once a sync ends; it reloads only the visible tab.
        restartLoader();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request code counts; a cancelled activity causes no reload.
        if( resultCode == RESULT_OK ) {
            restartLoader();
        }
    }

    @Override
    public void onBackPressed() {
        // Exit needs two presses within 2000 ms, but only when this is the task root. Example: a
        // press at 10000 shows the hint and stores 10000. A press at 11500 is below 12000, so the
        // activity exits. A press at 12500 instead shows the hint again and stores 12500.
        if( isTaskRoot() ) {
            if( System.currentTimeMillis() < (mLastBackPressedTime + 2000) ) {
                if( mToast != null ) mToast.cancel();
                super.onBackPressed();
            }
            else {
                mToast = Toast.makeText(this, R.string.confirm_back_click, Toast.LENGTH_SHORT);
                mToast.show();
                mLastBackPressedTime = System.currentTimeMillis();
            }
        }
        else {
            super.onBackPressed();
        }
    }

	/**
	 * Final field, so onResume and onPause add and remove the identical object.
	 */
	private final UnreadConversationCountListener unreadConversationCountListener = new UnreadConversationCountListener() {
		@Override
		public void onCountUpdate(int unreadCount) {
			updateUiWithIntercomMessageCount(unreadCount);
		}
	};

	private void updateUiWithIntercomMessageCount(int unreadCount) {
		// A positive count shows as badge text on the help item; zero or below sets empty text.
		if ( unreadCount > 0 ) {
            mBottomNavigation.setNotification(String.valueOf(unreadCount), HELP_NAVIGATION_ITEM_INDEX);
		} else {
            mBottomNavigation.setNotification("", HELP_NAVIGATION_ITEM_INDEX);
		}
	}

    private void restartLoader() {
        // Routes to the current tab's fragment; the help index, and tabs whose fragment is still
        // null, do nothing.
        int index = mBottomNavigation.getCurrentItem();
        if( (index == 0) && (mTrackFragment != null) ) {
            mTrackFragment.restartLoader();
        }
        else if( (index == 1) && (mRoutesFragment != null) ) {
            mRoutesFragment.restartLoader();
        }
        else if( (index == 2) && (mAddressFragment != null) ) {
            mAddressFragment.restartLoader();
        }
    }

    /**
     * Package-visible chrome toggles, each pairing a visibility change with an enabled-state
     * change.
     */
    void disableToolbar() {
        mToolbar.setVisibility(View.GONE);
        mToolbar.setEnabled(false);
    }

    void enableToolbar() {
        mToolbar.setVisibility(View.VISIBLE);
        mToolbar.setEnabled(true);
    }

    void disableFabAddButton() {
        mFabAdd.setVisibility(View.GONE);
        mFabAdd.setEnabled(false);
    }

    void enableFabAddButton() {
        mFabAdd.setVisibility(View.VISIBLE);
        mFabAdd.setEnabled(true);
    }

    void disableBottomNavigation() {
        // Hides in the order animate, disable, GONE; enableBottomNavigation enables first and then
        // restores and shows.
        mBottomNavigation.hideBottomNavigation();
        mBottomNavigation.setEnabled(false);
        mBottomNavigation.setVisibility(View.GONE);
    }

    void enableBottomNavigation() {
        mBottomNavigation.setEnabled(true);
        mBottomNavigation.restoreBottomNavigation();
        mBottomNavigation.setVisibility(View.VISIBLE);
    }

}
