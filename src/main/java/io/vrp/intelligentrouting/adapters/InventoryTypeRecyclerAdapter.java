package io.vrp.intelligentrouting.adapters;

import android.content.Context;
import android.database.Cursor;

import io.vrp.intelligentrouting.db.models.InventoryItemType;

public class InventoryTypeRecyclerAdapter extends CommonRecyclerAdapter {

    public InventoryTypeRecyclerAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public void onBindViewHolder(CommonViewHolder viewHolder, Cursor cursor) {

        super.onBindViewHolder(viewHolder, cursor);

        InventoryItemType inventoryItemType = new InventoryItemType(cursor);

        // A null display name leaves line 1 empty.
        if (inventoryItemType.getDisplayName() != null) {
            viewHolder.tvLine1.setText(inventoryItemType.getDisplayName());
        } else {
            // Clearing is needed because a recycled holder still holds the previous row's text.
            viewHolder.tvLine1.setText("");
        }

        viewHolder.uri = inventoryItemType.getUri();
    }
}
