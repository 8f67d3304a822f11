/*
 * Builds a vertical list page hosted by TrackActivity that shows the host activity's track adapter
 * rather than an adapter of its own, so the activity keeps all loading and updating of the items.
 */
package io.vrp.intelligentrouting.track;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.vrp.intelligentrouting.R;

/*
 First page of TrackActivity: the day's items of the host's adapter.
 */
public class TrackDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The cast requires the hosting activity to be a TrackActivity; attaching this fragment
        // anywhere else fails with a ClassCastException.
        recyclerView.setAdapter(((TrackActivity) getActivity()).mAdapterTracks);

        return rootView;
    }
}
