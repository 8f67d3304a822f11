/*
 * Shows the list of tracks from the track content provider, newest date first, and opens a track
 * for viewing when it is tapped. onCreate builds the adapter and starts a loader whose id is the
 * "INDEX" argument, and onLoadFinished swaps the cursor in and shows or hides the empty-list text.
 * A search filter from MainActivity is matched against the date text. Each time the fragment
 * resumes, a background task adds a track row for today if none exists, and it reloads the list
 * only when it inserted one.
 */
package io.vrp.intelligentrouting;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.vrp.intelligentrouting.adapters.CommonRecyclerAdapter;
import io.vrp.intelligentrouting.adapters.TracksRecyclerAdapter;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.StatusHelper;
import io.vrp.intelligentrouting.db.models.Track;
import io.vrp.intelligentrouting.track.TrackActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TracksFragment extends Fragment implements LoaderManager.LoaderCallbacks, IMainFragmentInterface
{
	/**
	 * Created in onCreate; onCreateView and the loader callbacks rely on it being set.
	 */
	private TracksRecyclerAdapter mAdapter;
	/**
	 * False until the first load finishes, so setUserVisibleHint does not restart the loader
	 * early.
	 */
	private Boolean initialised = false;
	
    /**
     * Returns a new instance of this fragment for the given section number.    
     */
	static TracksFragment newInstance(int sectionNumber)
    {
    	Bundle args = new Bundle();
    	// "INDEX" doubles as the loader id, giving each section number its own loader.
    	args.putInt("INDEX", sectionNumber);
    	TracksFragment fragment = new TracksFragment();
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
        final View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        
        final TabLayout tabs = getActivity().findViewById(R.id.sliding_tabs);
        tabs.setVisibility(View.GONE);
        
        final TextView noDataText = rootView.findViewById(R.id.text_no_data);
        noDataText.setText(getString(R.string.no_data_text_tracks));
        // Set here and again in onLoadFinished, since the view may exist before or after the first
        // load.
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
		
    	mAdapter = new TracksRecyclerAdapter(getActivity(), null);
    	
    	mAdapter.SetOnItemClickListener(new CommonRecyclerAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, Uri trackUri)
			{
				Intent i = new Intent(getActivity(), TrackActivity.class);
				i.setData(trackUri);
				i.setAction(Intent.ACTION_VIEW);
                // Tracks open with request code 11.
                startActivityForResult(i, 11);
			}
        });
    	
        // initLoader reuses a loader that already has this id; the results arrive in
        // onLoadFinished.
        getActivity().getSupportLoaderManager().initLoader(getArguments().getInt("INDEX"), null, this);
    }
	
	@Override
	public void onResume()
	{		
		// Every resume starts a new task; the task's own check for today's row decides whether to
		// insert.
		super.onResume();
		
		// Add today's track record in the background if it is missing
		new syncTodayTrack().execute();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
	    super.setUserVisibleHint(isVisibleToUser);
	    // Reloads when the page becomes visible, but only after the first load has finished.
	    if (isVisibleToUser && initialised)
	    {
	        restartLoader();
	    }
    }

	@Override
	public Loader onCreateLoader(int id, Bundle args)
	{
		CursorLoader loader = null;
		
		if ( id == getArguments().getInt("INDEX") )
		{
			String searchFilter = ((MainActivity)TracksFragment.this.getActivity()).mSearchFilter;
			// Without a filter every track row is listed; the active selection is applied only
			// when filtering.
			if ( searchFilter == null || searchFilter.equalsIgnoreCase("") )
			{
				loader = new CursorLoader(getActivity(), IRContract.TRACK_CONTENT_URI, null, null, null, "date DESC");
			}
			else
			{
				// Escape quotes so the filter stays inside the SQL string literal
				String selection = StatusHelper.getActiveSelection() + " AND date LIKE '%" + searchFilter.replace("'", "''") + "%'";
				loader = new CursorLoader(getActivity(), IRContract.TRACK_CONTENT_URI, null, selection, null, "date DESC");
			}
		}
		
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader loader, Object data)
	{
		initialised = true;
		// From now on, becoming visible restarts the loader.
		mAdapter.swapCursor((Cursor) data);
		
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

	/**
     * Creates the track record of the current day if it doesn't exist yet
     */
    private class syncTodayTrack extends AsyncTask<Void, Void, Boolean>
    {
    	@Override
    	protected Boolean doInBackground(Void... params)
    	{
    		String whereClause;
    		Cursor c = null;
    		try
    		{
    			// Today's date as yyyy-MM-dd text, from the device clock; the query matches the
    			// date column against this exact text.
    			String todayString = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    			whereClause = "date=\"" + todayString + "\"";
    			c = TracksFragment.this.getActivity().getContentResolver().query(IRContract.TRACK_CONTENT_URI, null, whereClause, null, null);
    			// A null cursor is treated the same as no matching row.
    			if ( c == null || c.getCount() == 0 )
    			{
    				// Add a new track for today directly to the content provider
					Track track = new Track();
					// Parsing the text back gives the start of today, with no time of day.
					track.setDate(new SimpleDateFormat("yyyy-MM-dd").parse(todayString));
					// The device's ANDROID_ID setting is stored as the track's device id.
					track.setDeviceId(Settings.Secure.getString(TracksFragment.this.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
					track.setNoOfDeliveryEvents(0);
					track.setNoOfLoggedLocations(0);
					track.setSyncState(Common.SyncState.active);
					TracksFragment.this.getActivity().getContentResolver().insert(IRContract.TRACK_CONTENT_URI, track.getContentValues());
    				// True only when a row was inserted, which is the one case where onPostExecute
    				// reloads.
    				return true;
    			}
    			
    			return false;
    		}
    		catch ( Exception ex )
			{
				ex.printStackTrace();
				return false;
			}
			finally
			{
				if ( c != null && !c.isClosed() )
				{
					c.close();
				}
			}	
    	}
    	
    	@Override
    	protected void onPostExecute(final Boolean hasUpdated)
    	{
    		super.onPostExecute(hasUpdated);
    		// Runs on the main thread after the background work; only a new row triggers a reload.
    		if ( hasUpdated )
    		{
    			restartLoader();
    		}
    	}
    }
}
