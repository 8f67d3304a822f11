/*
 * Base adapter for the list screens. It inflates one row layout for every item, holds the
 * selection as a list of content URIs, and passes row clicks and long clicks to registered
 * listeners along with the URI the holder last had bound. Subclasses call this onBindViewHolder
 * first so the cloud icon is set, then fill the text lines and the holder's uri themselves.
 * Selection methods here do not redraw rows; subclasses that read selectedUris show it only when a
 * row is bound again.
 */
package io.vrp.intelligentrouting.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.db.models.Common;

import java.util.ArrayList;
import java.util.List;

public abstract class CommonRecyclerAdapter extends CursorRecyclerViewAdapter<CommonRecyclerAdapter.CommonViewHolder> {

    /**
     * Package-visible so subclasses can test membership while binding. contains and remove compare
     * URIs by equals and scan the list linearly.
     */
    final List<Uri> selectedUris = new ArrayList<>();

    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    CommonRecyclerAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it changes the adapter's
     * selection directly.
     */
    public List<Uri> getSelectedUris() {
        return selectedUris;
    }

    /**
     * Keeps the list free of duplicates, so adding the same URI twice leaves one entry.
     */
    public void addSelectedUri(Uri uri) {
        if (! selectedUris.contains(uri)) {
            selectedUris.add(uri);
        }
    }

    /**
     * Removes the URI if it is present and appends it otherwise, so toggling one URI twice
     * restores the earlier selection.
     */
    public void toggleSelectedUri(Uri uri) {

        if (selectedUris.contains(uri)) {
            selectedUris.remove(uri);
        } else {
            selectedUris.add(uri);
        }
    }

    @Override
    public CommonViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // attachToRoot is false because RecyclerView adds the row view itself. The parent is still
        // passed so the row's layout params are resolved against it.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.recyclerlist_item, viewGroup, false);

        return new CommonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CommonViewHolder viewHolder, Cursor cursor) {

        // Rows with a null syncState show no cloud icon.
        if (!cursor.isNull(cursor.getColumnIndex("syncState"))) {

            // valueOf needs the stored text to match an enum constant's name exactly; any other
            // text makes it throw IllegalArgumentException.
            Common.SyncState syncState = Common.SyncState
                    .valueOf(cursor.getString(cursor.getColumnIndex("syncState")));

            // Only localUpdated shows the icon. Every other state uses GONE, so the icon takes no
            // space. Both branches set visibility because holders are reused for other rows.
            if (syncState.equals(Common.SyncState.localUpdated)) {
                viewHolder.imageCloud.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imageCloud.setVisibility(View.GONE);
            }
        } else {
            viewHolder.imageCloud.setVisibility(View.GONE);
        }

    }
    //------------------------- Click-Listener -------------------------------------------------//

    public class CommonViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        final View layout;
        final TextView tvHeading;
        final TextView tvLine1;
        final TextView tvLine2;
        final View leftBar;
        final ImageView imageCloud;
        final View selectedOverlay;

        /**
         * Set by each subclass's onBindViewHolder and read by both click handlers. It is null
         * until the holder is first bound.
         */
        Uri uri;

        public CommonViewHolder(View itemview) {
            super(itemview);

            layout = itemview.findViewById(R.id.layout);
            tvHeading = itemview.findViewById(R.id.heading);
            tvLine1 = itemview.findViewById(R.id.line1);
            tvLine2 = itemview.findViewById(R.id.line2);
            leftBar = itemview.findViewById(R.id.left_bar);
            imageCloud = itemview.findViewById(R.id.image_view_cloud);
            selectedOverlay = itemview.findViewById(R.id.selected_overlay);

            itemview.setClickable(true); // TODO Do I need that?
            itemview.setOnClickListener(this);
            itemview.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {

            if(clickListener != null) {
                clickListener.onItemClick(v, uri);
            }
        }

        @Override
        public boolean onLongClick(View v) {

            if (longClickListener != null) {
                return longClickListener.onItemLongClick(v, uri);
            }
            // Returning true marks the long press as handled even when no listener is set.
            return true;
        }
    }

    public void SetOnItemClickListener(final OnItemClickListener itemClickListener){
        this.clickListener = itemClickListener;
    }

    public void SetOnItemLongClickListener(final OnItemLongClickListener itemLongClickListener){
        this.longClickListener = itemLongClickListener;
    }

    public interface OnItemClickListener{
        void onItemClick(View v, Uri uri);
    }

    public interface OnItemLongClickListener {
        /**
         * The Boolean is unboxed when onLongClick returns it, so a listener must not return null.
         */
        Boolean onItemLongClick(View v, Uri uri);
    }
}
