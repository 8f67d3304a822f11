/*
 * Shows one address on an osmdroid map inside AddressActivity, either as a fixed red marker with a
 * title (view mode) or as a pin the user positions by scrolling the map (edit mode). onCreateView
 * builds the map and hides the pin views. onActivityCreated then creates the location overlay and
 * seeds mMarkerLocation from the activity's address, so updateMap and updateMode depend on both
 * having run. setUserVisibleHint calls updateMap when the page becomes visible, and updateMode
 * rebuilds the overlays when the activity switches mode. The host reads the chosen point back
 * through getMarkerLocation.
 */
package io.vrp.intelligentrouting.address;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.CommonActivity;
import io.vrp.intelligentrouting.common.Mode;
import io.vrp.intelligentrouting.db.models.Address;

import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapAdapter;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class AddressOsmMapFragment extends Fragment {
    /**
     * Null until onCreateView runs, which is why setUserVisibleHint and updateMode test it before
     * touching the map.
     */
    private MapView mMapView;
    private MyLocationNewOverlay mLocationOverlay;
    /**
     * Point that the marker or pin stands for; it starts at the address's coordinates and, in edit
     * mode only, follows the map centre after each scroll.
     */
    private GeoPoint mMarkerLocation;
    /**
     * Shown only in edit mode; the chosen point is read from the map centre, not from these views.
     */
    private TextView mLocationMarkerText;
    private ImageView mLocationMarkerPin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_address_location, container, false);

        mLocationMarkerText = rootView.findViewById(R.id.text_view_location_marker);
        mLocationMarkerPin = rootView.findViewById(R.id.image_view_pin);

        // Hidden until updateMap or updateMode knows which mode applies.
        mLocationMarkerText.setVisibility(View.GONE);
        mLocationMarkerPin.setVisibility(View.GONE);

        mMapView = rootView.findViewById(R.id.map);

        mMapView.setTileSource(TileSourceFactory.MAPNIK);
        // Multi-touch controls enable pinch zoom on the map.
        mMapView.setMultiTouchControls(true);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Built here rather than in onCreateView because the GPS provider needs the activity as
        // its context; onPause turns the updates off again.
        mLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(getActivity()), mMapView);
        mLocationOverlay.enableMyLocation();

        // Configure the initial marker location.
        Address address = ((AddressActivity) getActivity()).mAddress;

        // Assumes the host is AddressActivity and that its mAddress is already set, otherwise the
        // cast or the coordinate reads fail.
        mMarkerLocation = new GeoPoint(address.getLatitude(), address.getLongitude());

        // The button lives in the activity's layout, not this fragment's, so it is looked up
        // through getActivity().
        View fabMyLocation = getActivity().findViewById(R.id.fab_my_location);
        fabMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Location myLoc = ((CommonActivity)getActivity()).getLastKnownLocation();
                GeoPoint myGeoPoint = new GeoPoint(myLoc.getLatitude(), myLoc.getLongitude());

                // Only moves the camera; mMarkerLocation is not set here.
                mMapView.getController().animateTo(myGeoPoint);
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView has run, so the map is only updated once it
        // exists.
        if (isVisibleToUser && mMapView != null){
            updateMap();
        }

        if (isVisibleToUser && getActivity() != null) {
            // Hides any soft keyboard left open by a focused view elsewhere in the activity when
            // this page comes into view.
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onPause() {
        // Stops location updates while the fragment is not in the foreground.
        mLocationOverlay.disableMyLocation();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts location updates again when the fragment comes back to the foreground.
        mLocationOverlay.enableMyLocation();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMapView.onDetach();
    }

    /**
     * Resets zoom to 13 and recentres on mMarkerLocation, then rebuilds the overlays for the
     * activity's current mode. Each call also installs a fresh map listener, replacing the
     * previous one.
     */
    public void updateMap() {
        Mode mode = ((AddressActivity) getActivity()).mMode;
        final IMapController mapController = mMapView.getController();

        final int defaultZoom = 13;
        mapController.setZoom(defaultZoom);
        mapController.setCenter(mMarkerLocation);

        // Clearing before re-adding keeps exactly one location overlay and at most one address
        // marker, however often this runs.
        mMapView.getOverlays().clear();
        mMapView.getOverlays().add(mLocationOverlay);

        if (mode == Mode.edit) {
            mLocationMarkerText.setVisibility(View.VISIBLE);
            mLocationMarkerPin.setVisibility(View.VISIBLE);
        } else {
            mLocationMarkerText.setVisibility(View.GONE);
            mLocationMarkerPin.setVisibility(View.GONE);

            // Add a mark visible when we are in view or display mode.
            String title = ((AddressActivity) getActivity()).mAddress.getDisplayName();
            String description = ((AddressActivity) getActivity()).mAddress.getFullText();
            Marker startMarker = new Marker(mMapView);
            startMarker.setPosition(mMarkerLocation);

            // Anchor the bottom centre of the marker icon on the GeoPoint location.
            startMarker.setAnchor(0.5f, 1.0f);

            Drawable drawable = getResources().getDrawable(R.drawable.map_marker_red);

            startMarker.setIcon(drawable);
            startMarker.setTitle(title);
            startMarker.setSubDescription(description);

            mMapView.getOverlays().add(startMarker);

        }
        // Forces a redraw so the new overlay list shows at once.
        mMapView.invalidate();

        mMapView.setMapListener(new MapAdapter() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                // The mode is re-read from the activity on every scroll, so a later mode change
                // takes effect without a new listener. For example, dragging the map in edit mode
                // until its centre is (-36.85, 174.76) makes that the stored point.
                if (((AddressActivity) getActivity()).mMode == Mode.edit) {
                    mMarkerLocation = new GeoPoint(mMapView.getMapCenter().getLatitude(), mMapView.getMapCenter().getLongitude());
                }
                return super.onScroll(event);
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                return super.onZoom(event);
            }
        });
    }

    /**
     * In view mode this stays the address's original coordinates, because the scroll listener only
     * updates it in edit mode.
     */
    public GeoPoint getMarkerLocation() {
        return mMarkerLocation;
    }

    /**
     * Like updateMap, but it keeps the current zoom, uses the mode passed in rather than the
     * activity's field, and closes open info windows before their marker is removed. It does
     * nothing before the view exists.
     */
    public void updateMode(Mode mode) {
        if (mMapView != null) {

            MarkerInfoWindow.closeAllInfoWindowsOn(mMapView);
            mMapView.getOverlays().clear();
            mMapView.getOverlays().add(mLocationOverlay);

            if (mode == Mode.edit) {
                mLocationMarkerText.setVisibility(View.VISIBLE);
                mLocationMarkerPin.setVisibility(View.VISIBLE);
            } else {
                mLocationMarkerText.setVisibility(View.GONE);
                mLocationMarkerPin.setVisibility(View.GONE);

                // Add a mark visible when we are in view or display mode.
                String title = ((AddressActivity) getActivity()).mAddress.getDisplayName();
                String description = ((AddressActivity) getActivity()).mAddress.getFullText();
                Marker startMarker = new Marker(mMapView);
                startMarker.setPosition(mMarkerLocation);

                // Anchor the bottom centre of the marker icon on the GeoPoint location.
                startMarker.setAnchor(0.5f, 1.0f);

                Drawable drawable = getResources().getDrawable(R.drawable.map_marker_red);

                startMarker.setIcon(drawable);
                startMarker.setTitle(title);
                startMarker.setSubDescription(description);

                mMapView.getOverlays().add(startMarker);
            }

            final IMapController mapController = mMapView.getController();
            // Recentres on the stored point so that, on entering edit mode, the map centre the
            // scroll listener reads starts at that point.
            mapController.setCenter(mMarkerLocation);
            mMapView.invalidate();
        }
    }


}
