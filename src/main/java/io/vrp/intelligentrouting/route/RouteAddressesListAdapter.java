/*
 * Shows a route's stops as list rows and keeps each stop's sequence equal to its list position
 * after reversing, removing or moving stops, with the depot at position 0. Each row shows "depot"
 * or the sequence number, then a display name, and the grab handle is visible only when the
 * hosting RouteActivity is in edit mode.
 */
package io.vrp.intelligentrouting.route;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.Mode;
import io.vrp.intelligentrouting.db.models.Address;
import io.vrp.intelligentrouting.db.models.RouteAddress;

import java.util.Collections;
import java.util.List;

class RouteAddressesListAdapter extends ArrayAdapter<RouteAddress> {
    /**
     * Same list instance handed to the ArrayAdapter superclass, so changes made here also change
     * what getCount reports.
     */
    private final List<RouteAddress> mRouteAddresses;
    /**
     * Must be a RouteActivity, since getView casts it to read mMode.
     */
    private final Context mContext;

    public RouteAddressesListAdapter(Context context, List<RouteAddress> ras) {
        super(context, R.layout.route_address_list_item, ras);
        this.mRouteAddresses = ras;
        this.mContext = context;
    }

    /**
     * Returns the live list, and callers index it by list position.
     */
    public List<RouteAddress> getRouteAddresses() {
        return mRouteAddresses;
    }

    /**
     * The depot stays first and the rest are reversed, e.g. [D,A,B,C] becomes [D,C,B,A] with
     * sequences 0 to 3; an empty list makes remove(0) throw.
     */
    public void reverseSequence() {
        RouteAddress depot = mRouteAddresses.remove(0);
        Collections.reverse(mRouteAddresses);
        mRouteAddresses.add(0, depot);
        // reset sequence
        for (int idx = 0; idx < mRouteAddresses.size(); idx++) {
            mRouteAddresses.get(idx).setSequence(idx);
        }
    }

    public void removeRouteAddress(int position) {
        // Only stops after the removed one shift, so only they are renumbered: removing index 2
        // from sequences 0..4 turns the old 3 and 4 into 2 and 3.
        mRouteAddresses.remove(position);
        if (position < mRouteAddresses.size()) {
            for (int idx = position; idx < mRouteAddresses.size(); idx++) {
                mRouteAddresses.get(idx).setSequence(idx);
            }
        }
        notifyDataSetChanged();
    }

    public void changeSequence(int from, int to) {
        RouteAddress ra = mRouteAddresses.remove(from);

        // to is an index in the list after removal: from 1 to 3 in [D,A,B,C] gives [D,B,C,A], and
        // the loop then renumbers every stop.
        mRouteAddresses.add(to, ra);

        int index = 0;
        for (RouteAddress ra1 : mRouteAddresses) {
            ra1.setSequence(index);
            index++;
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Reuses a recycled row when the list supplies one, and inflates a new row only otherwise.
        if (v == null) {
            LayoutInflater mInflater = LayoutInflater.from(getContext());
            v = mInflater.inflate(R.layout.route_address_list_item, null);
        }

        RouteAddress ra = mRouteAddresses.get(position);
        Address a = ra.getAddress(mContext);

        TextView tvDisplayName = v.findViewById(R.id.text_display_name);
        ImageView ivGrabView = v.findViewById(R.id.grabView);
        String title;
        Integer seq = ra.getSequence();
        // Sequence must be non-null, because comparing the Integer to 0 unboxes it.
        if (seq == 0) {
            title = getContext().getString(R.string.route_depot);
        } else {
            title = seq.toString();
        }
        title = title + ": ";

        // Without a linked Address record, the stop's own display name is shown.
        if (a == null) {
            title = title + ra.getDisplayName();
        } else {
            title = title + a.getDisplayName();
        }

        tvDisplayName.setText(title);

        // In edit mode the grab handle is shown and the text uses the primary color; otherwise the
        // handle is hidden and the text is secondary.
        if (((RouteActivity)mContext).mMode == Mode.edit) {
            ivGrabView.setVisibility(View.VISIBLE);
            tvDisplayName.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text));
        } else {
            ivGrabView.setVisibility(View.GONE);
            int color = ContextCompat.getColor(mContext, R.color.secondary_text);
            tvDisplayName.setTextColor(color);
        }
        return v;
    }
}
