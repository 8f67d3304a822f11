/*
 * Shows the current route on an osmdroid map: a pin for each route address that has coordinates, a
 * polyline joining those pins in adapter order, and a live my-location overlay. The map view is
 * made in onCreateView, the overlays and the my-location button are set up in onActivityCreated,
 * and that method then calls updateFragmentView. updateFragmentView rebuilds every overlay from
 * the host activity's adapter and can be called again to refresh the map. The host must be both a
 * RouteActivity and a CommonActivity, because the code casts getActivity() to each.
 */
package io.vrp.intelligentrouting.route;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.CommonActivity;
import io.vrp.intelligentrouting.common.Mode;
import io.vrp.intelligentrouting.db.models.Address;
import io.vrp.intelligentrouting.db.models.RouteAddress;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class RouteOsmMapFragment extends Fragment {

    /**
     * Made once in onActivityCreated and reused on every refresh; only its points change.
     */
    private Polyline mRouteLine;
    /**
     * Cleared from the overlay list on each refresh and added back first, so it is drawn under the
     * route and the pins.
     */
    private MyLocationNewOverlay mLocationOverlay;
    private MapView mMapView;

    public RouteOsmMapFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root =  inflater.inflate(R.layout.fragment_osm_map, container, false);
        mMapView = root.findViewById(R.id.map);
        mMapView.setTileSource(TileSourceFactory.MAPNIK);
        mMapView.setMultiTouchControls(true);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needs mMapView, so it can only run after onCreateView has set that field.
        mLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(getActivity()), mMapView);
        mLocationOverlay.enableMyLocation();

        mRouteLine = new Polyline(getActivity());
        mRouteLine.setColor(getResources().getColor(R.color.map_route_line));
        mRouteLine.setWidth(6f);

        // The button belongs to the activity's layout, not this fragment's. A tap does nothing
        // until a last known location exists.
        getActivity().findViewById(R.id.fab_my_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Location myLoc = ((CommonActivity) getActivity()).getLastKnownLocation();
                if (myLoc == null)
                    return;
                GeoPoint myGeoPoint = new GeoPoint(myLoc.getLatitude(), myLoc.getLongitude());
                mMapView.getController().animateTo(myGeoPoint);
            }
        });
        updateFragmentView();
    }

    @Override
    public void onPause() {
        // Location updates stop while the fragment is paused and start again in onResume.
        mLocationOverlay.disableMyLocation();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mLocationOverlay.enableMyLocation();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMapView.onDetach();
    }

    public void updateMode(Mode mode) {

    }

    public void updateFragmentView() {
        try {
            // Clearing first lets each call start from an empty map, so repeated refreshes never
            // stack duplicate pins or lines.
            mMapView.getOverlays().clear();
            mMapView.getOverlays().add(mLocationOverlay);
            Marker marker;

            List<GeoPoint> routePoints = new ArrayList<>();
            List<Marker> markers = new ArrayList<>();

            if (((RouteActivity) getActivity()).mRouteAddressAdapter.getCount() > 0) {
                for (RouteAddress ra : ((RouteActivity) getActivity()).mRouteAddressAdapter.getRouteAddresses()) {
                    GeoPoint addressLocation = null;
                    String title;
                    String snippet = "--";

                    // Sequence 0 marks the depot. Any other value becomes the label, so sequence 3
                    // with display name "Main St" gives the title "3: Main St".
                    Integer seq = ra.getSequence();
                    if (seq == 0) {
                        title = getContext().getString(R.string.route_depot);
                    } else
                        title = seq.toString();

                    title += ": ";

                    // A linked Address takes precedence; the RouteAddress's own coordinates, text
                    // and name are used only when there is none.
                    Address a = ra.getAddress(getActivity());
                    if (a == null) {
                        if (ra.getLatitude() != null && ra.getLongitude() != null)
                            addressLocation = new GeoPoint(ra.getLatitude(), ra.getLongitude());

                        if (ra.getFullText() != null) {
                            snippet = ra.getFullText();
                        }

                        if (ra.getDisplayName() != null && !ra.getDisplayName().equalsIgnoreCase(""))
                            title += ra.getDisplayName();
                    } else {
                        if (a.getLatitude() != null && a.getLongitude() != null)
                            addressLocation = new GeoPoint(a.getLatitude(), a.getLongitude());
                        if (a.getFullText() != null) {
                            snippet = a.getFullText();
                        }

                        if (a.getDisplayName() != null && !a.getDisplayName().equalsIgnoreCase(""))
                            title += a.getDisplayName();
                    }
                    // A stop without both latitude and longitude gets no pin and is left out of
                    // the line, so the line links only located stops.
                    if (addressLocation != null) {
                        marker = new Marker(mMapView);
                        marker.setPosition(addressLocation);
                        // Anchoring at (0.5, 1.0) puts the bottom centre of the pin image on the
                        // point.
                        marker.setAnchor(0.5f, 1.0f);
                        marker.setIcon(getResources().getDrawable(R.drawable.map_marker_red));
                        marker.setTitle(title);
                        marker.setSubDescription(snippet);

                        markers.add(marker);
                        routePoints.add(addressLocation);
                    }
                }
            }
            // Drops the previous refresh's points even when no new points follow, so a stale line
            // cannot survive.
            mRouteLine.getPoints().clear();

            // Centres at zoom 13 on the first located stop in adapter order.
            if (routePoints.size() > 0) {
                mRouteLine.setPoints(routePoints);
                mMapView.getOverlays().add(mRouteLine);

                IMapController mapController = mMapView.getController();
                mapController.setZoom(13);
                mapController.setCenter(routePoints.get(0));
            } else {
                // With no located stops, the map centres on the last known position. If there is
                // none, myLoc is null, and the exception is caught below, leaving only the
                // location overlay.
                Location myLoc = ((CommonActivity) getActivity()).getLastKnownLocation();
                GeoPoint myGeoPoint = new GeoPoint(myLoc.getLatitude(), myLoc.getLongitude());

                IMapController mapController = mMapView.getController();
                mapController.setZoom(13);
                mapController.setCenter(myGeoPoint);
            }
            // Pins are added after the line so they are drawn on top of it.
            mMapView.getOverlays().addAll(markers);

            mMapView.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
