/*
 * Gathers static helpers used across the app. It requests and checks sync for the signed-in
 * account, keeps the last known location in the default shared preferences, and opens dialer and
 * map screens. It also looks up the current user, logging device and delivery types through the
 * content resolver, formats dates, builds export and image file paths under a Downloads folder,
 * and converts bitmaps to and from Base64. Sync requests and checks act only when getCurrentUser
 * finds a row. loadLocation reads the preference keys that saveLocation writes and falls back to
 * zero defaults before any save.
 */
package io.vrp.intelligentrouting.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Patterns;
import android.widget.Toast;

import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Address;
import io.vrp.intelligentrouting.db.models.Customisation;
import io.vrp.intelligentrouting.db.models.DeliveryType;
import io.vrp.intelligentrouting.db.models.LoggingDevice;
import io.vrp.intelligentrouting.db.models.RouteAddress;
import io.vrp.intelligentrouting.db.models.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Utils {
    /**
     * These names combine under the Downloads root into paths such as
     * IntelligentRouting/Export/ir_db_<stamp>.db and IntelligentRouting/Images/ir_img_<stamp>.jpg.
     */
    private static final String folderNameRoot = "IntelligentRouting";
    private static final String folderNameExport = "Export";
    private static final String folderNameFiles = "Images";
    private static final String baseFileNameExport = "ir_db";
    private static final String baseFileNameFile = "ir_img";

    //region Sync
    public static void requestSync(Context context) {
        // With no signed-in user there is no account to sync, so the request is silently skipped.
        User currentUser = getCurrentUser(context);
        if (currentUser != null) {
            Bundle settingsBundle = new Bundle();
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            // The manual flag makes the sync framework run the request even when automatic sync is
            // off, and the expedited flag places it ahead of queued syncs.
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            settingsBundle.putBoolean("KEY_IS_URGENT_SYNC", true);
            // The account is rebuilt from the user name and the app's account type, so it must
            // match the account that getCurrentUser found in the account manager.
            ContentResolver.requestSync(
                    new Account(
                            currentUser.getUserName(),
                            "io.vrp.intelligentrouting"
                    ),
                    "io.vrp.intelligentrouting.admin.provider",
                    settingsBundle
            );
        }
    }

    public static Boolean canRequestSync(Context context) {
        User currentUser = getCurrentUser(context);
        if (currentUser != null) {
            // Returns true only when a user exists and no sync is currently running for that
            // account and authority.
            return !ContentResolver.isSyncActive(
                    new Account(
                            currentUser.getUserName(),
                            "io.vrp.intelligentrouting"
                    ),
                    "io.vrp.intelligentrouting.admin.provider"
            );
        }
        return false;
    }
    //endregion

    //region Location
    public static void saveLocation(Context context, Location loc) {
        if (context != null && loc != null) {
            // Latitude and longitude are stored as strings, accuracy, speed and bearing as floats,
            // and altitude as raw long bits. loadLocation must read each key back with the same
            // type.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("PREFS_LOCATION_LAST_LATITUDE", String.valueOf(loc.getLatitude()));
            editor.putString("PREFS_LOCATION_LAST_LONGITUDE", String.valueOf(loc.getLongitude()));
            editor.putLong("PREFS_LOCATION_LAST_TIME", loc.getTime());
            editor.putFloat("PREFS_LOCATION_LAST_ACCURACY", loc.getAccuracy());
            editor.putString("PREFS_LOCATION_LAST_PROVIDER", loc.getProvider());
            putDouble(editor, "PREFS_LOCATION_LAST_ALTITUDE", loc.getAltitude());
            editor.putFloat("PREFS_LOCATION_LAST_SPEED", loc.getSpeed());
            editor.putFloat("PREFS_LOCATION_LAST_BEARING", loc.getBearing());
            editor.apply();
        }
    }

    public static Location loadLocation(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Before any saveLocation call, every field falls back to a default: provider "unknown",
        // coordinates 0,0, time 0 and zero accuracy, altitude, speed and bearing.
        Location loc = new Location(prefs.getString("PREFS_LOCATION_LAST_PROVIDER", "unknown"));
        loc.setLatitude((Double.valueOf(prefs.getString("PREFS_LOCATION_LAST_LATITUDE", "0"))));
        loc.setLongitude((Double.valueOf(prefs.getString("PREFS_LOCATION_LAST_LONGITUDE", "0"))));
        loc.setTime(prefs.getLong("PREFS_LOCATION_LAST_TIME", 0));
        loc.setAccuracy(prefs.getFloat("PREFS_LOCATION_LAST_ACCURACY", 0));
        loc.setAltitude(getDouble(prefs, "PREFS_LOCATION_LAST_ALTITUDE", 0));
        loc.setSpeed(prefs.getFloat("PREFS_LOCATION_LAST_SPEED", 0));
        loc.setBearing(prefs.getFloat("PREFS_LOCATION_LAST_BEARING", 0));
        return loc;
    }

    /**
     * Uses only the fix time, not the fix's own accuracy. Integer division drops partial seconds,
     * so a fix 5,999 ms old counts as 5 s and returns 80. A fix time in the future gives a
     * negative result.
     */
    public static float calculateDecayedAccuracy(Location loc) {
        Date now = new Date();
        long timeNow = now.getTime();
        long timeDiff = timeNow - loc.getTime();
        long secondsDiff = timeDiff / 1000;
        // Accuracy decays by 16 per second since the last fix
        return 16L * secondsDiff;
    }

    /**
     * Push a double to shared preferences
     * Android doesn't do double in preferences :-(
     *
     * @param edit Shared preferences editor
     * @param key  Determining the SharedPreferences object. Use this to retrieve values
     * @param value Double value to be saved
     * @return SharedPreferences editor
     */
    public static SharedPreferences.Editor putDouble(SharedPreferences.Editor edit, String key, double value) {
        // Stores the exact 64-bit pattern of the double, so getDouble restores the same value bit
        // for bit.
        return edit.putLong(key, Double.doubleToRawLongBits(value));
    }

    /**
     * Pull a double from shared preferences
     * Android doesn't do double in preferences :-(
     *
     * @param prefs        Shared preference
     * @param key          Determining the SharedPreferences object. Use this to retrieve values
     * @param defaultValue Default value for double
     * @return Double value if found or the default value to be saved
     */
    public static double getDouble(SharedPreferences prefs, String key, double defaultValue) {
        // The default is encoded the same way, so a missing key returns defaultValue unchanged.
        return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToLongBits(defaultValue)));
    }
    //endregion

    //region Intent
    public static void callPhone(Context context, String telephone) {
        // ACTION_DIAL only opens the dialer with the number filled in. The user still has to place
        // the call.
        String URI_TEL = "tel:" + telephone.trim();
        Intent call = new Intent(Intent.ACTION_DIAL);
        call.setData(Uri.parse(URI_TEL));
        context.startActivity(call);
    }

    public static void shareLocation(Context context, Address a) {
        shareLocation(context, a.getLatitude(), a.getLongitude());
    }

    public static void shareLocation(Context context, RouteAddress ra) {
        shareLocation(context, ra.getLatitude(), ra.getLongitude());
    }

    public static void shareLocation(Context context, Double latitude, Double longitude) {
        if (latitude == null || longitude == null) {
            return;
        }
        try {
            // The same coordinates go in both the geo path and the q= query, so map apps centre on
            // the point and drop a marker there.
            Intent mapCall = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + String.valueOf(latitude) + "," + String.valueOf(longitude) + "?q=" + String.valueOf(latitude) + "," + String.valueOf(longitude)));
            context.startActivity(mapCall);
        } catch (ActivityNotFoundException ex) {
            // if google maps is not found
            Toast.makeText(context, "Please install Google Maps", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null address is ignored here, and the coordinate overload below also returns early when
     * either coordinate is null.
     */
    public static void launchTurnByTurnNavigation(Context context, Address a) {
        if (a != null) {
            launchTurnByTurnNavigation(context, a.getLatitude(), a.getLongitude());
        }
    }

    public static void launchTurnByTurnNavigation(Context context, RouteAddress ra) {
        if (ra != null) {
            launchTurnByTurnNavigation(context, ra.getLatitude(), ra.getLongitude());
        }
    }

    public static void launchTurnByTurnNavigation(Context context, Double latitude, Double longitude) {
        if (latitude == null || longitude == null) {
            return;
        }
        try {
            // The google.navigation scheme starts turn-by-turn guidance to the point. When no app
            // handles it, the catch below shows a toast instead of crashing.
            Intent mapCall = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + String.valueOf(latitude) + "," + String.valueOf(longitude)));
            context.startActivity(mapCall);
        } catch (ActivityNotFoundException ex) {
            // if google maps is not found
            Toast.makeText(context, "Please install Google Maps", Toast.LENGTH_LONG).show();
        }
    }
    //endregion

    //region Data
    public static String sanitizeSearchFilter(String searchFilter) {
        String ret = null;
        // Null or empty input returns null, not an empty string.
        if (searchFilter != null && !searchFilter.equalsIgnoreCase("")) {
            ret = DatabaseUtils.sqlEscapeString(searchFilter);
            // sqlEscapeString wraps the text in single quotes and doubles any quote inside it, so
            // stripping the first and last characters keeps only the escaping. Example: O'Neil
            // becomes 'O''Neil', then O''Neil.
            ret = ret.substring(1, ret.length() - 1);
        }
        return ret;
    }
    //endregion

    //region Helpers
    public static User getCurrentUser(Context context) {
        // Only the first account of the app's type is used, even if several exist.
        Account[] myAccounts = AccountManager.get(context).getAccountsByType("io.vrp.intelligentrouting");
        if (myAccounts.length > 0) {
            Cursor c = null;
            try {
                String selection = "userName=?";
                String[] selectionArgs = {myAccounts[0].name};
                c = context.getContentResolver().query(
                        IRContract.USER_CONTENT_URI,  // The content URI of the users table
                        null,                         // All columns
                        selection,                    // Selection criteria
                        selectionArgs,                // Selection arguments
                        null                          // Use the default sort order
                );
                // The finally block closes the cursor even after this early return.
                if (c.moveToNext()) {
                    return new User(c);
                }
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        return null;
    }

    public static LoggingDevice getCurrentLoggingDevice(Context context) {
        // The device's ANDROID_ID is the key that selects its logging device row.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String selection = "deviceId=?";
        String[] selectionArgs = {deviceId};
        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    IRContract.LOGGING_DEVICE_CONTENT_URI,  // The content URI of the logging devices table
                    null,                         // All columns
                    selection,                    // Selection criteria
                    selectionArgs,                // Selection arguments
                    null                          // Use the default sort order
            );
            if (c != null && c.moveToNext()) {
                return new LoggingDevice(c);
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return null;
    }

    @NonNull
    public static List<DeliveryType> getCurrentDeliveryTypes(Context context){
        LoggingDevice ld = Utils.getCurrentLoggingDevice(context);
        List<DeliveryType> deliveryTypes;
        // With no logging device or no customisation, a new empty list is returned.
        if (ld == null) {
            deliveryTypes = new ArrayList<>();
        } else {
            Customisation customisation = ld.getCustomisation(context);
            if (customisation == null) {
                deliveryTypes = new ArrayList<>();
            } else {
                deliveryTypes = customisation.getDeliveryTypes(context);
            }
        }
        return deliveryTypes;
    }

    public static Boolean isEmailValid(String email) {
        // Matches the whole string against the platform email pattern.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The uri parameter is used as a package name. NameNotFoundException from the lookup means the
     * package is absent.
     */
    public static boolean isAppInstalledOnThisDevice(Context context, String uri) {
        PackageManager packageManager = context.getPackageManager();
        boolean app_installed;
        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
    //endregion

    //region Date/time
    public static Boolean isDateToday(Date date) {
        // Both dates are reduced to year, month and day in the default time zone, so any time on
        // the same calendar day matches.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String today = sdf.format(new Date());
        String theDate = sdf.format(date);
        return today.equals(theDate);
    }

    public static SimpleDateFormat getDateFormatForData() {
        // ISO 8601 in UTC, e.g. 2011-10-05T14:48:00.000Z
        SimpleDateFormat format = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss.SSS'Z'");
        // The Z in the pattern is a quoted literal, so the zone must be set to UTC for that suffix
        // to be true.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static DateFormat getDateFormatForDisplay() {
        return SimpleDateFormat.getDateInstance();
    }

    public static DateFormat getTimeFormatForDisplay() {
        return DateFormat.getTimeInstance(DateFormat.SHORT);
    }

    public static String getFormattedDate(Date date) {
        return getDateFormatForDisplay().format(date);
    }

    /**
     * The "Today at" form is used only when the date is today and ignoreToday is false. Pattern kk
     * counts hours 1 to 24, so 00:30 prints as 24:30.
     */
    public static String getFormattedDateAndTime(Date date, Boolean ignoreToday) {
        String ret;
        if (isDateToday(date) && !ignoreToday) {
            ret = "Today at " + new SimpleDateFormat("kk:mm").format(date);
        } else {
            ret = new SimpleDateFormat("EEE, dd MMM kk:mm, yyyy").format(date);
        }
        return ret;
    }

    /**
     * Behaves like the two-argument overload with ignoreToday set to false.
     */
    public static String getFormattedDateAndTime(Date date) {
        String ret;
        if (isDateToday(date)) {
            ret = "Today at " + new SimpleDateFormat("kk:mm").format(date);
        } else {
            ret = new SimpleDateFormat("EEE, dd MMM kk:mm, yyyy").format(date);
        }
        return ret;
    }

    public static String getFormattedTime(Date date) {
        return new SimpleDateFormat("kk:mm").format(date);
    }
    //endregion

    //region Aspect
    public static int getNavBarHeight(Context context) {
        Resources resources = context.getResources();
        // Reads the platform's own navigation_bar_height dimension. Returns 0 when that resource
        // is missing.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }
    //endregion

    //region Export Database
    private static File getRootPath() {
        // The public Downloads/IntelligentRouting folder is tried first. If it is not an existing
        // directory, the same path is rebuilt under external storage and created with all parents.
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + File.separator + folderNameRoot);
        if (!root.exists() || !root.isDirectory()) {
            root = new File(Environment.getExternalStorageDirectory() + File.separator + "Download" + File.separator + folderNameRoot);
            root.mkdirs();
        }
        return root;
    }

    private static File getExportPath() {
        File exportPath = new File(getRootPath() + File.separator + folderNameExport);
        if (!exportPath.exists() || !exportPath.isDirectory()) {
            // A single-level mkdir is enough because getRootPath has already tried to create the
            // root.
            exportPath.mkdir();
        }
        return exportPath;
    }

    private static File getFilePath() {
        File filePath = new File(getRootPath() + File.separator + folderNameFiles);
        if (!filePath.exists() || !filePath.isDirectory()) {
            filePath.mkdir();
        }
        return filePath;
    }

    private static String getShortName() {
        // Stamps have one-second resolution, so two files built in the same second get the same
        // name.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return formatter.format(new Date());
    }

    private static File getExportFile() {
        return new File(getExportPath() + File.separator + baseFileNameExport + "_" + getShortName() + ".db");
    }

    public static File getFileFile() {
        return new File(getFilePath() + File.separator + baseFileNameFile + "_" + getShortName() + ".jpg");
    }

    public static void exportDB(Context context) {
        File sd = Environment.getDataDirectory();
        // This is the app's private database file, made relative to the data directory.
        String currentDBPath = "/data/" + context.getApplicationInfo().packageName + "/databases/intelligentrouting.db";

        File currentDB = new File(sd, currentDBPath);
        File backupDB = getExportFile();

        try {
            FileChannel src = new FileInputStream(currentDB).getChannel();
            FileChannel dst = new FileOutputStream(backupDB).getChannel();
            // Copies the whole file through the channels in one transfer. The toast appears only
            // when the copy and both closes succeed.
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
            Toast.makeText(context, "Data exported", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region Encode/Decode
    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality) {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        // Quality only affects lossy formats. The encoded text uses DEFAULT Base64 flags, which
        // insert line breaks.
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }

    public static Bitmap decodeBase64toSample(String input) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode only fills in the image's width and height, without allocating pixels,
        // so that a sample size can be chosen.
        options.inJustDecodeBounds = true;

        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length, options);

        int scale = ImageUtils.calculateInSampleSize(options);
        BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
        // The second decode uses the chosen sample size to keep the bitmap smaller in memory.
        sampleOptions.inSampleSize = scale;
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length, sampleOptions);
    }
    //endregion
}
