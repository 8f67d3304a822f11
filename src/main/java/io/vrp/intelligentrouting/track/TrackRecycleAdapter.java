/*
 * Shows a list of track items in a RecyclerView, one row per item, and reports the user's taps on
 * those rows. Each row shows the item's address name and abbreviation, a side bar coloured by how
 * close the device is and whether the item has delivery events, and a collapsible list of delivery
 * event rows. Callers load items with updateTrackItems and can mark rows with toggleSelectedId;
 * the expand button toggles a second list of row positions. Every tap is sent to one registered
 * OnTrackItemClickListener as a row position, an optional delivery event index and one of the
 * ACTION_ constants.
 */
package io.vrp.intelligentrouting.track;

import android.content.Context;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.CommonActivity;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.models.Address;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.DeliveryEvent;
import io.vrp.intelligentrouting.db.models.RouteAddress;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds rows by position from mTrackItems, so the selection and expansion lists refer to rows by
 * the same positions.
 */
public class TrackRecycleAdapter extends RecyclerView.Adapter<TrackRecycleAdapter.TrackItemViewHolder> {
    private final List<TrackItem> mTrackItems = new ArrayList<>();
    /**
     * Holds adapter positions, not item identities, in the order they were toggled;
     * onBindViewHolder shows the overlay for each position found here.
     */
    private final List<Integer> mSelectedIndexes = new ArrayList<>();
    /**
     * Positions whose delivery event list is open; it is read by updateExpand and changed only by
     * the expand button through toggleExpandedId.
     */
    private final List<Integer> mExpandedIndexes = new ArrayList<>();
    /**
     * Used to look up addresses, inflate event rows, resolve colours and, when it is a
     * CommonActivity, get the last known location.
     */
    private final Context mContext;

    /**
     * Action codes passed as the third argument of OnTrackItemClickListener.onClick; the row
     * actions send a null event index and the delivery event actions send the event's index in its
     * row.
     */
    public static final int ACTION_CLICKED = 0;
    public static final int ACTION_LONG_CLICKED = 1;
    public static final int ACTION_DELIVERY_EVENT_COPY = 2;
    public static final int ACTION_DELIVERY_EVENT_VIEW = 3;
    public static final int ACTION_DELIVERY_EVENT_DELETE = 4;
    public static final int ACTION_ADDRESS_VIEW = 5;
    public static final int ACTION_ADDRESS_SHARE = 6;
    public static final int ACTION_ADDRESS_LAUNCH_NAVIGATION = 7;
    public static final int ACTION_ADDRESS_CALL = 8;

    /**
     * Called from every row and popup click with no null check, so it has to be set before rows
     * can be tapped.
     */
    private OnTrackItemClickListener mClickListener;


    public TrackRecycleAdapter(Context context) {
        mContext = context;
    }

    public List<Integer> getSelectedIndexes() {
        return mSelectedIndexes;
    }

    /**
     * Because index is an Integer, remove takes the Object overload and removes the value, not the
     * element at that position; for example, toggling 3 on a list holding [3, 7] leaves [7].
     */
    public void toggleSelectedId(Integer index) {
        if (mSelectedIndexes.contains(index)) {
            mSelectedIndexes.remove(index);
        } else {
            mSelectedIndexes.add(index);
        }
    }

    /**
     * Same add-or-remove-by-value toggle as toggleSelectedId, applied to the expanded positions.
     */
    private void toggleExpandedId(Integer index) {
        if (mExpandedIndexes.contains(index)) {
            mExpandedIndexes.remove(index);
        } else {
            mExpandedIndexes.add(index);
        }
    }

    public List<TrackItem> getTrackItems() {
        return mTrackItems;
    }

    /**
     * Empties the item list only; the selected and expanded positions are left as they are.
     */
    public void clearDeliveryEvents() {
        mTrackItems.clear();
    }


    /**
     * Copies the given items into the adapter's own list rather than keeping the caller's list. No
     * redraw is triggered from here.
     */
    public void updateTrackItems(List<TrackItem> value) {
        mTrackItems.clear();
        mTrackItems.addAll(value);
    }

    @Override
    public TrackItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with attachToRoot false so the RecyclerView can attach the row itself, while
        // the parent's layout parameters still apply.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recyclerlist_track_item, viewGroup, false);
        return new TrackItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final TrackItemViewHolder trackItemViewHolder, int trackItemPosition) {
        if (mTrackItems != null) {
            // Reads by the bound position, as the selection check and bottom padding below do.
            final TrackItem trackItem = mTrackItems.get(trackItemPosition);
            // The address takes precedence; the route address is used only when the address is
            // null, and a fixed message is shown when both are null.
            final Address address = trackItem.getAddress(mContext);
            final RouteAddress ra = trackItem.getRouteAddress(mContext);

            // Set address name and abbreviation
            if (address != null) {
                // A null display name is written as an empty string so a recycled row does not
                // keep the previous item's text.
                if (address.getDisplayName() == null) {
                    trackItemViewHolder.textViewDisplayName.setText("");
                } else {
                    trackItemViewHolder.textViewDisplayName.setText(address.getDisplayName());
                }

                // Set the abbreviation
                String abbreviation = address.getAbbreviation();
                // Null and empty abbreviations both clear the view, again so recycled rows start
                // blank.
                if (abbreviation != null && !abbreviation.equals("")) {
                    trackItemViewHolder.textViewAbbreviation.setText(abbreviation);
                } else {
                    trackItemViewHolder.textViewAbbreviation.setText(null);
                }
            } else if (ra != null) {
                // Same null and empty handling as the address branch, applied to the route
                // address.
                if (ra.getDisplayName() == null) {
                    trackItemViewHolder.textViewDisplayName.setText("");
                } else {
                    trackItemViewHolder.textViewDisplayName.setText(ra.getDisplayName());
                }

                // Set the abbreviation
                String abbreviation = ra.getAbbreviation();
                if (abbreviation != null && ! abbreviation.equals("")) {
                    trackItemViewHolder.textViewAbbreviation.setText(abbreviation);
                } else {
                    trackItemViewHolder.textViewAbbreviation.setText(null);
                }
            } else {
                trackItemViewHolder.textViewDisplayName.setText(R.string.message_no_address_selected);
                trackItemViewHolder.textViewAbbreviation.setText(null);
            }

            // Set the left color bar
            Location myLoc = null;
            // The location is only available when the context is a CommonActivity; with any other
            // context the distance stays null and the bar falls back to delivery state.
            if (mContext instanceof CommonActivity) {
                myLoc = ((CommonActivity) mContext).getLastKnownLocation();

            }
            // Null means no distance could be worked out: no location yet, or a route address
            // without both coordinates.
            Float distanceFromInMeters = null;
            if (myLoc != null) {
                if (address != null) {
                    distanceFromInMeters = address.getDistanceFromInMeters(myLoc);
                } else if (ra != null && ra.getLatitude() != null && ra.getLongitude() != null) {
                    distanceFromInMeters = ra.getDistanceFromInMeters(myLoc);
                }
            }
            // Nearness wins over delivery state. For example, at 80 m the bar uses the accent
            // colour even if the item has events; at 250 m with two events it uses primary_light;
            // with no events and no distance it is white.
            if (distanceFromInMeters != null && distanceFromInMeters < 100) {
                trackItemViewHolder.leftBar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.accent));
            } else if (trackItem.getDeliveryEvents().size() > 0){
                trackItemViewHolder.leftBar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.primary_light));
            } else {
                trackItemViewHolder.leftBar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
            }

            // MainClick color
            if (trackItem.getDeliveryEvents().size() > 0){
                // Unlike the side bar, the row background depends only on whether the item has
                // delivery events.
                trackItemViewHolder.layoutMain.setBackgroundColor(ContextCompat.getColor(mContext, R.color.primary_light));
            } else {
                trackItemViewHolder.layoutMain.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cardview_light_background));
            }

            // Set the selected looks
            if (mSelectedIndexes.contains(trackItemPosition)) {
                // INVISIBLE rather than GONE keeps the overlay's space, so selecting a row does
                // not change its layout.
                trackItemViewHolder.viewSelectedOverlay.setVisibility(View.VISIBLE);
            } else {
                trackItemViewHolder.viewSelectedOverlay.setVisibility(View.INVISIBLE);
            }

            // Delivery Events
            trackItemViewHolder.layoutDeliveryEvents.removeAllViews();
            // Clears the event rows first because a recycled holder still has the previous item's
            // events; the counter gives each event row its index within this item.
            int deliveryEventPosition = 0;
            for (DeliveryEvent de : trackItem.getDeliveryEvents()) {
                // Inflated with no parent, so layout parameters from the template's root are not
                // applied before addView.
                View deView = LayoutInflater.from(mContext).inflate(R.layout.template_delivery_event_row, null);
                // A final copy is needed because the click listeners below capture it and the loop
                // counter keeps changing.
                final int deliveryEventPositionTemp = deliveryEventPosition;

                TextView tvLogTime = deView.findViewById(R.id.text_view_log_time);
                // Rows without a log time hide the time view instead of showing an empty line.
                if (de.getLogTime() == null) {
                    tvLogTime.setVisibility(View.GONE);
                } else {
                    tvLogTime.setText(Utils.getTimeFormatForDisplay().format(de.getLogTime()));
                    tvLogTime.setVisibility(View.VISIBLE);
                }

                TextView tvDeliveryData = deView.findViewById(R.id.text_view_delivery_data);
                if (de.getDeliveryData() == null) {
                    tvDeliveryData.setText("");
                } else {
                    JSONObject deliveryData = de.getDeliveryData();
                    Iterator<?> keys = deliveryData.keys();
                    String deliveryDataText = "";
                    // Builds one line per key in the order the JSONObject iterator returns them; a
                    // key whose value cannot be read is logged and left out.
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        try {
                            deliveryDataText = deliveryDataText
                                    + key
                                    + ": "
                                    + deliveryData.get(key).toString()
                                    + "\n";
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // For example, {"a":1,"b":"x"} builds "a: 1\nb: x\n", and cutting at the last
                    // newline shows "a: 1\nb: x".
                    int index = deliveryDataText.lastIndexOf("\n");
                    // Trims only the trailing newline; an empty object leaves deliveryDataText empty
                    // and index -1, so nothing is cut.
                    if (index > 0) {
                        deliveryDataText = deliveryDataText.substring(0, index);
                    }
                    tvDeliveryData.setText(deliveryDataText);
                }

                // If not on the cloud, set the cloud icon, otherwise hide it
                if (de.getSyncState() ==  Common.SyncState.localUpdated) {
                    // The cloud icon marks events whose sync state is localUpdated; every other
                    // state hides it.
                    deView.findViewById(R.id.image_view_cloud).setVisibility(View.VISIBLE);
                } else {
                    deView.findViewById(R.id.image_view_cloud).setVisibility(View.GONE);
                }

                deView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row position is read when the click happens, not when the row was
                        // bound, so it follows the holder if its row moves.
                        mClickListener.onClick(trackItemViewHolder.getAdapterPosition(), deliveryEventPositionTemp, ACTION_DELIVERY_EVENT_VIEW);
                    }
                });

                deView.findViewById(R.id.image_button_more_menu).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The popup is anchored to the tapped more button, and its menu is built
                        // each time the button is pressed.
                        PopupMenu popup = new PopupMenu(mContext, view);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.activity_overflow_menu_delivery_item, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Copy and delete both send the current row position and the
                                // captured event index, each with its own action code.
                                switch (item.getItemId()) {
                                    case R.id.action_copy:
                                        mClickListener.onClick(trackItemViewHolder.getAdapterPosition(), deliveryEventPositionTemp, ACTION_DELIVERY_EVENT_COPY);
                                        return true;
                                    case R.id.action_delete:
                                        mClickListener.onClick(trackItemViewHolder.getAdapterPosition(), deliveryEventPositionTemp, ACTION_DELIVERY_EVENT_DELETE);
                                }
                                return false;
                            }
                        });
                        popup.show();
                    }
                });
                trackItemViewHolder.layoutDeliveryEvents.addView(deView);

                deliveryEventPosition += 1;
            }

            // Only the last row shows the bottom padding, which is why rows are bound against the
            // current list size.
            if (trackItemPosition == mTrackItems.size() - 1) {
                trackItemViewHolder.bottomPadding.setVisibility(View.VISIBLE);
            } else {
                trackItemViewHolder.bottomPadding.setVisibility(View.GONE);
            }

            trackItemViewHolder.buttonExpand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles by the holder's current position and then redraws this row at once,
                    // without asking the adapter to rebind.
                    toggleExpandedId(trackItemViewHolder.getAdapterPosition());
                    updateExpand(trackItemViewHolder, trackItem);
                }
            });

            // Applied on every bind so a recycled holder shows the expansion state of its new
            // position.
            updateExpand(trackItemViewHolder, trackItem);

        }
    }

    /**
     * Items without delivery events lose the expand button. Their event list is already empty
     * because onBindViewHolder removes the old event views.
     */
    private void updateExpand(final TrackItemViewHolder trackItemViewHolder, final TrackItem trackItem) {
        if (trackItem.hasDeliveryEvents()) {
            // The open or closed state is looked up by the holder's adapter position, which is the
            // same key toggleExpandedId stores.
            if (mExpandedIndexes.contains(trackItemViewHolder.getAdapterPosition())) {
                trackItemViewHolder.layoutDeliveryEvents.setVisibility(View.VISIBLE);
                trackItemViewHolder.buttonExpand.setImageResource(R.drawable.ic_expand_less_black_24dp);
            } else {
                trackItemViewHolder.layoutDeliveryEvents.setVisibility(View.GONE);
                trackItemViewHolder.buttonExpand.setImageResource(R.drawable.ic_expand_more_black_24dp);
            }
            trackItemViewHolder.buttonExpand.setVisibility(View.VISIBLE);
        } else {
            trackItemViewHolder.buttonExpand.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 when the list is null, the same null guard used at the start of
        // onBindViewHolder.
        return (mTrackItems == null ? 0 : mTrackItems.size());
    }

    public void setOnTrackItemClickListener(OnTrackItemClickListener listener) {
        mClickListener = listener;
    }

    /**
     * adapterPosition is the row; deliveryEventPosition is the event's index within that row, or
     * null for the row's own click and long click.
     */
    public interface OnTrackItemClickListener {
        void onClick(Integer adapterPosition, Integer deliveryEventPosition, Integer action);
    }

    /**
     * Finds its views once when the holder is created and adds the row click handlers there, so
     * rebinding does not register them again.
     */
    class TrackItemViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout layoutMain;
        final TextView textViewDisplayName;
        final TextView textViewAbbreviation;
        final LinearLayout layoutDeliveryEvents;
        final View viewSelectedOverlay;
        final View leftBar;
        final View bottomPadding;
        final ImageButton buttonExpand;

        public TrackItemViewHolder(View itemView) {
            super(itemView);
            layoutMain = itemView.findViewById(R.id.layout_main);
            textViewDisplayName = itemView.findViewById(R.id.text_view_display_name);
            textViewAbbreviation = itemView.findViewById(R.id.text_view_abbreviation);
            layoutDeliveryEvents = itemView.findViewById(R.id.layout_delivery_events);
            viewSelectedOverlay = itemView.findViewById(R.id.selected_overlay);
            leftBar = itemView.findViewById(R.id.left_bar);
            bottomPadding = itemView.findViewById(R.id.bottom_padding);
            buttonExpand = itemView.findViewById(R.id.image_button_expand);

            layoutMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition is read at click time, so the reported position follows
                    // the holder after items shift.
                    mClickListener.onClick(getAdapterPosition(), null, ACTION_CLICKED);
                }
            });
            layoutMain.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    mClickListener.onClick(getAdapterPosition(), null, ACTION_LONG_CLICKED);
                    // Returning true marks the long press as consumed, so it is reported only as a
                    // long click.
                    return true;
                }
            });
        }
    }
}
