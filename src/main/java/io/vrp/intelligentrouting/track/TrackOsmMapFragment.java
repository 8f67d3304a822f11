/*
 * Draws a track on an osmdroid map: a marker for each track item, a planned route line and the
 * logged path. onCreateView builds the map view. onActivityCreated then creates the my-location
 * overlay and both polylines, draws the first markers, wires the my-location button and starts a
 * background load of logged locations for the path. updateMarkers rebuilds markers and the route
 * line from the host activity's track adapter each time it is called, while addLatestLocation
 * appends live points to the path. The host activity must be both a TrackActivity (for mTrack and
 * mAdapterTracks) and a CommonActivity (for the last known location).
 */
package io.vrp.intelligentrouting.track;

import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.CommonActivity;
import io.vrp.intelligentrouting.common.IRLog;
import io.vrp.intelligentrouting.db.models.Address;
import io.vrp.intelligentrouting.db.models.DeliveryEvent;
import io.vrp.intelligentrouting.db.models.LoggedLocation;
import io.vrp.intelligentrouting.db.models.RouteAddress;
import io.vrp.intelligentrouting.db.models.Track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class TrackOsmMapFragment extends Fragment
{
    /**
     * Created in onCreateView; onActivityCreated and updateMarkers assume it already exists, while
     * addLatestLocation checks for null.
     */
    private MapView mMapView;
    /**
     * Enabled in onActivityCreated and onResume and disabled in onPause; updateMarkers removes it
     * and adds it back after the markers.
     */
    private MyLocationNewOverlay mLocationOverlay;

    /**
     * Planned route from the current location through each located item in adapter order, shown
     * only when every item has coordinates.
     */
    private Polyline mRouteLine;
    /**
     * Logged path, filled once by loadTrackAsyncTask and extended by addLatestLocation.
     */
    private Polyline mTrackLine;
    /**
     * Markers currently on the map; updateMarkers needs the old keys to remove those markers
     * before clearing the map.
     */
    private final Map<Marker, MarkerInfo> mMarkerMap = new HashMap<>();

    /**
     * Makes the zoom-13 centring happen once per fragment instance, so later rescans keep the
     * user's pan and zoom.
     */
    private Boolean hasZoomedOnce = false;
    private Boolean mTrackLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.fragment_osm_map, container, false);

        mMapView = root.findViewById(R.id.map);
        // onResume later switches to DEFAULT_TILE_SOURCE.
        mMapView.setTileSource(TileSourceFactory.MAPNIK);
        mMapView.setMultiTouchControls(true);

        return root;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser)
        {
            // Expand the toolbar when this page becomes visible.
            AppBarLayout appBarLayout = getActivity().findViewById(R.id.app_bar_layout);
            appBarLayout.setExpanded(true);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Needs mMapView, which onCreateView has already set because it runs before
        // onActivityCreated.
        mLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(getActivity()), mMapView);
        mLocationOverlay.enableMyLocation();

        mRouteLine = new Polyline(getActivity());
        mRouteLine.setColor(getResources().getColor(R.color.map_route_line));
        mRouteLine.setWidth(6f);

        mTrackLine = new Polyline(getActivity());
        mTrackLine.setColor(getResources().getColor(R.color.map_track_line));
        // The path is drawn wider (10) than the route (6).
        mTrackLine.setWidth(10f);

        // Runs only after both polylines and the overlay exist, because updateMarkers removes and
        // re-adds them.
        updateMarkers(true);

        getActivity().findViewById(R.id.fab_my_location).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Location myLoc = ((CommonActivity)getActivity()).getLastKnownLocation();
                GeoPoint myGeoPoint = new GeoPoint(myLoc.getLatitude(), myLoc.getLongitude());
                // Pans to the current location without changing the zoom.
                mMapView.getController().animateTo(myGeoPoint);
            }
        });

        // Reads logged locations off the UI thread; the path appears only when onPostExecute runs.
        new loadTrackAsyncTask().execute(((TrackActivity)getActivity()).mTrack);
    }

    @Override
    public void onPause()
    {
        // Stops location updates while paused; onResume turns them on again.
        mLocationOverlay.disableMyLocation();
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        mMapView.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Resets the tile source on every resume, replacing the MAPNIK source set in onCreateView.
        mMapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        mLocationOverlay.enableMyLocation();
    }

    /**
     * Rebuilds the map from scratch by removing the old markers, overlay and route, then walking
     * the adapter's items. Example: items A1 and A2 have addresses with coordinates and item 3 has
     * only located delivery events. That gives green or red markers for A1 and A2, cyan markers
     * for item 3, and the route [me, A1, A2], because event points never join the route.
     */
    public void updateMarkers(Boolean isFirstScan)
    {
        try
        {
            // Clear out all of the markers from the map.
            for (Marker m : mMarkerMap.keySet())
                m.remove(mMapView);

            // Remove the location overlay and the route line; both are added again below.
            if (mMapView.getOverlays().contains(mLocationOverlay))
                mMapView.getOverlays().remove(mLocationOverlay);
            // List removal of an overlay that is not present changes nothing, so this needs no
            // contains check.
            mMapView.getOverlays().remove(mRouteLine);

            List<GeoPoint> routePoints = new ArrayList<>();
            // Cleared only after the loop above has used the old keys to take the markers off the
            // map.
            mMarkerMap.clear();

            Location myLoc = ((CommonActivity)getActivity()).getLastKnownLocation();
            GeoPoint myGeoPoint = new GeoPoint(myLoc.getLatitude(), myLoc.getLongitude());

            // Center on the current location the first time.
            if (!hasZoomedOnce)
            {
                IMapController mapController = mMapView.getController();
                mapController.setZoom(13);
                mapController.setCenter(myGeoPoint);
                hasZoomedOnce = true;
            }

            // The route always starts at the current location.
            routePoints.add(myGeoPoint);
            Marker marker;
            // Declared outside the loop, so an item with no display name keeps the previous item's
            // title. Delivery-event markers reuse whatever title and description the last address
            // item set, or "--" if none did.
            String title = "--";
            String description = "--";
            Boolean routeLineValid = true;

            // Adapter order decides the order of the route points.
            for (int trackPosition = 0; trackPosition < ((TrackActivity) getActivity()).mAdapterTracks.getItemCount(); trackPosition++)
            {
                final TrackItem trackItem = ((TrackActivity) getActivity()).mAdapterTracks.getTrackItems().get(trackPosition);

                // Add the marker for the location.
                if (trackItem.getAddressId() != null)
                {
                    Address a = trackItem.getAddress(getActivity());

                    // Missing coordinates drop this item's marker and disable the whole route
                    // line, but the other items' markers are still drawn.
                    if (a.getLatitude() != null && a.getLongitude() != null)
                    {
                        if (a.getDisplayName() != null)
                            title = a.getDisplayName();

                        // Picks the plural form by event count; for example, 2 events formats the
                        // quantity string with 2.
                        description = getActivity().getResources().getQuantityString(R.plurals.deliveries_made,
                                trackItem.getDeliveryEvents().size(), trackItem.getDeliveryEvents().size());

                        marker = new Marker(mMapView);
                        marker.setPosition(new GeoPoint(a.getLatitude(), a.getLongitude()));
                        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);

                        // Green marks items with at least one delivery event, red items with none.
                        if (trackItem.hasDeliveryEvents())
                            marker.setIcon(getResources().getDrawable(R.drawable.map_marker_green));
                        else
                            marker.setIcon(getResources().getDrawable(R.drawable.map_marker_red));

                        marker.setTitle(title);
                        marker.setSubDescription(description);
                        // The delivery event position is left null.
                        mMarkerMap.put(marker, new MarkerInfo(trackPosition, null));

                        // Add to the possible route.
                        routePoints.add(new GeoPoint(a.getLatitude(), a.getLongitude()));
                    }
                    else
                        routeLineValid = false;
                }
                else if (trackItem.getRouteAddressId() != null)
                {
                    // Reached only when the item has no Address id.
                    RouteAddress ra = trackItem.getRouteAddress(getActivity());

                    if (ra.getLatitude() != null && ra.getLongitude() != null)
                    {
                        if (ra.getDisplayName() != null)
                            title = ra.getDisplayName();

                        description = getActivity().getResources().getQuantityString(R.plurals.deliveries_made,
                                trackItem.getDeliveryEvents().size(), trackItem.getDeliveryEvents().size());

                        marker = new Marker(mMapView);
                        marker.setPosition(new GeoPoint(ra.getLatitude(), ra.getLongitude()));
                        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);

                        if (trackItem.hasDeliveryEvents())
                            marker.setIcon(getResources().getDrawable(R.drawable.map_marker_green));
                        else
                            marker.setIcon(getResources().getDrawable(R.drawable.map_marker_red));

                        marker.setTitle(title);
                        marker.setSubDescription(description);
                        mMarkerMap.put(marker, new MarkerInfo(trackPosition, null));

                        // Add to the possible route.
                        routePoints.add(new GeoPoint(ra.getLatitude(), ra.getLongitude()));
                    }
                    else
                        routeLineValid = false;
                }
                else if (trackItem.hasDeliveryEvents())
                {
                    // Add delivery events markers for this item.
                    for (int deIndex = 0; deIndex < trackItem.getDeliveryEvents().size(); deIndex++)
                    {
                        // Items with neither id get one cyan marker for each located event. An
                        // event without coordinates disables the route line.
                        final DeliveryEvent de = trackItem.getDeliveryEvents().get(deIndex);

                        if (de.getLatitude() != null && de.getLongitude() != null)
                        {
                            marker = new Marker(mMapView);
                            marker.setPosition(new GeoPoint(de.getLatitude(), de.getLongitude()));
                            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                            marker.setIcon(getResources().getDrawable(R.drawable.map_marker_cyan));
                            marker.setTitle(title);
                            marker.setSubDescription(description);
                            // Stores only the track position, even though deIndex is known here.
                            mMarkerMap.put(marker, new MarkerInfo(trackPosition, null));
                        }
                        else
                            routeLineValid = false;
                    }
                }
                else
                    routeLineValid = false;
            }

            // Add the route.
            mRouteLine.getPoints().clear();

            // All or nothing: a single item with no location source or missing coordinates hides
            // the route, while the markers still show.
            if (routeLineValid)
            {
                // Replaces the route's points with the freshly built list.
                mRouteLine.setPoints(routePoints);
                mMapView.getOverlays().add(mRouteLine);
            }

            // Add all of the markers.
            for (Marker m : mMarkerMap.keySet())
                mMapView.getOverlays().add(m);

            // Add location overlay.
            mMapView.getOverlays().add(mLocationOverlay);

            // Forces a redraw so the overlay changes show at once.
            mMapView.invalidate();
        }
        catch (Exception ex)
        {
            // Exceptions are logged, not rethrown, so a failure partway can leave the old markers
            // removed and the new ones not yet added.
            IRLog.writeToLog(getActivity(), ex);
        }
    }

    /**
     * The null checks allow calls before the view and polylines exist. Points appended before
     * loadTrackAsyncTask finishes are replaced when onPostExecute sets the loaded list.
     */
    public void addLatestLocation(Location loc)
    {
        if (mMapView != null && mTrackLine != null && loc != null)
        {
            // getPoints answers a copy, so the longer list is set back on the line.
            List<GeoPoint> points = mTrackLine.getPoints();
            points.add(new GeoPoint(loc.getLatitude(), loc.getLongitude()));
            mTrackLine.setPoints(points);
            mMapView.invalidate();
        }
    }

    /**
     * Track item and delivery event positions behind a map marker.
     */
    private class MarkerInfo
    {
        /**
         * Adapter index of the track item the marker belongs to.
         */
        final Integer trackItemPosition;
        /**
         * Index within that item's delivery events; every marker built above passes null.
         */
        final Integer deliveryEventPosition;

        public MarkerInfo(Integer trackItemPosition, Integer deliveryEventPosition)
        {
            this.trackItemPosition = trackItemPosition;
            this.deliveryEventPosition = deliveryEventPosition;
        }

        public Integer getTrackItemPosition() { return trackItemPosition; }
        public Integer getDeliveryEventPosition() { return deliveryEventPosition; }
    }

    /**
     * Async load the track line in the background.
     */
    private class loadTrackAsyncTask extends AsyncTask<Track, Void, List<GeoPoint>>
    {
        @Override
        protected List<GeoPoint> doInBackground(Track... params)
        {
            List<GeoPoint> result = new ArrayList<>();
            Cursor c = null;

            try
            {
                // Calls getActivity from the background thread.
                for (LoggedLocation ll : params[0].getLoggedLocations(getActivity()))
                {
                    result.add(new GeoPoint(ll.getLatitude(), ll.getLongitude()));
                }
            }
            catch (Exception ex)
            {
                return null;
            }
            finally
            {
                if (c != null && !c.isClosed())
                    c.close();
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<GeoPoint> result)
        {
            // A null result means loading failed, and the track line is not added to the overlays;
            // an empty list means nothing was logged yet, and the line is added for the live
            // points that follow.
            if (result != null)
            {
                // Clears the line and then replaces its points, so only the loaded locations
                // remain.
                mTrackLine.getPoints().clear();
                mTrackLine.setPoints(result);
                // Added once here; updateMarkers never removes the track line, so later rescans
                // keep it on the map.
                mMapView.getOverlays().add(mTrackLine);
                mMapView.invalidate();
            }
        }
    }
}
