package io.vrp.intelligentrouting.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter over a cursor: each row is bound with the cursor moved to it.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    final Context mContext;
    private Cursor mCursor;

    CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        mContext = context;
        mCursor = cursor;
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        if (mCursor != null && mCursor.moveToPosition(position)) {
            onBindViewHolder(viewHolder, mCursor);
        }
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    /**
     * Shows the new cursor and returns the old one, which the caller (the loader) owns.
     */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = mCursor;
        mCursor = newCursor;
        notifyDataSetChanged();
        return old;
    }
}
