package io.vrp.intelligentrouting.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.view.View;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.models.LoggingDevice;
import io.vrp.intelligentrouting.db.models.Route;

import java.util.Date;

public class RoutesRecyclerAdapter extends CommonRecyclerAdapter {

    public RoutesRecyclerAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public void onBindViewHolder(CommonViewHolder viewHolder, Cursor cursor) {

        super.onBindViewHolder(viewHolder, cursor);

        Route route = new Route(cursor);

        viewHolder.tvHeading.setText(Utils.getFormattedDateAndTime(route.getRouteDate()));

        if (route.getLoggingDeviceId() != null) {
            // set logging device name to line1
            LoggingDevice loggingDevice = route.getLoggingDevice(mContext);
            // A missing device or device name leaves line 1 empty.
            viewHolder.tvLine1.setText("");
            if (loggingDevice != null) {
                if(loggingDevice.getDisplayName() != null) {
                    viewHolder.tvLine1.setText(loggingDevice.getDisplayName());
                }
            }
        } else {
            // set "no device" to line1
            viewHolder.tvLine1.setText(mContext.getString(R.string.route_no_logging_device));
        }

        String displayName = route.getDisplayName();
        if ((displayName != null) && !displayName.equalsIgnoreCase("")) {
            viewHolder.tvLine2.setText("\"" + displayName + "\"");
        } else {
            viewHolder.tvLine2.setText("");
        }

        if (selectedUris.contains(route.getUri())) {
            viewHolder.selectedOverlay.setVisibility(View.VISIBLE);
        } else {
            viewHolder.selectedOverlay.setVisibility(View.INVISIBLE);
        }

        if (route.isForToday()) {
            viewHolder.leftBar.setVisibility(View.VISIBLE);
        } else {
            viewHolder.leftBar.setVisibility(View.INVISIBLE);
        }

        // A route dated yesterday is not for today and not after now, so it turns light. A route
        // dated tomorrow, one for today, or one with no date stays transparent.
        if (route.getRouteDate() != null && !route.isForToday()
                && !route.getRouteDate().after(new Date())) {
            // old route
            viewHolder.layout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.primary_light));
        } else {
            viewHolder.layout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
        }

        viewHolder.uri = route.getUri();

    }
}
