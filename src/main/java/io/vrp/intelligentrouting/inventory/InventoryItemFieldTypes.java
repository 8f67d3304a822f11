/*
 * Kinds of value an inventory item field can hold.
 */
package io.vrp.intelligentrouting.inventory;

public enum InventoryItemFieldTypes {
    text,
    address,
    location,
    barcode,
    file,
    files,
    image,
    images
}
