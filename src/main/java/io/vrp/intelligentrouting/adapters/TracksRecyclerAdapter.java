package io.vrp.intelligentrouting.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.view.View;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.models.Track;

public class TracksRecyclerAdapter extends CommonRecyclerAdapter {

    public TracksRecyclerAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public void onBindViewHolder(CommonViewHolder viewHolder, Cursor cursor) {
        super.onBindViewHolder(viewHolder, cursor);

        Track track = new Track(cursor);

        viewHolder.uri = track.getUri();

        if (track.getDeviceId() != null) {
            // set logging device name to line1
            if (track.getLoggingDevice(mContext) != null) {
                if (track.getLoggingDevice(mContext).getDisplayName() != null) {
                    viewHolder.tvLine1.setText(track.getLoggingDevice(mContext).getDisplayName());
                } else {
                    viewHolder.tvLine1.setText("");
                }
            } else {
                viewHolder.tvLine1.setText("");
            }

        } else {
            // set "no device" to line1
            viewHolder.tvLine1.setText(mContext.getString(R.string.route_no_logging_device));
        }

        if (track.isForToday()) {
            viewHolder.leftBar.setVisibility(View.VISIBLE);
            viewHolder.tvHeading.setText(mContext.getString(R.string.today));
            viewHolder.layout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));

        } else {
            viewHolder.leftBar.setVisibility(View.INVISIBLE);
            viewHolder.tvHeading.setText(Utils.getFormattedDate(track.getDate()));
            viewHolder.layout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.primary_light));
        }

        // The count is passed twice: first to choose the locale's plural form, then as the format
        // argument. For example, in English 1 location picks the one form and 3 deliveries pick
        // the other form.
        String noOfLogged = mContext.getResources()
                .getQuantityString(R.plurals.track_field_no_logged_locations,
                        track.getNoOfLoggedLocations(), track.getNoOfLoggedLocations());

        String noOfDeliveries = mContext.getResources()
                .getQuantityString(R.plurals.track_field_no_delivery_events,
                        track.getNoOfDeliveryEvents(), track.getNoOfDeliveryEvents());

        viewHolder.tvLine2.setText(noOfLogged + ", " + noOfDeliveries);

    }
}
