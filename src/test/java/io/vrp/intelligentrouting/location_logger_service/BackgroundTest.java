/*
 * Robolectric tests for work that runs without a screen: location fixes fed to
 * IntentServiceLocationChanged, the home-screen widget, the push-token refresh service and account
 * removal. Each test resets Host first and tears it down after, and signs in. It then drives a
 * service or widget through Robolectric controllers or shadows. Finally it checks the
 * ContentResolver tables and the rows Backend.find returns, after Host.awaitSyncs or polling.
 */
package io.vrp.intelligentrouting.location_logger_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.location.LocationResult;
import com.google.firebase.iid.FirebaseInstanceId;

import io.vrp.intelligentrouting.Backend;
import io.vrp.intelligentrouting.Host;
import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Track;
import io.vrp.intelligentrouting.firebase.MyFirebaseInstanceIDService;
import io.vrp.intelligentrouting.intent_services.IntentServiceLocationChanged;
import io.vrp.intelligentrouting.track.DeliveryEventActivity;
import io.vrp.intelligentrouting.widget.WidgetProvider;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The background parts: location log, widget, push token, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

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

    /** A fused location update, as Play services hands it to the app's service (one service, in turn). */
    private static void fix(ServiceController<IntentServiceLocationChanged> service, double lat, double lon, long time) {
        // Builds a fix with 5 m accuracy and wraps it in a LocationResult under the extra key Play
        // services uses, so the service reads it as a real update. Each fix is delivered with
        // start id 1.
        Location loc = new Location("fused");
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setTime(time);
        loc.setAccuracy(5);
        Intent update = new Intent(RuntimeEnvironment.getApplication(), IntentServiceLocationChanged.class)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(loc)));
        service.withIntent(update).startCommand(0, 1);
    }

    /**
     * Counts every row of the given table, with no selection.
     */
    private int count(Uri table) {
        try (Cursor c = resolver.query(table, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void fixesBecomeTheDaysLoggedLocationsAndReachTheServer() throws Exception {
        Host.signedIn();
        String deviceId = Utils.getCurrentLoggingDevice(context).getDeviceId();
        long now = System.currentTimeMillis();
        ServiceController<IntentServiceLocationChanged> service = Robolectric.buildService(IntentServiceLocationChanged.class).create();
        // a fix dated more than a day ahead is refused; the service handles its intents in turn
        fix(service, -25.73, 28.23, now + 2 * 24 * 3600 * 1000L);
        // Only the three fixes that are 3 s, 2 s and 1 s old are accepted. The first fix,
        // 172,800,000 ms (two days) ahead, is not, so exactly 3 rows are expected.
        fix(service, -25.70, 28.20, now - 3000);
        fix(service, -25.71, 28.21, now - 2000);
        fix(service, -25.72, 28.22, now - 1000);
        Host.idleUntil(() -> count(IRContract.LOGGED_LOCATIONS_CONTENT_URI) >= 3, 10000);
        assertEquals(3, count(IRContract.LOGGED_LOCATIONS_CONTENT_URI));
        // Today's Track row is looked up by the date formatted as yyyy-MM-dd in the default time
        // zone, and it counts the same three fixes.
        try (Cursor c = resolver.query(IRContract.TRACK_CONTENT_URI, null, "date=?", new String[]{new SimpleDateFormat("yyyy-MM-dd").format(new Date())}, null)) {
            c.moveToFirst();
            assertEquals(3, new Track(c).getNoOfLoggedLocations());
        }
        // The saved last location is the newest accepted fix at -25.72, not the refused -25.73.
        assertEquals(-25.72, Utils.loadLocation(context).getLatitude(), 1e-9);

        // A sync is requested explicitly; afterwards the server must hold the three fixes under
        // this device's id.
        Utils.requestSync(context);
        Host.awaitSyncs();
        assertEquals(3, Backend.find("LoggedLocation", new JSONObject().put("deviceId", deviceId)).length());
    }

    @Test
    public void widgetShowsTheDeviceAndItsButtonOpensANewDeliveryEvent() {
        Host.signedIn();
        // The shadow AppWidgetManager creates a WidgetProvider widget with the widget layout and
        // returns its inflated view for checks and clicks.
        int widget = shadowOf(AppWidgetManager.getInstance(context)).createWidget(WidgetProvider.class, R.layout.widget_layout);
        View view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widget);
        assertEquals(Utils.getCurrentLoggingDevice(context).getDisplayName(), ((TextView) view.findViewById(R.id.widget_name_text)).getText().toString());
        view.findViewById(R.id.fab_image_button).performClick();
        // The button click must start DeliveryEventActivity with the insert action.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DeliveryEventActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Intent.ACTION_INSERT, opened.getAction());
    }

    @Test
    public void refreshedPushTokenIsSavedOnTheInstallation() throws Exception {
        Host.signedIn();
        // Starts the service with the instance-id refresh action; it is expected to store the
        // current token on an installation row on the server.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        // Polls at most 100 times, idling and sleeping 100 ms on the test thread each round, until
        // an installation with the token appears. Exactly one such row is then required.
        for (int i = 0; i < 100 && Backend.find("_Installation", new JSONObject().put("fcmToken", token)).length() == 0; i++) {
            Host.idleUntil(() -> true, 100);
            Thread.sleep(100);
        }
        assertEquals(1, Backend.find("_Installation", new JSONObject().put("fcmToken", token)).length());
    }

    @Test
    public void removingTheAccountWipesTheDataAndStopsTheLogger() {
        Host.signedIn();
        ServiceController<LocationLoggerService> logger = Robolectric.buildService(LocationLoggerService.class).create().startCommand(0, 1);
        // the logger asks for a sync when it starts; the user signs out once it is done
        Host.awaitSyncs();
        // The user table must hold rows here, so the zero counts below show that removing the
        // account wiped it.
        assertTrue(count(IRContract.USER_CONTENT_URI) > 0);

        // Takes the first account of the app's type, added by signedIn, and removes it without a
        // confirmation prompt.
        Account account = AccountManager.get(context).getAccountsByType(Host.ACCOUNT_TYPE)[0];
        AccountManager.get(context).removeAccountExplicitly(account);
        // The logger must stop itself within 10 s. By then the user, logging-device and
        // delivery-type tables are empty.
        Host.idleUntil(() -> shadowOf(logger.get()).isStoppedBySelf(), 10000);
        assertEquals(0, count(IRContract.USER_CONTENT_URI));
        assertEquals(0, count(IRContract.LOGGING_DEVICE_CONTENT_URI));
        assertEquals(0, count(IRContract.DELIVERY_TYPE_CONTENT_URI));
    }
}
