/*
 * Shows the list of routes from the route content provider and lets the user pick several routes
 * at once to act on them. onCreate builds the adapter, wires tap and long-press listeners, and
 * starts a loader whose id is the "INDEX" argument set by newInstance. onCreateLoader builds a SQL
 * selection from MainActivity's search filter, and onLoadFinished swaps the cursor into the
 * adapter and shows or hides the empty-list text. A long press starts a contextual action mode;
 * while it is open, taps toggle selection instead of opening a route, and clearing the last
 * selection ends the mode. The mode can build a new route from the selection and open it for
 * editing, or mark the selected routes and their saved addresses for deletion. Ending the mode
 * restores the activity's controls, clears the selection and reloads.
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

import io.vrp.intelligentrouting.adapters.CommonRecyclerAdapter;
import io.vrp.intelligentrouting.adapters.RoutesRecyclerAdapter;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.Route;
import io.vrp.intelligentrouting.db.models.RouteAddress;
import io.vrp.intelligentrouting.db.models.StatusHelper;
import io.vrp.intelligentrouting.route.RouteActivity;

import java.util.Date;

public class RoutesFragment extends Fragment implements LoaderManager.LoaderCallbacks, IMainFragmentInterface
{
	/**
	 * Created in onCreate; onCreateView and every callback below use it, so they rely on onCreate
	 * having run first.
	 */
	private RoutesRecyclerAdapter mAdapter;
	/**
	 * Non-null only while the multi-select mode is open; the tap listener checks it to decide
	 * between opening a route and toggling its selection.
	 */
	private ActionMode mActionMode;
	/**
	 * Stays false until the first onLoadFinished, so setUserVisibleHint does not restart the
	 * loader before initLoader has delivered data.
	 */
	private Boolean initialised = false;
	private final ActionModeCallbackRoutes mActionModeCallbackRoutes = new ActionModeCallbackRoutes();
	
	private class ActionModeCallbackRoutes implements ActionMode.Callback {	    
		@Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	        // The toolbar, add button and bottom navigation are disabled while a selection is open
	        // and re-enabled together in onDestroyActionMode.
	        mode.getMenuInflater().inflate(R.menu.action_mode_routes, menu);
	        ((MainActivity)getActivity()).disableToolbar();
	        ((MainActivity)getActivity()).disableFabAddButton();
	        ((MainActivity)getActivity()).disableBottomNavigation();
	        return true;
	    }

	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	        return true;
	    }

	    @Override
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	        // Both actions first ask for confirmation; true is returned at once, and the mode
	        // stays open until the positive button finishes it.
	        switch (item.getItemId()) {
	            case R.id.action_create_route:
	            	new AlertDialog.Builder(getActivity())
		            	.setMessage(getResources().getQuantityString(R.plurals.action_mode_create_route_from_routes, mAdapter.getSelectedUris().size()))
		                .setPositiveButton(R.string.action_mode_action_create, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                    	// If no route is created (null), nothing is opened and the mode
		                    	// stays open with the same selection.
		                    	Uri newUri = Route.createFromRoutes(getActivity(), mAdapter.getSelectedUris());
		                    	
		                    	if ( newUri != null )
		                    	{
		                    		Intent i = new Intent(getActivity(), RouteActivity.class);
		        	            	i.setData(newUri);
		        	            	i.setAction(Intent.ACTION_EDIT);
		        	            	// The new route opens for editing, with the same request code
		        	            	// 12 used for viewing a route.
		        	            	startActivityForResult(i, 12);
		        	            	// Finishing the mode runs onDestroyActionMode, which clears
		        	            	// the selection and reloads the list.
		        	            	mode.finish();
		                    	}
		                    }
		                })
		                .setNegativeButton(R.string.action_mode_action_cancel, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                    	// Do nothing
	                        }
		                })
		                .show();
	                return true;
	            case R.id.action_delete:
	            	new AlertDialog.Builder(getActivity())
	                	.setMessage(getResources().getQuantityString(R.plurals.action_mode_delete_routes, mAdapter.getSelectedUris().size()))
	                    .setPositiveButton(R.string.action_mode_action_delete, new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                    		// Each selected route is marked for deletion by updating its row,
	                    		// not removed; a separate cursor is opened per route.
	                    		for ( Uri routeUri : mAdapter.getSelectedUris() )
	    						{
	                    			Cursor c = null;
	                    			
									try
									{
										c = getActivity().getContentResolver().query(routeUri, null, null, null, null);
										// Only the first row is read, since the route's own URI is
										// queried.
										c.moveToFirst();
										Route r = new Route(c);
										
										// Mark route addresses for deletion
										for ( RouteAddress ra : r.getRouteAddresses(getActivity()) )
										{
											// Only persist changes to route addresses which have been saved
											if ( ra.getId() != null )
											{
												ra.setSyncState(Common.SyncState.localUpdated);
												ra.setToDelete(true);
												ra.setUpdatedAt(new Date());
												ContentValues valuesToUpdate = ra.getContentValues();
												// The record is updated without its remoteId
												valuesToUpdate.remove("remoteId");
												getActivity().getContentResolver().update(ra.getUri(), valuesToUpdate, null, null);
											}
										}

										// Mark route for deletion
										r.setSyncState(Common.SyncState.localUpdated);
										// The route is marked only after all of its saved
										// addresses have been marked, using the same three
										// changes.
										r.setToDelete(true);
										r.setUpdatedAt(new Date());
										ContentValues valuesToUpdate = r.getContentValues();
		            					// The record is updated without its remoteId
		            					valuesToUpdate.remove("remoteId");
		            					getActivity().getContentResolver().update(r.getUri(), valuesToUpdate, null, null);
									}
									finally
									{
										// Closes the cursor even when the query or an update
										// throws; the exception still propagates.
										if ( c != null && !c.isClosed() )
										{
											c.close();
										}
									}
	    						}
	                    		
	                    		// Redraws the rows at once; the reload that follows
	                    		// onDestroyActionMode fetches the updated data.
	                    		mAdapter.notifyDataSetChanged();
	                    		mode.finish();
	                        }
	                    })
	                    .setNegativeButton(R.string.action_mode_action_cancel, new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
        	                    // Do nothing
	                        }
	                    })
	                    .show();
	                return true;
	            default:
	                return false;
	        }
	    }

	    @Override
	    public void onDestroyActionMode(ActionMode mode) {
	    	((MainActivity)getActivity()).enableToolbar();
	    	((MainActivity)getActivity()).enableFabAddButton();
	    	((MainActivity)getActivity()).enableBottomNavigation();
	    	// Clear all selected items
	    	mAdapter.getSelectedUris().clear();
	        // With the field cleared, the next tap opens a route and the next long press starts a
	        // fresh mode.
	        mActionMode = null;
	        mAdapter.notifyDataSetChanged();
	        // Re-runs the query so the list reflects whatever the finished action changed.
	        restartLoader();
	    }
	};
	
    /**
     * Returns a new instance of this fragment for the given section number.    
     */
	public static RoutesFragment newInstance(int sectionNumber)
    {
    	// "INDEX" also serves as the loader id, so each section number gets its own loader.
    	Bundle args = new Bundle();
    	args.putInt("INDEX", sectionNumber);
    	RoutesFragment fragment = new RoutesFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
	public void restartLoader()
	{
		// Skipped while detached, because the loader manager belongs to the activity.
		if ( this.getActivity() != null )
		{
			getActivity().getSupportLoaderManager().restartLoader(getArguments().getInt("INDEX"), null, this);
		}
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        
        // This screen hides the activity's tab strip.
        final TabLayout tabs = getActivity().findViewById(R.id.sliding_tabs);
        tabs.setVisibility(View.GONE);
        
        final TextView noDataText = rootView.findViewById(R.id.text_no_data);
        noDataText.setText(getString(R.string.no_data_text_routes));
        // The view may be created before or after the first load, so the empty text is set here
        // and set again in onLoadFinished.
        if ( mAdapter.getItemCount() > 0 )
        {
        	noDataText.setVisibility(View.GONE);
        }
        else
        {
        	noDataText.setVisibility(View.VISIBLE);
        }
        
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
    	recyclerView.setLayoutManager(layoutManager);
        
        recyclerView.setAdapter(mAdapter);
        
        return rootView;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
		
    	// The adapter starts without a cursor; onLoadFinished supplies one.
    	mAdapter = new RoutesRecyclerAdapter(getActivity(), null);
    	
    	mAdapter.SetOnItemClickListener(new CommonRecyclerAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, Uri routeUri)
			{
				// Outside the multi-select mode a tap opens the route for viewing; inside it, the
				// tap toggles that route's selection.
				if ( mActionMode == null )
				{
					Intent i = new Intent(getActivity(), RouteActivity.class);
	            	i.setData(routeUri);
	            	i.setAction(Intent.ACTION_VIEW);
	            	startActivityForResult(i, 12);
				}
				else
				{
					toggleRouteSelection(routeUri);
					
                	mAdapter.notifyDataSetChanged();
				}
			}
        });
        
        mAdapter.SetOnItemLongClickListener(new CommonRecyclerAdapter.OnItemLongClickListener() {
			@Override
			public Boolean onItemLongClick(View view, Uri addressUri)
            {
				if ( mActionMode == null )
				{
					// Starting the mode calls onCreateActionMode before the pressed route is
					// toggled below.
					mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(mActionModeCallbackRoutes);
				}
				
				// The first long press therefore selects the pressed route; a long press on an
				// already selected route deselects it and may end the mode.
				toggleRouteSelection(addressUri);
            	mAdapter.notifyDataSetChanged();
                
                return true;
            }; 
        });
    	
        // initLoader reuses a loader that already has this id; the results arrive in
        // onLoadFinished.
        getActivity().getSupportLoaderManager().initLoader(getArguments().getInt("INDEX"), null, this);
    }
	
	/**
	 * Requires an open mode, as every caller ensures. With 3 routes selected the title uses the
	 * plural for 3; removing the last one finishes the mode, which runs onDestroyActionMode.
	 */
	private void toggleRouteSelection(Uri routeUri)
	{
		mAdapter.toggleSelectedUri(routeUri);
		int routesSelected = mAdapter.getSelectedUris().size();
		if ( routesSelected == 0 )
		{
			mActionMode.finish();
		}
		else
		{
			mActionMode.setTitle(getResources().getQuantityString(R.plurals.action_mode_routes, routesSelected, routesSelected));
			// invalidate makes the mode call onPrepareActionMode again.
			mActionMode.invalidate();
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
	    super.setUserVisibleHint(isVisibleToUser);
	    // Reloads each time the page becomes visible, but only after the first load has finished.
	    if (isVisibleToUser && initialised)
	    {
	        restartLoader();
	    }
    }

	@Override
	public Loader onCreateLoader(int id, Bundle args)
	{
		CursorLoader loader = null;
		
		// Returns null for any id other than this fragment's own.
		if ( id == getArguments().getInt("INDEX") )
		{
			// The filter is read only when the loader is created, so a new filter takes effect
			// only after restartLoader.
			String searchFilter = ((MainActivity)RoutesFragment.this.getActivity()).mSearchFilter;
			String selection = null;
			// Without a filter the list shows active routes whose addresses have been downloaded.
			if ( searchFilter == null || searchFilter.equalsIgnoreCase("") )
			{
				selection = StatusHelper.getActiveSelection() + " AND routeAddressesDownloaded=1";
			}
			else
			{
				// Escape quotes so the filter stays inside the SQL string literal
				String likeFilter = searchFilter.replace("'", "''");
				String loggingDeviceSelection = "", deviceId = "";
				Cursor deviceCursor = null;
	    		try
	    		{
	    			String[] columns = { "_id", "displayName" };
	    			// Logging devices whose name matches the filter are found first, so a route
	    			// also matches through its device.
	    			String whereClause = StatusHelper.getActiveSelection() + " AND (displayName LIKE '%" + likeFilter + "%')";
	    			deviceCursor = this.getActivity().getContentResolver().query(IRContract.LOGGING_DEVICE_CONTENT_URI, columns, whereClause, null, null);
	    			while ( deviceCursor != null && deviceCursor.moveToNext() )
	    			{
	    				deviceId = deviceCursor.getString(deviceCursor.getColumnIndex("_id"));
	    				loggingDeviceSelection += " OR loggingDeviceId=" + deviceId;
	        		}
				}
				finally
				{
					if ( deviceCursor != null && !deviceCursor.isClosed() )
					{
						deviceCursor.close();
					}
				}
				
				// When no device matched, only the route name is tested.
				if ( loggingDeviceSelection == null || loggingDeviceSelection.equalsIgnoreCase("") )
				{
					selection = StatusHelper.getActiveSelection() + " AND routeAddressesDownloaded=1 AND (displayName LIKE '%" + likeFilter + "%' )";
				}
				else
				{
					selection = StatusHelper.getActiveSelection() + " AND routeAddressesDownloaded=1 AND (displayName LIKE '%" + likeFilter + "%'" + loggingDeviceSelection + ")";
				}
			}
			// Newest route date first, then by name for routes on the same date.
			loader = new CursorLoader(getActivity(), IRContract.ROUTE_CONTENT_URI, null, selection, null, "routeDate DESC, displayName ASC");
		}
		
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader loader, Object data)
	{
		// From now on, becoming visible restarts the loader.
		initialised = true;
		mAdapter.swapCursor((Cursor) data);
		
		// Before onCreateView there is no view; onCreateView sets the empty text itself.
		if ( this.getView() != null )
		{
			final TextView noDataText = this.getView().findViewById(R.id.text_no_data);
	        if ( mAdapter.getItemCount() > 0 )
	        {
	        	noDataText.setVisibility(View.GONE);
	        }
	        else
	        {
	        	noDataText.setVisibility(View.VISIBLE);
	        }
		}
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
		// Drops the cursor so the adapter no longer reads from it.
		mAdapter.swapCursor(null);
	}
}
