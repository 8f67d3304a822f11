package io.vrp.intelligentrouting.adapters;

import android.content.Context;
import android.database.Cursor;

import io.vrp.intelligentrouting.db.models.InventoryItem;

/**
 * Adapter for inventory item rows, with line 2 showing the item data as text.
 */
public class InventoryItemRecyclerAdapter extends CommonRecyclerAdapter {

    public InventoryItemRecyclerAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public void onBindViewHolder(CommonViewHolder viewHolder, Cursor cursor) {

        super.onBindViewHolder(viewHolder, cursor);

        InventoryItem inventoryItem = new InventoryItem(cursor);

        viewHolder.tvHeading.setText(inventoryItem.getDisplayName());
        // Line 1 is always this fixed placeholder text.
        viewHolder.tvLine1.setText("TODO: tag1, tag2");
        // Clears line 2 when there is no data, so a recycled holder does not keep old text.
        if (inventoryItem.getData() == null) {
            viewHolder.tvLine2.setText("");
        } else {
            viewHolder.tvLine2.setText(inventoryItem.getData().toString());
        }

        viewHolder.uri = inventoryItem.getUri();

    }
}
