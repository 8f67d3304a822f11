/*
 * Exposes the app's local SQLite tables to content resolvers under one authority, with each URI
 * path mapped to one table. A static UriMatcher turns each incoming URI into an integer code. Then
 * query, getType, insert, delete and update each switch on that code to pick the table, and for
 * the item form path/<id> they add an _id filter. Every data method opens the database through the
 * helper obtained in onCreate, so onCreate must run before any of them. Writes announce themselves
 * with notifyChange on the request URI. The same object also listens for account changes, and when
 * no account of the app's type remains it empties every table and signs the user out of Parse,
 * Firebase Analytics and Intercom.
 */
package io.vrp.intelligentrouting.db;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.parse.ParseUser;

import io.intercom.android.sdk.Intercom;
import io.vrp.intelligentrouting.location_logger_service.Utils;

/**
 * The provider and the account listener are one object, and both paths share mDbHelper. The
 * framework may call query, insert, delete and update on binder threads. onAccountsUpdated arrives
 * on the main thread, because onCreate registers the listener with a null handler. So a wipe and a
 * caller's read or write can run at the same time against the same database.
 */
public class IRContentProvider extends ContentProvider implements OnAccountsUpdateListener {
    /**
     * Match codes come in pairs. Each even value from 100 to 142 selects a whole table, and the
     * odd value one above it selects a single row of that table by _id. The switches compare exact
     * codes, so adding a table means adding both codes here, both patterns in buildUriMatcher, and
     * a case in every switch and in the wipe list in onAccountsUpdated.
     */
    private static final int ADDRESS = 100;
    private static final int ADDRESS_ID = 101;
    private static final int COMPANY = 102;
    private static final int COMPANY_ID = 103;
    private static final int CUSTOMISATION = 104;
    private static final int CUSTOMISATION_ID = 105;
    private static final int DELIVERY_EVENT = 106;
    private static final int DELIVERY_EVENT_ID = 107;
    private static final int DELIVERY_TYPE = 108;
    private static final int DELIVERY_TYPE_ID = 109;
    private static final int FILE = 110;
    private static final int FILE_ID = 111;
    private static final int LOGGED_LOCATION = 112;
    private static final int LOGGED_LOCATION_ID = 113;
    private static final int LOGGING_DEVICE = 114;
    private static final int LOGGING_DEVICE_ID = 115;
    private static final int MESSAGE = 116;
    private static final int MESSAGE_ID = 117;
    private static final int QR_CODE = 118;
    private static final int QR_CODE_ID = 119;
    private static final int ROUTE = 120;
    private static final int ROUTE_ID = 121;
    private static final int ROUTE_ADDRESS = 122;
    private static final int ROUTE_ADDRESS_ID = 123;
    private static final int TAG = 124;
    private static final int TAG_ID = 125;
    private static final int USER = 126;
    private static final int USER_ID = 127;
    private static final int TAG_FILE_XREFS = 128;
    private static final int TAG_FILE_XREFS_ID = 129;
    private static final int DELIVERY_EVENT_FILE_XREFS = 130;
    private static final int DELIVERY_EVENT_FILE_XREFS_ID = 131;
    private static final int TRACK = 132;
    private static final int TRACK_ID = 133;
    private static final int INVENTORY_ITEM = 134;
    private static final int INVENTORY_ITEM_ID = 135;
    private static final int JOIN_INVENTORY_ITEM_FILE = 136;
    private static final int JOIN_INVENTORY_ITEM_FILE_ID = 137;
    private static final int INVENTORY_TAG = 138;
    private static final int INVENTORY_TAG_ID = 139;
    private static final int JOIN_INVENTORY_ITEM_INVENTORY_TAG = 140;
    private static final int JOIN_INVENTORY_ITEM_INVENTORY_TAG_ID = 141;
    private static final int INVENTORY_ITEM_TYPE = 142;
    private static final int INVENTORY_ITEM_TYPE_ID = 143;
    /**
     * Built once when the class loads, before any provider instance exists, and shared by all of
     * them. Nothing in this class adds patterns after buildUriMatcher returns.
     */
    private static final UriMatcher mUriMatcher = buildUriMatcher();
    /**
     * Assigned in onCreate. Only onAccountsUpdated uses it, to clear the analytics user id when
     * the app's account disappears.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Assigned in onCreate. Every data method, and the wipe in onAccountsUpdated, reaches the
     * database only through this helper.
     */
    private IRDbHelper mDbHelper;

    private static UriMatcher buildUriMatcher() {
        // Every pattern below is registered under this authority, so UriMatcher.match returns
        // NO_MATCH for a URI that carries a different authority, even if its path is valid.
        String authority = "io.vrp.intelligentrouting.admin.provider";
        // The code passed here is what match returns for the bare authority with no path and for
        // anything unregistered. No switch in this class has a case for it.
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(authority, "address", ADDRESS);
        matcher.addURI(authority, "address/*", ADDRESS_ID);
        matcher.addURI(authority, "company", COMPANY);
        matcher.addURI(authority, "company/*", COMPANY_ID);
        matcher.addURI(authority, "customisation", CUSTOMISATION);
        matcher.addURI(authority, "customisation/*", CUSTOMISATION_ID);
        matcher.addURI(authority, "deliveryEvent", DELIVERY_EVENT);
        matcher.addURI(authority, "deliveryEvent/*", DELIVERY_EVENT_ID);
        matcher.addURI(authority, "deliveryType", DELIVERY_TYPE);
        matcher.addURI(authority, "deliveryType/*", DELIVERY_TYPE_ID);
        matcher.addURI(authority, "file", FILE);
        matcher.addURI(authority, "file/*", FILE_ID);
        matcher.addURI(authority, "loggedLocation", LOGGED_LOCATION);
        matcher.addURI(authority, "loggedLocation/*", LOGGED_LOCATION_ID);
        matcher.addURI(authority, "loggingDevice", LOGGING_DEVICE);
        matcher.addURI(authority, "loggingDevice/*", LOGGING_DEVICE_ID);
        matcher.addURI(authority, "message", MESSAGE);
        matcher.addURI(authority, "message/*", MESSAGE_ID);
        matcher.addURI(authority, "qrCode", QR_CODE);
        matcher.addURI(authority, "qrCode/*", QR_CODE_ID);
        matcher.addURI(authority, "route", ROUTE);
        matcher.addURI(authority, "route/*", ROUTE_ID);
        matcher.addURI(authority, "routeAddress", ROUTE_ADDRESS);
        matcher.addURI(authority, "routeAddress/*", ROUTE_ADDRESS_ID);
        matcher.addURI(authority, "tag", TAG);
        matcher.addURI(authority, "tag/*", TAG_ID);
        matcher.addURI(authority, "user", USER);
        matcher.addURI(authority, "user/*", USER_ID);
        // Cross-reference paths keep underscores exactly as their table names do, unlike the
        // camelCase entity paths above. UriMatcher compares path text exactly, so callers must
        // spell them the same way.
        matcher.addURI(authority, "tag_file_xrefs", TAG_FILE_XREFS);
        matcher.addURI(authority, "tag_file_xrefs/*", TAG_FILE_XREFS_ID);
        matcher.addURI(authority, "deliveryEvent_file_xrefs", DELIVERY_EVENT_FILE_XREFS);
        matcher.addURI(authority, "deliveryEvent_file_xrefs/*", DELIVERY_EVENT_FILE_XREFS_ID);
        matcher.addURI(authority, "track", TRACK);
        matcher.addURI(authority, "track/*", TRACK_ID);
        matcher.addURI(authority, "inventoryItem", INVENTORY_ITEM);
        matcher.addURI(authority, "inventoryItem/*", INVENTORY_ITEM_ID);
        // This path ends in a capital F, while every switch uses the table
        // join_inventoryItem_file. SQLite resolves table names without regard to case, so both
        // refer to one table. The URI sent by a caller must still use the capitalised path to
        // match.
        matcher.addURI(authority, "join_inventoryItem_File", JOIN_INVENTORY_ITEM_FILE);
        matcher.addURI(authority, "join_inventoryItem_File/*", JOIN_INVENTORY_ITEM_FILE_ID);
        matcher.addURI(authority, "inventoryTag", INVENTORY_TAG);
        matcher.addURI(authority, "inventoryTag/*", INVENTORY_TAG_ID);
        matcher.addURI(authority, "join_inventoryItem_inventoryTag", JOIN_INVENTORY_ITEM_INVENTORY_TAG);
        matcher.addURI(authority, "join_inventoryItem_inventoryTag/*", JOIN_INVENTORY_ITEM_INVENTORY_TAG_ID);
        matcher.addURI(authority, "inventoryItemType", INVENTORY_ITEM_TYPE);
        matcher.addURI(authority, "inventoryItemType/*", INVENTORY_ITEM_TYPE_ID);
        return matcher;
    }

    /**
     * Called once on the main thread when the provider is created, before any query or write
     * reaches it. The helper and listener are set up here rather than in a constructor because
     * getContext() has no value until the framework attaches the provider to its context.
     */
    @Override
    public boolean onCreate() {
        mDbHelper = IRDbHelper.getInstance(getContext());
        // A null handler delivers callbacks on the main thread. false means no callback fires at
        // registration, so the wipe only happens on a later change to the account list. Nothing in
        // this class removes the listener, so it stays registered for the life of the provider.
        AccountManager.get(getContext()).addOnAccountsUpdatedListener(this, null, false);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        // true reports a successful start to the framework. No failure path exists here, because
        // any exception from the calls above would propagate instead.
        return true;
    }

    /**
     * Returns a cursor over the matched table. The caller's projection, selection, selectionArgs
     * and sortOrder pass through unchanged, with no grouping or having clause. The switch has no
     * default branch, so an unmatched URI runs no case and the method returns null instead of
     * throwing, unlike getType, insert and update.
     */
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The database handle is not closed here, because the cursor returned below still reads
        // from it after this method returns.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor retCursor = null;
        int match = mUriMatcher.match(uri);
        // A new builder for each call, because setTables and appendWhere accumulate state that
        // must not carry over from one request to the next.
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        switch (match) {
            // Whole-table read. A null selection returns every row of address, and a null
            // sortOrder leaves the row order to SQLite.
            case ADDRESS:
                builder.setTables("address");
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // Single-row read. For .../address/42, parseId reads the last segment as 42 and
            // appendWhere records _id=42. The builder ANDs this with any caller selection such as
            // street=?, so a selection can only narrow the one row, never widen it. A last segment
            // that is not a number makes parseId throw NumberFormatException before the table is
            // touched.
            case ADDRESS_ID:
                int addressId = (int) ContentUris.parseId(uri);
                builder.setTables("address");
                builder.appendWhere("_id=" + addressId);
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case COMPANY:
                builder.setTables("company");
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case COMPANY_ID:
                int companyId = (int) ContentUris.parseId(uri);
                builder.setTables("company");
                builder.appendWhere("_id=" + companyId);
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CUSTOMISATION:
                builder.setTables("customisation");
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CUSTOMISATION_ID:
                int customisationId = (int) ContentUris.parseId(uri);
                builder.setTables("customisation");
                builder.appendWhere("_id=" + customisationId);
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case DELIVERY_EVENT:
                builder.setTables("deliveryEvent");
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case DELIVERY_EVENT_ID:
                int deliveryEventId = (int) ContentUris.parseId(uri);
                builder.setTables("deliveryEvent");
                builder.appendWhere("_id=" + deliveryEventId);
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case DELIVERY_TYPE:
                builder.setTables("deliveryType");
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case DELIVERY_TYPE_ID:
                int deliveryTypeId = (int) ContentUris.parseId(uri);
                builder.setTables("deliveryType");
                builder.appendWhere("_id=" + deliveryTypeId);
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case FILE:
                builder.setTables("file");
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case FILE_ID:
                int fileId = (int) ContentUris.parseId(uri);
                builder.setTables("file");
                builder.appendWhere("_id=" + fileId);
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case LOGGED_LOCATION:
                builder.setTables("loggedLocation");
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case LOGGED_LOCATION_ID:
                int loggedLocationId = (int) ContentUris.parseId(uri);
                builder.setTables("loggedLocation");
                builder.appendWhere("_id=" + loggedLocationId);
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case LOGGING_DEVICE:
                builder.setTables("loggingDevice");
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case LOGGING_DEVICE_ID:
                int loggingDeviceId = (int) ContentUris.parseId(uri);
                builder.setTables("loggingDevice");
                builder.appendWhere("_id=" + loggingDeviceId);
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case MESSAGE:
                builder.setTables("message");
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case MESSAGE_ID:
                int messageId = (int) ContentUris.parseId(uri);
                builder.setTables("message");
                builder.appendWhere("_id=" + messageId);
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case QR_CODE:
                builder.setTables("qrCode");
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case QR_CODE_ID:
                int qrCodeId = (int) ContentUris.parseId(uri);
                builder.setTables("qrCode");
                builder.appendWhere("_id=" + qrCodeId);
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case ROUTE:
                builder.setTables("route");
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case ROUTE_ID:
                int routeId = (int) ContentUris.parseId(uri);
                builder.setTables("route");
                builder.appendWhere("_id=" + routeId);
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case ROUTE_ADDRESS:
                builder.setTables("routeAddress");
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case ROUTE_ADDRESS_ID:
                int routeAddressId = (int) ContentUris.parseId(uri);
                builder.setTables("routeAddress");
                builder.appendWhere("_id=" + routeAddressId);
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case TAG:
                builder.setTables("tag");
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case TAG_ID:
                int tagId = (int) ContentUris.parseId(uri);
                builder.setTables("tag");
                builder.appendWhere("_id=" + tagId);
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case USER:
                builder.setTables("user");
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case USER_ID:
                int userId = (int) ContentUris.parseId(uri);
                builder.setTables("user");
                builder.appendWhere("_id=" + userId);
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case TAG_FILE_XREFS:
                builder.setTables("tag_file_xrefs");
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case TAG_FILE_XREFS_ID:
                int tfxId = (int) ContentUris.parseId(uri);
                builder.setTables("tag_file_xrefs");
                builder.appendWhere("_id=" + tfxId);
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case DELIVERY_EVENT_FILE_XREFS:
                builder.setTables("deliveryEvent_file_xrefs");
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case DELIVERY_EVENT_FILE_XREFS_ID:
                int defxId = (int) ContentUris.parseId(uri);
                builder.setTables("deliveryEvent_file_xrefs");
                builder.appendWhere("_id=" + defxId);
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case TRACK:
                builder.setTables("track");
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case TRACK_ID:
                int trackId = (int) ContentUris.parseId(uri);
                builder.setTables("track");
                builder.appendWhere("_id=" + trackId);
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case INVENTORY_ITEM:
                builder.setTables("inventoryItem");
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case INVENTORY_ITEM_ID:
                int inventoryItemId = (int) ContentUris.parseId(uri);
                builder.setTables("inventoryItem");
                builder.appendWhere("_id=" + inventoryItemId);
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // Reads the join table's own rows directly. setTables names one table and no SQL JOIN
            // is built, so the cursor holds the stored id pairs rather than item or file columns.
            case JOIN_INVENTORY_ITEM_FILE:
                builder.setTables("join_inventoryItem_file");
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case JOIN_INVENTORY_ITEM_FILE_ID:
                int inventoryItemFileId = (int) ContentUris.parseId(uri);
                builder.setTables("join_inventoryItem_file");
                builder.appendWhere("_id=" + inventoryItemFileId);
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case INVENTORY_TAG:
                builder.setTables("inventoryTag");
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case INVENTORY_TAG_ID:
                int inventoryTagId = (int) ContentUris.parseId(uri);
                builder.setTables("inventoryTag");
                builder.appendWhere("_id=" + inventoryTagId);
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // Like the item-file case above, this returns raw rows of the link table between
            // inventory items and inventory tags.
            case JOIN_INVENTORY_ITEM_INVENTORY_TAG:
                builder.setTables("join_inventoryItem_inventoryTag");
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case JOIN_INVENTORY_ITEM_INVENTORY_TAG_ID:
                int inventoryTagXrefId = (int) ContentUris.parseId(uri);
                builder.setTables("join_inventoryItem_inventoryTag");
                builder.appendWhere("_id=" + inventoryTagXrefId);
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case INVENTORY_ITEM_TYPE:
                builder.setTables("inventoryItemType");
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case INVENTORY_ITEM_TYPE_ID:
                int inventoryItemTypeId = (int) ContentUris.parseId(uri);
                builder.setTables("inventoryItemType");
                builder.appendWhere("_id=" + inventoryItemTypeId);
                retCursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
        }
        // null when no case matched. Otherwise it is an open cursor that the caller owns and must
        // close.
        return retCursor;
    }

    /**
     * Maps each match code to a MIME type. The whole-table code gets vnd.android.cursor.dir/<name>
     * and the single-row code gets vnd.android.cursor.item/<name>, which lets a resolver tell
     * lists from single rows without running a query. A URI with no case throws
     * UnsupportedOperationException.
     */
    @Override
    public String getType(@NonNull Uri uri) {
        String type;

        switch (mUriMatcher.match(uri)) {
            // For example, .../address gives vnd.android.cursor.dir/address and .../address/5
            // gives vnd.android.cursor.item/address.
            case ADDRESS:
                type = "vnd.android.cursor.dir/address";
                break;
            case ADDRESS_ID:
                type = "vnd.android.cursor.item/address";
                break;
            case COMPANY:
                type = "vnd.android.cursor.dir/company";
                break;
            case COMPANY_ID:
                type = "vnd.android.cursor.item/company";
                break;
            case CUSTOMISATION:
                type = "vnd.android.cursor.dir/customisation";
                break;
            case CUSTOMISATION_ID:
                type = "vnd.android.cursor.item/customisation";
                break;
            case DELIVERY_EVENT:
                type = "vnd.android.cursor.dir/deliveryEvent";
                break;
            case DELIVERY_EVENT_ID:
                type = "vnd.android.cursor.item/deliveryEvent";
                break;
            case DELIVERY_TYPE:
                type = "vnd.android.cursor.dir/deliveryType";
                break;
            case DELIVERY_TYPE_ID:
                type = "vnd.android.cursor.item/deliveryType";
                break;
            case FILE:
                type = "vnd.android.cursor.dir/file";
                break;
            case FILE_ID:
                type = "vnd.android.cursor.item/file";
                break;
            case LOGGED_LOCATION:
                type = "vnd.android.cursor.dir/loggedLocation";
                break;
            case LOGGED_LOCATION_ID:
                type = "vnd.android.cursor.item/loggedLocation";
                break;
            case LOGGING_DEVICE:
                type = "vnd.android.cursor.dir/loggingDevice";
                break;
            case LOGGING_DEVICE_ID:
                type = "vnd.android.cursor.item/loggingDevice";
                break;
            case MESSAGE:
                type = "vnd.android.cursor.dir/message";
                break;
            case MESSAGE_ID:
                type = "vnd.android.cursor.item/message";
                break;
            case QR_CODE:
                type = "vnd.android.cursor.dir/qrCode";
                break;
            case QR_CODE_ID:
                type = "vnd.android.cursor.item/qrCode";
                break;
            case ROUTE:
                type = "vnd.android.cursor.dir/route";
                break;
            case ROUTE_ID:
                type = "vnd.android.cursor.item/route";
                break;
            case ROUTE_ADDRESS:
                type = "vnd.android.cursor.dir/routeAddress";
                break;
            case ROUTE_ADDRESS_ID:
                type = "vnd.android.cursor.item/routeAddress";
                break;
            case TAG:
                type = "vnd.android.cursor.dir/tag";
                break;
            case TAG_ID:
                type = "vnd.android.cursor.item/tag";
                break;
            case USER:
                type = "vnd.android.cursor.dir/user";
                break;
            case USER_ID:
                type = "vnd.android.cursor.item/user";
                break;
            case TAG_FILE_XREFS:
                type = "vnd.android.cursor.dir/tag_file_xrefs";
                break;
            case TAG_FILE_XREFS_ID:
                type = "vnd.android.cursor.item/tag_file_xrefs";
                break;
            case DELIVERY_EVENT_FILE_XREFS:
                type = "vnd.android.cursor.dir/deliveryEvent_file_xrefs";
                break;
            case DELIVERY_EVENT_FILE_XREFS_ID:
                type = "vnd.android.cursor.item/deliveryEvent_file_xrefs";
                break;
            case TRACK:
                type = "vnd.android.cursor.dir/track";
                break;
            case TRACK_ID:
                type = "vnd.android.cursor.item/track";
                break;
            // The four inventory pairs use subtype names that differ from both their paths and
            // their table names: inventoryObject, joinInventoryObjectFile,
            // joinInventoryTagInventoryObject and inventoryType. Code that compares MIME types
            // must use these strings, not the table names.
            case INVENTORY_ITEM:
                type = "vnd.android.cursor.dir/inventoryObject";
                break;
            case INVENTORY_ITEM_ID:
                type = "vnd.android.cursor.item/inventoryObject";
                break;
            case JOIN_INVENTORY_ITEM_FILE:
                type = "vnd.android.cursor.dir/joinInventoryObjectFile";
                break;
            case JOIN_INVENTORY_ITEM_FILE_ID:
                type = "vnd.android.cursor.item/joinInventoryObjectFile";
                break;
            case INVENTORY_TAG:
                type = "vnd.android.cursor.dir/inventoryTag";
                break;
            case INVENTORY_TAG_ID:
                type = "vnd.android.cursor.item/inventoryTag";
                break;
            case JOIN_INVENTORY_ITEM_INVENTORY_TAG:
                type = "vnd.android.cursor.dir/joinInventoryTagInventoryObject";
                break;
            case JOIN_INVENTORY_ITEM_INVENTORY_TAG_ID:
                type = "vnd.android.cursor.item/joinInventoryTagInventoryObject";
                break;
            case INVENTORY_ITEM_TYPE:
                type = "vnd.android.cursor.dir/inventoryType";
                break;
            case INVENTORY_ITEM_TYPE_ID:
                type = "vnd.android.cursor.item/inventoryType";
                break;
            // Reached for NO_MATCH, so every pattern registered in buildUriMatcher has a type
            // here.
            default:
                throw new UnsupportedOperationException("URI " + uri + " is not supported.");
        }
        return type;
    }

    /**
     * Inserts values into the table for a whole-table URI. It returns that table's IRContract
     * content URI with the new row id appended, so inserting into .../route and receiving id 7
     * returns ROUTE_CONTENT_URI with /7 added. Only the 22 whole-table codes have cases. A
     * single-row URI such as route/7 falls to default and throws UnsupportedOperationException, as
     * does an unknown path.
     */
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        Uri output;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int match = mUriMatcher.match(uri);
        long id;

        switch (match) {
            case ADDRESS:
                // SQLiteDatabase.insert returns -1 on a constraint or other error instead of
                // throwing. Empty or null values combined with a null nullColumnHack also produce
                // -1, because SQLite cannot insert a row with no columns named.
                id = db.insert("address", null, values);
                if (id != -1) {
                    // Sent only when a row was added, and to the collection URI the caller passed
                    // in. The null observer argument means no registered observer is skipped.
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                // Built whether or not the insert succeeded. After a failure the URI ends in /-1,
                // and the caller can detect the failure only by reading that last segment. The
                // result has the shape path/<id>, so passing it back to query, update or delete
                // resolves to the single-row code.
                output = IRContract.ADDRESS_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                break;
            case COMPANY:
                id = db.insert("company", null, values);
                if (id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                output = IRContract.COMPANY_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                break;
            case CUSTOMISATION:
                id = db.insert("customisation", null, values);
                if (id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                output = IRContract.CUSTOMISATION_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                break;
            case DELIVERY_EVENT:
                id = db.insert("deliveryEvent", null, values);
                if (id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                output = IRContract.DELIVERY_EVENT_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                break;
            case DELIVERY_TYPE:
                id = db.insert("deliveryType", null, values);
                if (id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                output = IRContract.DELIVERY_TYPE_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                break;
            case FILE:
                id = db.insert("file", null, values);
                if (id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                output = IRContract.FILE_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                break;
            case LOGGED_LOCATION:
                id = db.insert("loggedLocation", null, values);
                if (id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                // The base URI comes from IRContract.LOGGED_LOCATIONS_CONTENT_URI while the table
                // is loggedLocation. The returned id is appended to whatever URI that constant
                // holds.
                output = IRContract.LOGGED_LOCATIONS_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                break;
            case LOGGING_DEVICE:
                id = db.insert("loggingDevice", null, values);
                if (id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                output = IRContract.LOGGING_DEVICE_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                break;
            case MESSAGE:
                id = db.insert("message", null, values);
                if (id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                output = IRContract.MESSAGE_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                break;
            case QR_CODE:
                id = db.insert("qrCode", null, values);
                if (id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                output = IRContract.QR_CODE_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                break;
            case ROUTE:
                id = db.insert("route", null, values);
                if (id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                output = IRContract.ROUTE_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                break;
            case ROUTE_ADDRESS:
                id = db.insert("routeAddress", null, values);
                if (id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                output = IRContract.ROUTE_ADDRESS_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                break;
            case TAG:
                id = db.insert("tag", null, values);
                if (id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                output = IRContract.TAG_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                break;
            case USER:
                id = db.insert("user", null, values);
                if (id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                output = IRContract.USER_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                break;
            case TAG_FILE_XREFS:
                id = db.insert("tag_file_xrefs", null, values);
                if (id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                output = IRContract.TAG_FILE_XREFS_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                break;
            case DELIVERY_EVENT_FILE_XREFS:
                id = db.insert("deliveryEvent_file_xrefs", null, values);
                if (id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                output = IRContract.DELIVERY_EVENT_FILE_XREFS_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                break;
            case TRACK:
                id = db.insert("track", null, values);
                if (id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                output = IRContract.TRACK_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                break;
            case INVENTORY_ITEM:
                id = db.insert("inventoryItem", null, values);
                if (id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                output = IRContract.INVENTORY_ITEM_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                break;
            case JOIN_INVENTORY_ITEM_FILE:
                id = db.insert("join_inventoryItem_file", null, values);
                if (id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                output = IRContract.JOIN_INVENTORY_ITEM_FILE_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                break;
            case INVENTORY_TAG:
                id = db.insert("inventoryTag", null, values);
                if (id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                output = IRContract.INVENTORY_TAG_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                break;
            case JOIN_INVENTORY_ITEM_INVENTORY_TAG:
                id = db.insert("join_inventoryItem_inventoryTag", null, values);
                if (id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                output = IRContract.JOIN_INVENTORY_ITEM_INVENTORY_TAG_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                break;
            case INVENTORY_ITEM_TYPE:
                id = db.insert("inventoryItemType", null, values);
                if (id != -1) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                output = IRContract.INVENTORY_ITEM_TYPE_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                break;
            default:
                // The message wording differs from those in getType and update, so callers
                // matching on exception text must allow for each form.
                throw new UnsupportedOperationException("URI: " + uri + " not supported.");

        }
        return output;
    }

    /**
     * Deletes rows from the matched table and returns the count from SQLiteDatabase.delete.
     * Whole-table codes pass selection straight through, so a null selection removes every row.
     * Single-row codes put _id=<id> in front of the selection. The switch has no default branch,
     * so an unknown URI leaves rowsDeleted at -1, skips the notification and returns -1 instead of
     * throwing.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int match = mUriMatcher.match(uri);
        // -1 is a sentinel meaning no case ran, because SQLiteDatabase.delete itself returns 0 or
        // more.
        int rowsDeleted = -1;
        String whereClause;

        switch (match) {
            case ADDRESS:
                rowsDeleted = db.delete("address", selection, selectionArgs);
                break;
            // For example, .../address/9 with selection city=? gives the clause _id=9 AND city=?.
            // The caller's text is joined without parentheses, so a selection a=1 OR b=2 becomes
            // _id=9 AND a=1 OR b=2, which SQLite groups as (_id=9 AND a=1) OR b=2.
            case ADDRESS_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                // isEmpty is true for both a null and a zero-length selection, and either leaves
                // the bare _id clause.
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsDeleted = db.delete("address", whereClause, selectionArgs);
                break;
            case COMPANY:
                rowsDeleted = db.delete("company", selection, selectionArgs);
                break;
            case COMPANY_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsDeleted = db.delete("company", whereClause, selectionArgs);
                break;
            case CUSTOMISATION:
                rowsDeleted = db.delete("customisation", selection, selectionArgs);
                break;
            case CUSTOMISATION_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsDeleted = db.delete("customisation", whereClause, selectionArgs);
                break;
            case DELIVERY_EVENT:
                rowsDeleted = db.delete("deliveryEvent", selection, selectionArgs);
                break;
            case DELIVERY_EVENT_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsDeleted = db.delete("deliveryEvent", whereClause, selectionArgs);
                break;
            case DELIVERY_TYPE:
                rowsDeleted = db.delete("deliveryType", selection, selectionArgs);
                break;
            case DELIVERY_TYPE_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsDeleted = db.delete("deliveryType", whereClause, selectionArgs);
                break;
            case FILE:
                rowsDeleted = db.delete("file", selection, selectionArgs);
                break;
            case FILE_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsDeleted = db.delete("file", whereClause, selectionArgs);
                break;
            case LOGGED_LOCATION:
                rowsDeleted = db.delete("loggedLocation", selection, selectionArgs);
                break;
            case LOGGED_LOCATION_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsDeleted = db.delete("loggedLocation", whereClause, selectionArgs);
                break;
            case LOGGING_DEVICE:
                rowsDeleted = db.delete("loggingDevice", selection, selectionArgs);
                break;
            case LOGGING_DEVICE_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsDeleted = db.delete("loggingDevice", whereClause, selectionArgs);
                break;
            case MESSAGE:
                rowsDeleted = db.delete("message", selection, selectionArgs);
                break;
            case MESSAGE_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsDeleted = db.delete("message", whereClause, selectionArgs);
                break;
            case QR_CODE:
                rowsDeleted = db.delete("qrCode", selection, selectionArgs);
                break;
            case QR_CODE_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsDeleted = db.delete("qrCode", whereClause, selectionArgs);
                break;
            case ROUTE:
                rowsDeleted = db.delete("route", selection, selectionArgs);
                break;
            case ROUTE_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsDeleted = db.delete("route", whereClause, selectionArgs);
                break;
            case ROUTE_ADDRESS:
                rowsDeleted = db.delete("routeAddress", selection, selectionArgs);
                break;
            case ROUTE_ADDRESS_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsDeleted = db.delete("routeAddress", whereClause, selectionArgs);
                break;
            case TAG:
                rowsDeleted = db.delete("tag", selection, selectionArgs);
                break;
            case TAG_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsDeleted = db.delete("tag", whereClause, selectionArgs);
                break;
            case USER:
                rowsDeleted = db.delete("user", selection, selectionArgs);
                break;
            case USER_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsDeleted = db.delete("user", whereClause, selectionArgs);
                break;
            // Only this one table is touched. Removing a tag or file row through its own code
            // leaves any rows here as they were, unless the database schema itself cascades the
            // delete.
            case TAG_FILE_XREFS:
                rowsDeleted = db.delete("tag_file_xrefs", selection, selectionArgs);
                break;
            case TAG_FILE_XREFS_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsDeleted = db.delete("tag_file_xrefs", whereClause, selectionArgs);
                break;
            case DELIVERY_EVENT_FILE_XREFS:
                rowsDeleted = db.delete("deliveryEvent_file_xrefs", selection, selectionArgs);
                break;
            case DELIVERY_EVENT_FILE_XREFS_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsDeleted = db.delete("deliveryEvent_file_xrefs", whereClause, selectionArgs);
                break;
            case TRACK:
                rowsDeleted = db.delete("track", selection, selectionArgs);
                break;
            case TRACK_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsDeleted = db.delete("track", whereClause, selectionArgs);
                break;
            case INVENTORY_ITEM:
                rowsDeleted = db.delete("inventoryItem", selection, selectionArgs);
                break;
            case INVENTORY_ITEM_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsDeleted = db.delete("inventoryItem", whereClause, selectionArgs);
                break;
            case JOIN_INVENTORY_ITEM_FILE:
                rowsDeleted = db.delete("join_inventoryItem_file", selection, selectionArgs);
                break;
            case JOIN_INVENTORY_ITEM_FILE_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsDeleted = db.delete("join_inventoryItem_file", whereClause, selectionArgs);
                break;
            case INVENTORY_TAG:
                rowsDeleted = db.delete("inventoryTag", selection, selectionArgs);
                break;
            case INVENTORY_TAG_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsDeleted = db.delete("inventoryTag", whereClause, selectionArgs);
                break;
            case JOIN_INVENTORY_ITEM_INVENTORY_TAG:
                rowsDeleted = db.delete("join_inventoryItem_inventoryTag", selection, selectionArgs);
                break;
            case JOIN_INVENTORY_ITEM_INVENTORY_TAG_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsDeleted = db.delete("join_inventoryItem_inventoryTag", whereClause, selectionArgs);
                break;
            case INVENTORY_ITEM_TYPE:
                rowsDeleted = db.delete("inventoryItemType", selection, selectionArgs);
                break;
            case INVENTORY_ITEM_TYPE_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsDeleted = db.delete("inventoryItemType", whereClause, selectionArgs);
                break;
        }

        // Fires for every matched URI, including a delete that removed 0 rows. It uses the URI as
        // given, so deleting through an item URI announces that item URI, not its collection.
        if (rowsDeleted != -1) {
            //noinspection ConstantConditions
            getContext().getContentResolver().notifyChange(uri, null);
        }
        // The number of rows removed for a matched URI, or -1 when nothing matched.
        return rowsDeleted;
    }

    /**
     * Writes values to rows of the matched table and returns the count of changed rows from
     * SQLiteDatabase.update. Whole-table codes use the caller's selection as is, so a null
     * selection updates every row. Single-row codes put _id=<id> in front of the selection, in the
     * same way and with the same unparenthesised joining as delete. Unlike delete, an unknown URI
     * throws IllegalArgumentException from the default branch.
     */
    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Assigned by every case. The default branch throws, so each path that reaches the check
        // below has a value.
        int rowsUpdated;
        int match = mUriMatcher.match(uri);
        String whereClause;

        switch (match) {
            case ADDRESS:
                rowsUpdated = db.update("address", values, selection, selectionArgs);
                break;
            // For example, .../address/3 with values {street} and a null selection changes only
            // row 3. It returns 1 if that row exists and 0 if it does not, and the notification is
            // sent either way.
            case ADDRESS_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsUpdated = db.update("address", values, whereClause, selectionArgs);
                break;
            case COMPANY:
                rowsUpdated = db.update("company", values, selection, selectionArgs);
                break;
            case COMPANY_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsUpdated = db.update("company", values, whereClause, selectionArgs);
                break;
            case CUSTOMISATION:
                rowsUpdated = db.update("customisation", values, selection, selectionArgs);
                break;
            case CUSTOMISATION_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsUpdated = db.update("customisation", values, whereClause, selectionArgs);
                break;
            case DELIVERY_EVENT:
                rowsUpdated = db.update("deliveryEvent", values, selection, selectionArgs);
                break;
            case DELIVERY_EVENT_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsUpdated = db.update("deliveryEvent", values, whereClause, selectionArgs);
                break;
            case DELIVERY_TYPE:
                rowsUpdated = db.update("deliveryType", values, selection, selectionArgs);
                break;
            case DELIVERY_TYPE_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsUpdated = db.update("deliveryType", values, whereClause, selectionArgs);
                break;
            case FILE:
                rowsUpdated = db.update("file", values, selection, selectionArgs);
                break;
            case FILE_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsUpdated = db.update("file", values, whereClause, selectionArgs);
                break;
            case LOGGED_LOCATION:
                rowsUpdated = db.update("loggedLocation", values, selection, selectionArgs);
                break;
            case LOGGED_LOCATION_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsUpdated = db.update("loggedLocation", values, whereClause, selectionArgs);
                break;
            case LOGGING_DEVICE:
                rowsUpdated = db.update("loggingDevice", values, selection, selectionArgs);
                break;
            case LOGGING_DEVICE_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsUpdated = db.update("loggingDevice", values, whereClause, selectionArgs);
                break;
            case MESSAGE:
                rowsUpdated = db.update("message", values, selection, selectionArgs);
                break;
            case MESSAGE_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsUpdated = db.update("message", values, whereClause, selectionArgs);
                break;
            case QR_CODE:
                rowsUpdated = db.update("qrCode", values, selection, selectionArgs);
                break;
            case QR_CODE_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsUpdated = db.update("qrCode", values, whereClause, selectionArgs);
                break;
            case ROUTE:
                rowsUpdated = db.update("route", values, selection, selectionArgs);
                break;
            case ROUTE_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsUpdated = db.update("route", values, whereClause, selectionArgs);
                break;
            case ROUTE_ADDRESS:
                rowsUpdated = db.update("routeAddress", values, selection, selectionArgs);
                break;
            case ROUTE_ADDRESS_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsUpdated = db.update("routeAddress", values, whereClause, selectionArgs);
                break;
            case TAG:
                rowsUpdated = db.update("tag", values, selection, selectionArgs);
                break;
            case TAG_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsUpdated = db.update("tag", values, whereClause, selectionArgs);
                break;
            case USER:
                rowsUpdated = db.update("user", values, selection, selectionArgs);
                break;
            case USER_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsUpdated = db.update("user", values, whereClause, selectionArgs);
                break;
            case TAG_FILE_XREFS:
                rowsUpdated = db.update("tag_file_xrefs", values, selection, selectionArgs);
                break;
            case TAG_FILE_XREFS_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsUpdated = db.update("tag_file_xrefs", values, whereClause, selectionArgs);
                break;
            case DELIVERY_EVENT_FILE_XREFS:
                rowsUpdated = db.update("deliveryEvent_file_xrefs", values, selection, selectionArgs);
                break;
            case DELIVERY_EVENT_FILE_XREFS_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsUpdated = db.update("deliveryEvent_file_xrefs", values, whereClause, selectionArgs);
                break;
            case TRACK:
                rowsUpdated = db.update("track", values, selection, selectionArgs);
                break;
            case TRACK_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsUpdated = db.update("track", values, whereClause, selectionArgs);
                break;
            case INVENTORY_ITEM:
                rowsUpdated = db.update("inventoryItem", values, selection, selectionArgs);
                break;
            case INVENTORY_ITEM_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsUpdated = db.update("inventoryItem", values, whereClause, selectionArgs);
                break;
            case JOIN_INVENTORY_ITEM_FILE:
                rowsUpdated = db.update("join_inventoryItem_file", values, selection, selectionArgs);
                break;
            case JOIN_INVENTORY_ITEM_FILE_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsUpdated = db.update("join_inventoryItem_file", values, whereClause, selectionArgs);
                break;
            case INVENTORY_TAG:
                rowsUpdated = db.update("inventoryTag", values, selection, selectionArgs);
                break;
            case INVENTORY_TAG_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsUpdated = db.update("inventoryTag", values, whereClause, selectionArgs);
                break;
            case JOIN_INVENTORY_ITEM_INVENTORY_TAG:
                rowsUpdated = db.update("join_inventoryItem_inventoryTag", values, selection, selectionArgs);
                break;
            case JOIN_INVENTORY_ITEM_INVENTORY_TAG_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsUpdated = db.update("join_inventoryItem_inventoryTag", values, whereClause, selectionArgs);
                break;
            case INVENTORY_ITEM_TYPE:
                rowsUpdated = db.update("inventoryItemType", values, selection, selectionArgs);
                break;
            case INVENTORY_ITEM_TYPE_ID:
                whereClause = "_id=" + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }
                rowsUpdated = db.update("inventoryItemType", values, whereClause, selectionArgs);
                break;
            // Unmatched URIs end here, including NO_MATCH from a wrong authority or an extra path
            // segment.
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Every case stores the count from SQLiteDatabase.update, which is 0 or more, so this
        // notification follows each completed update, including one that changed no rows. The URI
        // is announced exactly as received.
        if (rowsUpdated != -1) {
            //noinspection ConstantConditions
            getContext().getContentResolver().notifyChange(uri, null);
        }
        // Number of rows whose values were written, which may be 0.
        return rowsUpdated;
    }

    /**
     * Called by AccountManager on the main thread whenever the device's account list changes. The
     * accounts argument is not used; the method asks AccountManager again for accounts of type
     * io.vrp.intelligentrouting and acts only when none remain. Adding an account, or removing an
     * account of another type, does nothing.
     */
    @Override
    public void onAccountsUpdated(Account[] accounts) {
        AccountManager accountManager = AccountManager.get(getContext());
        Account[] myAccounts = accountManager.getAccountsByType("io.vrp.intelligentrouting");
        // For example, a device left with only accounts of other types gives length 0 and triggers
        // everything below. One remaining account of this type gives length 1, and the callback
        // returns with no effect.
        if (myAccounts.length == 0) {
            // Utils.stopLocationLogger runs before any table is emptied, so stopping the logger
            // comes ahead of clearing loggedLocation and track.
            Utils.stopLocationLogger(getContext());
            // These deletes call the database directly rather than this provider's delete(), so no
            // notifyChange is sent and open cursors or observers are not told that the tables were
            // emptied. They run one at a time with no transaction, so an exception partway through
            // leaves the later tables as they were.
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            // A null where clause removes every row. The 22 calls below cover the same 22 tables
            // that buildUriMatcher exposes, so a table added to the matcher must also be added
            // here or its rows survive sign-out.
            db.delete("address", null, null);
            db.delete("company", null, null);
            db.delete("customisation", null, null);
            db.delete("deliveryEvent", null, null);
            db.delete("deliveryType", null, null);
            db.delete("file", null, null);
            db.delete("loggedLocation", null, null);
            db.delete("loggingDevice", null, null);
            db.delete("message", null, null);
            db.delete("qrCode", null, null);
            db.delete("route", null, null);
            db.delete("routeAddress", null, null);
            db.delete("tag", null, null);
            db.delete("user", null, null);
            db.delete("deliveryEvent_file_xrefs", null, null);
            db.delete("tag_file_xrefs", null, null);
            db.delete("track", null, null);
            db.delete("inventoryItem", null, null);
            db.delete("join_inventoryItem_file", null, null);
            db.delete("inventoryTag", null, null);
            db.delete("join_inventoryItem_inventoryTag", null, null);
            db.delete("inventoryItemType", null, null);
            // RESET_SYNC is set in the default shared preferences. apply makes the new value
            // visible in memory at once and writes it to disk in the background. Nothing in this
            // class reads or clears the flag.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putBoolean("RESET_SYNC", true);
            editor.apply();
            // The remaining steps run on the main thread after the local data is gone.
            // invalidateAuthToken is given the account type and a null token, then the three
            // external services are signed out in turn.
            accountManager.invalidateAuthToken("io.vrp.intelligentrouting", null);
            // Log user out of Parse
            ParseUser.logOut();
            // Log user out of Firebase Analytics
            mFirebaseAnalytics.setUserId(null);
            // Log user out of Intercom
            Intercom.client().reset();
        }
    }
}
