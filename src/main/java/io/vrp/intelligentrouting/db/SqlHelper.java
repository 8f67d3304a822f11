/*
 * Holds one CREATE TABLE statement per table as a constant. Each is built by String.format, which
 * inserts a shared prefix of five columns into a per-table template. The constants are computed
 * once, when the class is initialised. They carry the same table and column lists that IRDbHelper
 * writes out inline, so a schema change has to be made in both places to keep the two the same.
 */
package io.vrp.intelligentrouting.db;

/**
 * The class is package-private, so even the constants marked public can only be reached from
 * within io.vrp.intelligentrouting.db.
 */
class SqlHelper {

    /**
     * Ends with a trailing comma so each template can place %s right before its own first column.
     * Example: CREATE_TAG becomes "CREATE TABLE tag (_id INTEGER PRIMARY KEY
     * AUTOINCREMENT,remoteId TEXT,syncState TEXT,updatedAt TEXT,toDelete INTEGER,displayName
     * TEXT);".
     */
    private static final String BASE_COLUMNS =
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "remoteId TEXT," +
                    "syncState TEXT," +
                    "updatedAt TEXT," +
                    "toDelete INTEGER,";
    /**
     * The templates contain no percent sign other than %s, so format only substitutes the prefix.
     * A literal % added to a column definition would be read as a format specifier and has to be
     * written as %%.
     */
    static final String CREATE_ADDRESS = String.format("CREATE TABLE address (%s" +
                    "displayName TEXT," +
                    "fullText TEXT," +
                    "itemCode TEXT," +
                    "contactName TEXT," +
                    "phone TEXT," +
                    "remarks TEXT," +
                    "latitude DOUBLE," +
                    "longitude DOUBLE," +
                    "building TEXT," +
                    "streetAddress TEXT," +
                    "suburb TEXT," +
                    "city TEXT," +
                    "province TEXT," +
                    "country TEXT," +
                    "createdBy TEXT," +
                    "postalCode TEXT);",
            BASE_COLUMNS);
    static final String CREATE_COMPANY = String.format("CREATE TABLE company (%s" +
                    "displayName TEXT," +
                    "apiName TEXT," +
                    "defaultCustomisationId INTEGER," +
                    "addressId INTEGER," +
                    "logo TEXT," + // Should be an integer if linking to a row in a file table?
                    "header TEXT," +
                    "footer TEXT);",
            BASE_COLUMNS);
    /**
     * Even a one-column table supplies its own closing parenthesis and semicolon, because the
     * prefix only opens the column list.
     */
    static final String CREATE_CUSTOMISATION = String.format("CREATE TABLE customisation (%s" +
            "remarks TEXT);", BASE_COLUMNS);
    static final String CREATE_DELIVERY_EVENT = String.format("CREATE TABLE deliveryEvent (%s" +
                    "customerCode DOUBLE," +
                    "deliveryTypeId INTEGER," +
                    "deliveryData TEXT," +
                    "addressId INTEGER," +
                    "hasFiles INTEGER," +
                    "signature TEXT," +
                    "accuracy DOUBLE," +
                    "deviceId TEXT," +
                    "createdById INTEGER," +
                    "latitude DOUBLE," +
                    "longitude DOUBLE," +
                    "logTime TEXT," +
                    "provider TEXT," +
                    "metaData TEXT," +
                    "replacesId INTEGER," + //can be null (if it is a new "version" of this item)
                    "routeAddressId INTEGER" +
                    "deliveryData TEXT);",
            BASE_COLUMNS);
    static final String CREATE_DELIVERY_TYPE = String.format("CREATE TABLE deliveryType (%s" +
                    "displayName TEXT," +
                    "sequence INTEGER," +
                    "config TEXT," +
                    "customisationId INTEGER);",
            BASE_COLUMNS);
    static final String CREATE_FILE = String.format("CREATE TABLE file (%s" +
                    "displayName TEXT," +
                    "createdById INTEGER," +
                    "localUri INTEGER," +
                    "remoteUri INTEGER);",
            BASE_COLUMNS);
    static final String CREATE_LOGGED_LOCATION = String.format("CREATE TABLE loggedLocation (%s" +
                    "accuracy DOUBLE," +
                    "deviceId TEXT," +
                    "createdById INTEGER," +
                    "latitude DOUBLE," +
                    "longitude DOUBLE," +
                    "logTime TEXT," +
                    "provider TEXT," +
                    "metaData TEXT);",
            BASE_COLUMNS);
    static final String CREATE_LOGGING_DEVICE = String.format("CREATE TABLE loggingDevice (%s" +
                    "abbreviation TEXT," +
                    "displayName TEXT," +
                    "deviceId TEXT," +
                    "sequence INTEGER," +
                    "customisationId INTEGER," +
                    "replacesId INTEGER," +
                    "remarks TEXT);",
            BASE_COLUMNS);
    static final String CREATE_MESSAGE = String.format("CREATE TABLE message (%s" +
                    "message TEXT," +
                    "tag TEXT," +
                    "logTime TEXT," +
                    "createdById INTEGER," +
                    "deviceId TEXT," +
                    "metaData TEXT);",
            BASE_COLUMNS);
    static final String CREATE_QRCode = String.format("CREATE TABLE qrCode (%s" +
                    "latitude DOUBLE," +
                    "longitude DOUBLE," +
                    "addressId INTEGER," +
                    "deliveryEventId INTEGER," +
                    "remarks TEXT," +
                    "traceCode TEXT);",
            BASE_COLUMNS);
    /**
     * Includes assignedUserId, the column IRDbHelper adds in its 13-to-14 step, so this statement
     * already describes the version-14 route table.
     */
    static final String CREATE_ROUTE = String.format("CREATE TABLE route (%s" +
                    "routeDate TEXT," +
                    "loggingDeviceId INTEGER," +
                    "assignedUserId INTEGER," +
                    "displayName TEXT," +
                    "remarks TEXT," +
                    "routeAddressesDownloaded INTEGER);",
            BASE_COLUMNS);
    static final String CREATE_ROUTE_ADDRESS = String.format("CREATE TABLE routeAddress (%s" +
                    "routeId INTEGER," +
                    "sequence INTEGER," +
                    "deliveryTypeId INTEGER," +
                    "remarks TEXT," +
                    "addressId INTEGER," +
                    "displayName TEXT," +
                    "fullText TEXT," +
                    "latitude DOUBLE," +
                    "longitude DOUBLE," +
                    "streetAddress TEXT," +
                    "suburb TEXT," +
                    "city TEXT," +
                    "province TEXT," +
                    "country TEXT," +
                    "postalCode TEXT);",
            BASE_COLUMNS);
    static final String CREATE_TAG = String.format("CREATE TABLE tag (%s" +
                    "displayName TEXT);",
            BASE_COLUMNS);
    static final String CREATE_USER = String.format("CREATE TABLE user (%s" +
                    "userName TEXT," +
                    "emailVerified INTEGER," + // can't use bools
                    "email TEXT," +
                    "companyId INTEGER);",
            BASE_COLUMNS);
    /**
     * Link tables store a pair of row ids, but they also take the shared prefix, so each link row
     * has its own _id and the same four extra columns as the other tables.
     */
    static final String CREATE_DELIVERY_EVENT_FILE_XREFS = String.format("CREATE TABLE deliveryEvent_file_xrefs (%s" +
                    "deliveryEventId INTEGER," +
                    "fileId INTEGER);",
            BASE_COLUMNS);
    static final String CREATE_TAG_FILE_XREFS = String.format("CREATE TABLE tag_file_xrefs (%s" +
                    "tagId INTEGER," +
                    "fileId INTEGER);",
            BASE_COLUMNS);
    /**
     * The constants from here on are declared public, unlike the earlier ones, but the
     * package-private class still limits them to this package.
     */
    public static final String CREATE_TRACK = String.format("CREATE TABLE track (%s" +
                    "deviceId TEXT," +// -- A uuid linking to a logging device to get a name etc
                    "noOfLoggedLocations INTEGER," +
                    "noOfDeliveryEvents INTEGER," +
                    "date TEXT);",
            BASE_COLUMNS);
    public static final String CREATE_INVENTORY_ITEM = String.format("CREATE TABLE inventoryItem (%s" +
                    "displayName TEXT," +
                    "inventoryItemTypeId INTEGER," +
                    "replacesId INTEGER," + //-- Can be null (if it is a new "version" of this item)
                    "data TEXT);",
            BASE_COLUMNS);

    public static final String CREATE_JOIN_INVENTORY_ITEM_FILE = String.format("CREATE TABLE join_inventoryItem_file (%s" +
                    "inventoryItemId INTEGER," +
                    "fileId INTEGER);",
            BASE_COLUMNS);
    public static final String CREATE_INVENTORY_TAG = String.format("CREATE TABLE inventoryTag (%s" +
                    "displayName TEXT);",
            BASE_COLUMNS);
    /**
     * inventoryTagId is declared TEXT here and in IRDbHelper, while inventoryItemId is INTEGER, so
     * values stored in it take TEXT affinity.
     */
    public static final String CREATE_JOIN_INVENTORY_ITEM_INVENTORY_TAG = String.format("CREATE TABLE join_inventoryItem_inventoryTag (%s" +
                    "inventoryItemId INTEGER," +
                    "inventoryTagId TEXT);",
            BASE_COLUMNS);
    /**
     * Last constant, in the same position as the last table that IRDbHelper creates and drops, so
     * the constants keep that order throughout.
     */
    static final String CREATE_INVENTORY_ITEM_TYPE = String.format("CREATE TABLE inventoryItemType (%s" +
                    "displayName TEXT," +
                    "sequence INTEGER," +
                    "config TEXT);",
            BASE_COLUMNS);
}
