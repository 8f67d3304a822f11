/*
 * Builds one content URI per table by appending a single path segment to the provider's base URI.
 * Callers then append a row id as a further segment to name one row, as the getUri methods of
 * Address and RouteAddress do. The class only holds constants, and its private constructor keeps
 * it from being instantiated.
 */
package io.vrp.intelligentrouting.db;

import android.net.Uri;

/*
 Content URIs of the tables that IRContentProvider serves.
 Each path segment equals the one its UriMatcher registers.
 */
public final class IRContract {

    /**
     * The authority in this base URI must match the one the provider is registered under, or
     * resolver calls made with these URIs find no provider.
     */
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://io.vrp.intelligentrouting.admin.provider");

    /**
     * Each constant is the immutable base URI plus "/" and one segment. For example,
     * ADDRESS_CONTENT_URI ends in "/address", and Address.getUri turns id 42 into
     * ".../address/42".
     */
    public static final Uri ADDRESS_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("address").build();
    public static final Uri COMPANY_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("company").build();
    public static final Uri CUSTOMISATION_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("customisation").build();
    public static final Uri DELIVERY_EVENT_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("deliveryEvent").build();
    public static final Uri DELIVERY_EVENT_FILE_XREFS_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("deliveryEvent_file_xrefs").build();
    public static final Uri DELIVERY_TYPE_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("deliveryType").build();
    public static final Uri FILE_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("file").build();
    public static final Uri INVENTORY_ITEM_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("inventoryItem").build();
    public static final Uri INVENTORY_ITEM_TYPE_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("inventoryItemType").build();
    public static final Uri INVENTORY_TAG_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("inventoryTag").build();
    public static final Uri JOIN_INVENTORY_ITEM_FILE_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("join_inventoryItem_File").build();
    public static final Uri JOIN_INVENTORY_ITEM_INVENTORY_TAG_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("join_inventoryItem_inventoryTag").build();
    /**
     * Matching depends on the path segment, not the constant's name, so this one is the singular
     * "loggedLocation".
     */
    public static final Uri LOGGED_LOCATIONS_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("loggedLocation").build();
    public static final Uri LOGGING_DEVICE_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("loggingDevice").build();
    public static final Uri MESSAGE_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("message").build();
    public static final Uri QR_CODE_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("qrCode").build();
    public static final Uri ROUTE_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("route").build();
    public static final Uri ROUTE_ADDRESS_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("routeAddress").build();
    public static final Uri TAG_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("tag").build();
    public static final Uri TAG_FILE_XREFS_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("tag_file_xrefs").build();
    public static final Uri TRACK_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("track").build();
    public static final Uri USER_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("user").build();

    /**
     * The constructor is private and empty because the class is only a holder of constants.
     */
    private IRContract() {
    }
}
