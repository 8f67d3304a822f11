/*
 * Binds one address row from the cursor into the shared list row. The base class sets the cloud
 * icon first. The address's name, abbreviation and item code then fill the three text lines, and
 * its URI is kept for click callbacks. The left bar marks addresses within 100 meters of the
 * activity's last known location, and the overlay marks URIs in the shared selection list.
 */
package io.vrp.intelligentrouting.adapters;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.view.View;

import io.vrp.intelligentrouting.common.CommonActivity;
import io.vrp.intelligentrouting.db.models.Address;

public class AddressesRecyclerAdapter extends CommonRecyclerAdapter {

    public AddressesRecyclerAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public void onBindViewHolder(CommonViewHolder viewHolder, Cursor cursor) {

        super.onBindViewHolder(viewHolder, cursor);

        Address address = new Address(cursor);

        viewHolder.tvHeading.setText(address.getDisplayName());
        viewHolder.tvLine1.setText(address.getAbbreviation());
        viewHolder.tvLine2.setText(address.getItemCode());

        viewHolder.uri = address.getUri();

        // Any context other than a CommonActivity leaves the location null, and the distance is
        // still asked for with that null.
        Location myLoc = null;
        if(mContext instanceof CommonActivity){
            myLoc = ((CommonActivity) mContext).getLastKnownLocation();
        }
        Float distanceInMeters = address.getDistanceFromInMeters(myLoc);
        // A null distance hides the bar. The test is strict, so 99.5 shows the bar and 100.0 hides
        // it.
        if (distanceInMeters != null && distanceInMeters < 100) {
            viewHolder.leftBar.setVisibility(View.VISIBLE);
        } else {
            viewHolder.leftBar.setVisibility(View.INVISIBLE);
        }

        if (selectedUris.contains(address.getUri())) {
            viewHolder.selectedOverlay.setVisibility(View.VISIBLE);
        } else {
            viewHolder.selectedOverlay.setVisibility(View.INVISIBLE);
        }

    }
}
