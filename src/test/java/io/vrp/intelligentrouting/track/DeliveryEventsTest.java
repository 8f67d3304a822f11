/*
 * Drives the track screen and the delivery-event form the way a user would. A signed-in device
 * gets today's route with one stop, taps the stop on TrackActivity, fills the form, scans a parcel
 * code, takes a photo, signs and accepts. The test then checks the stored event and its files, the
 * day's track count, the map's markers and driven line, copying and editing with replacement, and
 * what the sync put on the server. The scanner and camera are provided by resolve infos registered
 * in the shadow package manager and a ContentProvider under MediaStore's authority; their results
 * are handed back with receiveResult. The second test checks the form shown without signing in: a
 * single Note field and no signature card.
 */
package io.vrp.intelligentrouting.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import io.vrp.intelligentrouting.Backend;
import io.vrp.intelligentrouting.Host;
import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.DeliveryEvent;
import io.vrp.intelligentrouting.db.models.Route;
import io.vrp.intelligentrouting.db.models.RouteAddress;
import io.vrp.intelligentrouting.db.models.Track;

import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The day's track and delivery events, with the scanner app and the camera as the host's part. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeliveryEventsTest {

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        Host.reset();
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    /** The device's media store: it answers a content URI for a file (scan_file), through which the camera writes. */
    public static class HostMediaStore extends android.content.ContentProvider {
        /**
         * Whatever the method name, call answers under EXTRA_STREAM a content URI on the media
         * authority that carries the given file path in its "path" query parameter.
         */
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file").buildUpon().appendQueryParameter("path", arg).build());
            return out;
        }

        /**
         * Opens the file named by that "path" parameter with the requested mode, so writes through
         * the content URI land in the real file; this is how the test's openOutputStream fills the
         * camera's photo.
         */
        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(new java.io.File(uri.getQueryParameter("path")), android.os.ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as created; the remaining operations return null
            // or 0.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The device has a scanner app, a camera app and a media store. */
    private void installScannerAndCamera() {
        // Building the provider under MediaStore.AUTHORITY sends media calls to HostMediaStore,
        // and the two resolve infos let the scan action and the image-capture action resolve to an
        // activity when the form starts them.
        org.robolectric.Robolectric.buildContentProvider(HostMediaStore.class).create(MediaStore.AUTHORITY);
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(scan, app("com.google.zxing.client.android", "CaptureActivity"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), app("com.android.camera", "Camera"));
    }

    /**
     * The activity name is the package plus "." plus the class, for example the camera's package
     * followed by ".Camera".
     */
    private static ResolveInfo app(String pkg, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + "." + name;
        return info;
    }

    /** Today's route for this device with one stop at a stored address; answers the stop. */
    private RouteAddress todaysStop() {
        // The address is stored first so the stop can point at its id; the stop's own id is set
        // from its insert so tests can compare it with a stored event's routeAddressId.
        Uri address = Host.insertAddress(resolver, "Shop");
        Route r = new Route();
        r.setRouteDate(new Date());
        r.setDisplayName("Today");
        r.setLoggingDeviceId(Utils.getCurrentLoggingDevice(context).getId());
        long routeId = ContentUris.parseId(resolver.insert(IRContract.ROUTE_CONTENT_URI, r.getContentValues()));
        RouteAddress ra = new RouteAddress();
        ra.setRouteId(routeId);
        ra.setSequence(0);
        ra.setAddressId(ContentUris.parseId(address));
        ra.setDisplayName("Shop stop");
        ra.setLatitude(-25.7);
        ra.setLongitude(28.2);
        ra.setId(ContentUris.parseId(resolver.insert(IRContract.ROUTE_ADDRESS_CONTENT_URI, ra.getContentValues())));
        return ra;
    }

    private static void menu(Activity a, int id) {
        // Selects the item from the toolbar's own menu, as a tap would, then idles the main looper
        // so the work the item posts runs before the caller continues.
        a.onOptionsItemSelected(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map's line of the day's driven track, once it is on the map. */
    private Polyline trackLine(Activity a) {
        // The track line is told apart from other polylines by its colour, map_track_line; null
        // means it has not been added yet, so callers poll with idleUntil.
        for (Overlay o : ((MapView) a.findViewById(R.id.map)).getOverlays()) {
            if (o instanceof Polyline && ((Polyline) o).getColor() == context.getResources().getColor(R.color.map_track_line)) {
                return (Polyline) o;
            }
        }
        return null;
    }

    private static View field(Activity a, int row, int column) {
        // Indexes the form table by row and column; in the first test row 0, column 1 is the
        // receivedBy input, row 1 holds the parcel field and its scan button, and row 2, column 1
        // is the condition.
        return ((TableRow) ((TableLayout) a.findViewById(R.id.table_layout_custom)).getChildAt(row)).getChildAt(column);
    }

    /**
     * Down, move and up events at t, t+10 and t+20 draw a stroke from (10,10) to (80,60) on the
     * pad's first child, so the signature is not blank when it is sent.
     */
    private static void sign(SignatureActivity signature, String signer) {
        View pad = ((android.view.ViewGroup) signature.findViewById(R.id.signature_pad)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 80, 60, 0));
        ((EditText) signature.findViewById(R.id.edit_text_signed_by)).setText(signer);
        signature.findViewById(R.id.button_send).performClick();
    }

    @Test
    public void recordAnEventAtAStopThenEditCopyAndSyncIt() throws Exception {
        Host.signedIn();
        installScannerAndCamera();
        RouteAddress stop = todaysStop();

        // the day's track lists the stop; tapping it opens a new event for that stop
        TrackActivity track = Host.start(TrackActivity.class, new Intent(context, TrackActivity.class));
        RecyclerView items = track.findViewById(R.id.recycler_view);
        // Waits up to 10 s for the list's single stop row, then up to 5 s for the track line,
        // before the row is read and tapped.
        Host.idleUntil(() -> items.getChildCount() == 1, 10000);
        // nothing logged yet, the driven line is on the map for the fixes to come
        Host.idleUntil(() -> trackLine(track) != null, 5000);
        assertEquals("Shop", ((TextView) items.getChildAt(0).findViewById(R.id.text_view_display_name)).getText().toString());
        items.getChildAt(0).findViewById(R.id.layout_main).performClick();
        Intent forStop = Host.nextStarted(track, DeliveryEventActivity.class);

        DeliveryEventActivity event = Host.start(DeliveryEventActivity.class, forStop);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        ((EditText) field(event, 0, 1)).setText("Mr Smith");
        ((EditText) field(event, 2, 1)).setText("Good");

        // The second click, on the row's third column, starts the scan action; receiveResult then
        // returns "PARCEL-42", which must be stored as the parcel value.
        field(event, 1, 1).performClick();
        field(event, 1, 2).performClick();
        Intent scan = shadowOf(event).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(event).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PARCEL-42").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));

        // The image button starts a capture with an EXTRA_OUTPUT URI; the test writes a 640x480
        // JPEG through it and returns RESULT_OK with no data, after which the gallery must hold
        // one image.
        event.findViewById(R.id.image_button).performClick();
        Intent camera = shadowOf(event).getNextStartedActivity();
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream os = resolver.openOutputStream(photo)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        shadowOf(event).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(1, ((android.view.ViewGroup) event.findViewById(R.id.imageGallery)).getChildCount());

        ((CheckBox) ((TableRow) ((TableLayout) event.findViewById(R.id.tableLayoutFilePicker)).getChildAt(0)).getChildAt(0)).setChecked(true);

        event.findViewById(R.id.card_signature).performClick();
        // The signature screen's result code and intent are passed back to the form by hand with
        // receiveResult, so the form shows the signer's name.
        Intent signIntent = Host.nextStarted(event, SignatureActivity.class);
        SignatureActivity signature = Host.start(SignatureActivity.class, signIntent);
        sign(signature, "Mr Smith");
        shadowOf(event).receiveResult(signIntent, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
        assertTrue(((TextView) event.findViewById(R.id.text_view_signature_signed_by)).getText().toString().contains("Mr Smith"));

        // Accepting stores the event and returns its URI as the result data. Along with the photo
        // and the ticked file row, the event must hold two files, and its signature must decode as
        // a base64 image.
        menu(event, R.id.action_accept);
        Uri uri = shadowOf(event).getResultIntent().getData();
        DeliveryEvent stored = DeliveryEvent.getDeliveryEvent(context, uri);
        JSONObject data = stored.getDeliveryData();
        assertEquals("Mr Smith", data.getString("receivedBy"));
        assertEquals("PARCEL-42", data.getString("parcel"));
        assertEquals("Good", data.getString("condition"));
        assertEquals(stop.getId(), stored.getRouteAddressId());
        assertEquals("Mr Smith", stored.getSignature().getString("signedBy"));
        assertTrue(Utils.decodeBase64toSample(stored.getSignature().getString("signature")) != null);
        assertEquals(2, stored.getFiles(context).size());
        // The day's Track row is read only after outstanding syncs finish, the point at which it
        // must count this one event.
        Host.awaitSyncs();
        try (Cursor c = resolver.query(IRContract.TRACK_CONTENT_URI, null, "date=?", new String[]{new java.text.SimpleDateFormat("yyyy-MM-dd").format(new Date())}, null)) {
            c.moveToFirst();
            assertEquals(1, new Track(c).getNoOfDeliveryEvents());
        }

        // the track now shows the event under its stop, and a marker on the map; the logger's fixes
        // of the day make the driven line
        io.vrp.intelligentrouting.db.models.LoggedLocation logged = new io.vrp.intelligentrouting.db.models.LoggedLocation();
        logged.setLogTime(new Date());
        logged.setLatitude(-25.70);
        logged.setLongitude(28.20);
        logged.setDeviceId(Utils.getCurrentLoggingDevice(context).getDeviceId());
        resolver.insert(IRContract.LOGGED_LOCATIONS_CONTENT_URI, logged.getContentValues());
        // recreated (say, the screen turns), the track screen still updates the map it shows
        TrackActivity again = Host.startRecreated(TrackActivity.class, new Intent(context, TrackActivity.class));
        RecyclerView rows = again.findViewById(R.id.recycler_view);
        // Waits for the single stop row to show its one event underneath; markers then counts
        // Marker overlays, of which there must be at least one.
        Host.idleUntil(() -> rows.getChildCount() == 1
                && ((android.view.ViewGroup) rows.getChildAt(0).findViewById(R.id.layout_delivery_events)).getChildCount() == 1, 10000);
        int markers = 0;
        for (Overlay o : ((MapView) again.findViewById(R.id.map)).getOverlays()) {
            markers += o instanceof Marker ? 1 : 0;
        }
        assertTrue(markers >= 1);
        // a live fix extends the driven track's line
        Host.idleUntil(() -> true, 100);
        Polyline trackLine = trackLine(again);
        // Feeding a live fix to onLocationChanged must add exactly one point to the same Polyline,
        // synchronously, with no looper idle in between.
        int before = trackLine.getPoints().size();
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(-25.71);
        fix.setLongitude(28.21);
        again.onLocationChanged(fix);
        assertEquals(before + 1, trackLine.getPoints().size());

        // copy hands on a clone; the open event keeps its identity, so accepting it replaces it,
        // with its files once, even when the screen was recreated (say, turned) on the way
        DeliveryEventActivity view = Host.startRecreated(DeliveryEventActivity.class,
                new Intent(context, DeliveryEventActivity.class).setAction(Intent.ACTION_VIEW).setData(uri));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        // The copy action passes a serialized clone with no id and no signature; the edit button
        // asks for confirmation, and the positive button is pressed before the condition is
        // changed.
        menu(view, R.id.action_copy);
        DeliveryEvent copy = (DeliveryEvent) Host.nextStarted(view, DeliveryEventActivity.class).getSerializableExtra("deliveryEvent");
        assertNull(copy.getId());
        assertNull(copy.getSignature());
        view.findViewById(R.id.fab_edit).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) field(view, 2, 1)).setText("Damaged");
        // Accepting the edited event stores a new row whose replacesId is the original's id, marks
        // the original toDelete, and carries the same two files over, not duplicated.
        menu(view, R.id.action_accept);
        Uri replacement = shadowOf(view).getResultIntent().getData();
        assertEquals(Long.valueOf(ContentUris.parseId(uri)), DeliveryEvent.getDeliveryEvent(context, replacement).getReplacesId());
        assertTrue(DeliveryEvent.getDeliveryEvent(context, uri).getToDelete());
        assertEquals(2, DeliveryEvent.getDeliveryEvent(context, replacement).getFiles(context).size());

        // After syncing, the server row for the replacement must show the new condition and
        // exactly two files in its relation.
        Host.awaitSyncs();
        String remote = DeliveryEvent.getDeliveryEvent(context, replacement).getRemoteId();
        JSONObject onServer = Backend.find("DeliveryEvent", new JSONObject().put("objectId", remote)).getJSONObject(0);
        assertEquals("Damaged", onServer.getJSONObject("deliveryData").getString("condition"));
        assertEquals(2, Backend.find("File", new JSONObject().put("$relatedTo", new JSONObject()
                .put("object", Backend.pointer("DeliveryEvent", remote)).put("key", "files"))).length());
    }

    @Test
    public void aDeviceWithoutDeliveryTypesGetsASingleNoteField() {
        // Opened with ACTION_INSERT and no signed-in user, the form must be a single row labelled
        // "Note" with the signature card hidden.
        DeliveryEventActivity event = Host.start(DeliveryEventActivity.class,
                new Intent(context, DeliveryEventActivity.class).setAction(Intent.ACTION_INSERT));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        TableLayout form = event.findViewById(R.id.table_layout_custom);
        assertEquals(1, form.getChildCount());
        assertEquals("Note", ((TextView) field(event, 0, 0)).getText().toString());
        assertFalse(event.findViewById(R.id.card_signature).getVisibility() == View.VISIBLE);
    }
}
