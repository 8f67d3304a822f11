/*
 * Owns the app's single SQLite database file. It builds the full schema on first open and migrates
 * it when the stored version is older than DATABASE_VERSION. Callers share one instance from
 * getInstance, which also records the application context that the migration helpers later use for
 * preferences and accounts. onUpgrade picks a path by old version: in-place steps (missing tables
 * and added columns) followed by a request for a full resync, or startFromScratch, which drops and
 * recreates every table, clears the default shared preferences and removes the app's accounts. An
 * exception during a migration also falls back to startFromScratch.
 */
package io.vrp.intelligentrouting.db;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * SQLiteOpenHelper opens the file lazily, so onCreate or onUpgrade runs the first time a database
 * is requested through this helper, not when it is constructed.
 */
public class IRDbHelper extends SQLiteOpenHelper {

    /**
     * All tables live in this one file; changing the name would make SQLiteOpenHelper open a new
     * empty database under the new name and leave the old file unused.
     */
    public static final String DATABASE_NAME = "intelligentrouting.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade with
     * the stored value as oldVersion. Example: a file at 13 opened with 14 runs only
     * upgradeFromV13To14 and resetSync. Raising this number needs a matching branch in onUpgrade,
     * because any oldVersion not listed there goes to the else branch and rebuilds from scratch.
     */
    private static final int DATABASE_VERSION = 14;
    /**
     * Created by the first getInstance call and returned unchanged afterwards; the private
     * constructor makes this the only instance handed out.
     */
    private static IRDbHelper mInstance = null;
    /**
     * Used only by resetSync and startFromScratch to reach shared preferences and AccountManager.
     * Every getInstance call overwrites it with the caller's application context.
     */
    private static Context mContext;

    /**
     * Later calls do not recreate the helper; their context only replaces mContext, so the
     * database keeps the context it was built with.
     */
    public static IRDbHelper getInstance(Context ctx) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        mContext= ctx.getApplicationContext();
        if (mInstance == null) {
            mInstance = new IRDbHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * constructor should be private to prevent direct instantiation.
     * make call to static factory method "getInstance()" instead.
     */
    private IRDbHelper(Context context) {
        // A null CursorFactory gives SQLite's default cursors; nothing is opened here, only the
        // name and target version are recorded.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only for a database with no schema yet, so a fresh install gets the version-14
        // tables directly and never passes through onUpgrade.
        createAllDatabaseTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Shared by every existence check below so the finally block can close it. Each check
        // closes its cursor before the next query replaces the reference held here.
        Cursor c = null;

        try {
            // Version 11 is wiped and rebuilt rather than migrated, which is the same outcome as
            // an unlisted version.
            if (oldVersion == 11) {
                startFromScratch(db);
            } else if (oldVersion == 8 || oldVersion == 9 || oldVersion == 10 || oldVersion == 12) {
                // Check for each table that you created during this version's updates and don't assume that it always needs to be created.
                c = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master where tbl_name = \"track\"", null);
                // sqlite_master holds one row per schema object, so zero rows means the table is
                // absent and gets created; a table that already exists is left untouched, with its
                // rows.
                if (c == null || c.getCount() == 0) {
                    db.execSQL("CREATE TABLE track (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "remoteId TEXT," +
                            "syncState TEXT," +
                            "updatedAt TEXT," +
                            "toDelete INTEGER," +
                            "deviceId TEXT," +//-- A uuid linking to a logging device to get a name etc
                            "noOfLoggedLocations INTEGER," +
                            "noOfDeliveryEvents INTEGER," +
                            "date TEXT);");
                }
                // Each cursor is closed before c is reassigned, because the finally block can only
                // reach the cursor that c references last.
                c.close();
                c = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master where tbl_name = \"inventoryItem\"", null);
                if (c == null || c.getCount() == 0) {
                    db.execSQL("CREATE TABLE inventoryItem (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "remoteId TEXT," +
                            "syncState TEXT," +
                            "updatedAt TEXT," +
                            "toDelete INTEGER," +
                            "displayName TEXT," +
                            "inventoryItemTypeId INTEGER," +
                            "replacesId INTEGER," + //-- Can be null (if it is a new "version" of this item)
                            "data TEXT);");
                }
                c.close();
                c = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master where tbl_name = \"inventoryItemType\"", null);
                if (c == null || c.getCount() == 0) {
                    db.execSQL("CREATE TABLE inventoryItemType (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "remoteId TEXT," +
                            "syncState TEXT," +
                            "updatedAt TEXT," +
                            "toDelete INTEGER," +
                            "displayName TEXT," +
                            "sequence INTEGER," +
                            "config TEXT);");
                }
                c.close();
                c = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master where tbl_name = \"inventoryTag\"", null);
                if (c == null || c.getCount() == 0) {
                    db.execSQL("CREATE TABLE inventoryTag (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "remoteId TEXT," +
                            "syncState TEXT," +
                            "updatedAt TEXT," +
                            "toDelete INTEGER," +
                            "displayName TEXT);");
                }
                c.close();
                c = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master where tbl_name = \"join_inventoryItem_file\"", null);
                if (c == null || c.getCount() == 0) {
                    db.execSQL("CREATE TABLE join_inventoryItem_file (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "remoteId TEXT," +
                            "syncState TEXT," +
                            "updatedAt TEXT," +
                            "toDelete INTEGER," +
                            "inventoryItemId INTEGER," +
                            "fileId INTEGER);");
                }
                c.close();
                c = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master where tbl_name = \"join_inventoryItem_inventoryTag\"", null);
                if (c == null || c.getCount() == 0) {
                    db.execSQL("CREATE TABLE join_inventoryItem_inventoryTag (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "remoteId TEXT," +
                            "syncState TEXT," +
                            "updatedAt TEXT," +
                            "toDelete INTEGER," +
                            "inventoryItemId INTEGER," +
                            "inventoryTagId TEXT);");
                }

                // The cursor from the last table check is still open in c here and is closed by
                // the finally block. doesColumnExist guards each ALTER so a column that is already
                // present does not raise a duplicate-column error; ADD COLUMN fills existing rows
                // with NULL.
                if (!doesColumnExist(db, "address", "phone"))
                    db.execSQL("ALTER TABLE address ADD COLUMN phone TEXT");

                if (!doesColumnExist(db, "deliveryEvent", "signature"))
                    db.execSQL("ALTER TABLE deliveryEvent ADD COLUMN signature TEXT");

                // These older versions also need the 13-to-14 change. Example from 12: any missing
                // inventory or track tables are created, phone and signature are added if absent,
                // then route.assignedUserId is added.
                upgradeFromV13To14(db);

                // Reached only when every schema step above succeeded; if one throws, the catch
                // rebuilds instead, and that rebuild clears all preferences, so no flag survives.
                resetSync();
            } else if (oldVersion == 13) {
                upgradeFromV13To14(db);

                resetSync();
            } else {
                // Versions not listed, such as anything below 8, are not migrated: all tables are
                // dropped and recreated empty.
                startFromScratch(db);
            }
        } catch (Exception e) {
            // Any exception in a migration step ends here, including an ALTER on a table that does
            // not exist, so the outcome is a full rebuild that also clears preferences and removes
            // accounts.
            startFromScratch(db);
        } finally {
            // Covers both the last existence-check cursor and any cursor left open when an
            // exception cut the sequence short.
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * Uses the context saved by the most recent getInstance call. apply writes asynchronously, so
     * the flag may reach disk after onUpgrade has returned.
     */
    private void resetSync() {
        // make a request for a sync from the beginning
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        prefsEditor.putBoolean("RESET_SYNC", true);
        prefsEditor.apply();
    }

    /**
     * Adds the column only when absent, so it is harmless after the older-version steps and on a
     * route table that was already created with assignedUserId.
     */
    private void upgradeFromV13To14(SQLiteDatabase db) {
        if (!doesColumnExist(db, "route", "assignedUserId")) {
            db.execSQL("ALTER TABLE route ADD COLUMN assignedUserId INTEGER");
        }
    }

    private boolean doesColumnExist(SQLiteDatabase db, String tableName, String columnName) {
        // One row per table column, with the column's name in the "name" field
        Cursor res = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        try {
            // The index of the name field is looked up once, before the loop walks the rows.
            int nameIndex = res.getColumnIndex("name");
            while (res.moveToNext()) {
                if (columnName.equals(res.getString(nameIndex)))
                    return true;
            }
            return false;
        } finally {
            // Runs on both the early true return and the false path, so the cursor is always
            // closed.
            res.close();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private void startFromScratch(SQLiteDatabase db) {
        // Nuke everything and process normal onCreate steps
        deleteAllDatabaseTables(db);
        // CREATE TABLE here has no IF NOT EXISTS, so the drops must run first or any surviving
        // table would make creation throw.
        createAllDatabaseTables(db);
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        // clear removes every key in the default shared preferences, not only sync state, so a
        // RESET_SYNC flag set earlier is gone as well.
        ed.clear();
        ed.apply();

        AccountManager accountManager = AccountManager.get(mContext);
        // Every account of the app's type is removed; callback and handler are null, so removal is
        // started without waiting for or reporting a result.
        Account[] accounts = accountManager.getAccountsByType("io.vrp.intelligentrouting");
        for (Account account : accounts) {
            // The four-argument removeAccount (with an Activity) exists from API 22; older devices
            // fall back to the three-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                accountManager.removeAccount(account, null, null, null);
            else
                accountManager.removeAccount(account, null, null);
        }
    }

    /**
     * IF EXISTS lets this run on any partial schema. The list has to name every table that
     * createAllDatabaseTables creates, or a leftover table would make the following CREATE fail.
     */
    private static void deleteAllDatabaseTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS address");
        db.execSQL("DROP TABLE IF EXISTS company");
        db.execSQL("DROP TABLE IF EXISTS customisation");
        db.execSQL("DROP TABLE IF EXISTS deliveryEvent");
        db.execSQL("DROP TABLE IF EXISTS deliveryType");
        db.execSQL("DROP TABLE IF EXISTS file");
        db.execSQL("DROP TABLE IF EXISTS loggedLocation");
        db.execSQL("DROP TABLE IF EXISTS loggingDevice");
        db.execSQL("DROP TABLE IF EXISTS message");
        db.execSQL("DROP TABLE IF EXISTS qrCode");
        db.execSQL("DROP TABLE IF EXISTS route");
        db.execSQL("DROP TABLE IF EXISTS routeAddress");
        db.execSQL("DROP TABLE IF EXISTS tag");
        db.execSQL("DROP TABLE IF EXISTS user");
        db.execSQL("DROP TABLE IF EXISTS deliveryEvent_file_xrefs");
        db.execSQL("DROP TABLE IF EXISTS tag_file_xrefs");
        db.execSQL("DROP TABLE IF EXISTS track");
        db.execSQL("DROP TABLE IF EXISTS inventoryItem");
        db.execSQL("DROP TABLE IF EXISTS join_inventoryItem_file");
        db.execSQL("DROP TABLE IF EXISTS inventoryTag");
        db.execSQL("DROP TABLE IF EXISTS join_inventoryItem_inventoryTag");
        db.execSQL("DROP TABLE IF EXISTS inventoryItemType");
    }

    /**
     * Each table starts with the same five columns: an autoincrement _id plus remoteId, syncState,
     * updatedAt and toDelete. Callers must start from an empty schema, because every statement is
     * a plain CREATE TABLE.
     */
    private static void createAllDatabaseTables(SQLiteDatabase db) {
        // phone is part of the base definition here, matching the column that onUpgrade adds to
        // older address tables.
        db.execSQL("CREATE TABLE address (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "remoteId TEXT," +
                "syncState TEXT," +
                "updatedAt TEXT," +
                "toDelete INTEGER," +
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
                "postalCode TEXT);");
        db.execSQL("CREATE TABLE company (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "remoteId TEXT," +
                "syncState TEXT," +
                "updatedAt TEXT," +
                "toDelete INTEGER," +
                "displayName TEXT," +
                "apiName TEXT," +
                "defaultCustomisationId INTEGER," +
                "addressId INTEGER," +
                "logo TEXT," + // Should be an integer if linking to a row in a file table?
                "header TEXT," +
                "footer TEXT);");
        db.execSQL("CREATE TABLE customisation (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "remoteId TEXT," +
                "syncState TEXT," +
                "updatedAt TEXT," +
                "toDelete INTEGER," +
                "remarks TEXT);");
        db.execSQL("CREATE TABLE deliveryEvent (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "remoteId TEXT," +
                "syncState TEXT," +
                "updatedAt TEXT," +
                "toDelete INTEGER," +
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
                "deliveryData TEXT);");
        db.execSQL("CREATE TABLE deliveryType (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "remoteId TEXT," +
                "syncState TEXT," +
                "updatedAt TEXT," +
                "toDelete INTEGER," +
                "displayName TEXT," +
                "sequence INTEGER," +
                "config TEXT," +
                "customisationId INTEGER);");
        db.execSQL("CREATE TABLE file (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "remoteId TEXT," +
                "syncState TEXT," +
                "updatedAt TEXT," +
                "toDelete INTEGER," +
                "displayName TEXT," +
                "createdById INTEGER," +
                "localUri INTEGER," +
                "remoteUri INTEGER);");
        db.execSQL("CREATE TABLE loggedLocation (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "remoteId TEXT," +
                "syncState TEXT," +
                "updatedAt TEXT," +
                "toDelete INTEGER," +
                "accuracy DOUBLE," +
                "deviceId TEXT," +
                "createdById INTEGER," +
                "latitude DOUBLE," +
                "longitude DOUBLE," +
                "logTime TEXT," +
                "provider TEXT," +
                "metaData TEXT);");
        db.execSQL("CREATE TABLE loggingDevice (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "remoteId TEXT," +
                "syncState TEXT," +
                "updatedAt TEXT," +
                "toDelete INTEGER," +
                "abbreviation TEXT," +
                "displayName TEXT," +
                "deviceId TEXT," +
                "sequence INTEGER," +
                "customisationId INTEGER," +
                "replacesId INTEGER," +
                "remarks TEXT);");
        db.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "remoteId TEXT," +
                "syncState TEXT," +
                "updatedAt TEXT," +
                "toDelete INTEGER," +
                "message TEXT," +
                "tag TEXT," +
                "logTime TEXT," +
                "createdById INTEGER," +
                "deviceId TEXT," +
                "metaData TEXT);");
        db.execSQL("CREATE TABLE qrCode (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "remoteId TEXT," +
                "syncState TEXT," +
                "updatedAt TEXT," +
                "toDelete INTEGER," +
                "latitude DOUBLE," +
                "longitude DOUBLE," +
                "addressId INTEGER," +
                "deliveryEventId INTEGER," +
                "remarks TEXT," +
                "traceCode TEXT);");
        // assignedUserId is already included, so a fresh or rebuilt database needs no
        // upgradeFromV13To14 step.
        db.execSQL("CREATE TABLE route (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "remoteId TEXT," +
                "syncState TEXT," +
                "updatedAt TEXT," +
                "toDelete INTEGER," +
                "routeDate TEXT," +
                "loggingDeviceId INTEGER," +
                "assignedUserId INTEGER," +
                "displayName TEXT," +
                "remarks TEXT," +
                "routeAddressesDownloaded INTEGER);");
        db.execSQL("CREATE TABLE routeAddress (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "remoteId TEXT," +
                "syncState TEXT," +
                "updatedAt TEXT," +
                "toDelete INTEGER," +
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
                "postalCode TEXT);");
        db.execSQL("CREATE TABLE tag (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "remoteId TEXT," +
                "syncState TEXT," +
                "updatedAt TEXT," +
                "toDelete INTEGER," +
                "displayName TEXT);");
        db.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "remoteId TEXT," +
                "syncState TEXT," +
                "updatedAt TEXT," +
                "toDelete INTEGER," +
                "userName TEXT," +
                "emailVerified INTEGER," + // can't use bools
                "email TEXT," +
                "companyId INTEGER);");
        db.execSQL("CREATE TABLE deliveryEvent_file_xrefs (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "remoteId TEXT," +
                "syncState TEXT," +
                "updatedAt TEXT," +
                "toDelete INTEGER," +
                "deliveryEventId INTEGER," +
                "fileId INTEGER);");
        db.execSQL("CREATE TABLE tag_file_xrefs (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "remoteId TEXT," +
                "syncState TEXT," +
                "updatedAt TEXT," +
                "toDelete INTEGER," +
                "tagId INTEGER," +
                "fileId INTEGER);");
        db.execSQL("CREATE TABLE track (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "remoteId TEXT," +
                "syncState TEXT," +
                "updatedAt TEXT," +
                "toDelete INTEGER," +
                "deviceId TEXT," +//-- A uuid linking to a logging device to get a name etc
                "noOfLoggedLocations INTEGER," +
                "noOfDeliveryEvents INTEGER," +
                "date TEXT);");
        db.execSQL("CREATE TABLE inventoryItem (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "remoteId TEXT," +
                "syncState TEXT," +
                "updatedAt TEXT," +
                "toDelete INTEGER," +
                "displayName TEXT," +
                "inventoryItemTypeId INTEGER," +
                "replacesId INTEGER," + //-- Can be null (if it is a new "version" of this item)
                "data TEXT);");
        db.execSQL("CREATE TABLE join_inventoryItem_file (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "remoteId TEXT," +
                "syncState TEXT," +
                "updatedAt TEXT," +
                "toDelete INTEGER," +
                "inventoryItemId INTEGER," +
                "fileId INTEGER);");
        db.execSQL("CREATE TABLE inventoryTag (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "remoteId TEXT," +
                "syncState TEXT," +
                "updatedAt TEXT," +
                "toDelete INTEGER," +
                "displayName TEXT);");
        db.execSQL("CREATE TABLE join_inventoryItem_inventoryTag (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "remoteId TEXT," +
                "syncState TEXT," +
                "updatedAt TEXT," +
                "toDelete INTEGER," +
                "inventoryItemId INTEGER," +
                "inventoryTagId TEXT);");
        // Last table created, matching the last DROP in deleteAllDatabaseTables.
        db.execSQL("CREATE TABLE inventoryItemType (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "remoteId TEXT," +
                "syncState TEXT," +
                "updatedAt TEXT," +
                "toDelete INTEGER," +
                "displayName TEXT," +
                "sequence INTEGER," +
                "config TEXT);");
    }
}
