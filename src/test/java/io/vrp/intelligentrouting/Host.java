package io.vrp.intelligentrouting;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.parse.ParseTestSupport;

import io.vrp.intelligentrouting.authentication.SignInActivity;
import io.vrp.intelligentrouting.common.MyVolleySingleton;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.IRDbHelper;
import io.vrp.intelligentrouting.db.models.Address;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.Route;
import io.vrp.intelligentrouting.db.models.RouteAddress;
import io.vrp.intelligentrouting.intro.IntroActivity;
import io.vrp.intelligentrouting.sync_adapter.SyncService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** What the device does around the app in the job tests: start it, wait, answer its prompts. */
public final class Host {
    public static final String ACCOUNT_TYPE = "io.vrp.intelligentrouting";
    public static final String AUTHORITY = "io.vrp.intelligentrouting.admin.provider";

    private Host() {
    }

    /** Process-wide singletons start afresh in each test, as in a new process. */
    public static void reset() {
        STARTED.clear();
        ReflectionHelpers.setStaticField(IRDbHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MyVolleySingleton.class, "mInstance", null);
        ReflectionHelpers.setStaticField(SyncService.class, "sSyncAdapter", null);
    }

    public static void tearDown() {
        awaitSyncs();
        ParseTestSupport.reset();
    }

    /** Waits until every sync the app requested has run. */
    public static void awaitSyncs() {
        idleUntil(() -> !HostContentResolver.isBusy(), 120000);
    }

    public static void idleUntil(BooleanSupplier done, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            destroyFinished();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        destroyFinished();
    }

    private static final List<ActivityController<? extends Activity>> STARTED = new ArrayList<>();

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        STARTED.add(controller);
        return controller.get();
    }

    /** Started, then recreated as Android recreates it when the screen turns. */
    public static <T extends Activity> T startRecreated(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        controller.recreate();
        STARTED.add(controller);
        return controller.get();
    }

    /** Android destroys an activity once it has finished. */
    private static void destroyFinished() {
        for (Iterator<ActivityController<? extends Activity>> it = STARTED.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                it.remove();
            }
        }
    }

    /** The next activity the app started of the given class, passing over others (such as the account prompt). */
    public static Intent nextStarted(Activity activity, Class<? extends Activity> cls) {
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (cls.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError("no " + cls.getSimpleName() + " started");
    }

    /** Starts the launcher activity as the device's launcher does. */
    public static MainActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(MainActivity.class, launch);
    }

    /** The sign-in screen the app reaches with no account: launcher, account prompt, intro, Done. */
    public static SignInActivity openSignIn(MainActivity main) {
        Intent introIntent = shadowOf(main).getNextStartedActivity();
        IntroActivity intro = start(IntroActivity.class, introIntent);
        intro.onDonePressed(null);
        return start(SignInActivity.class, shadowOf(intro).getNextStartedActivity());
    }

    /** The app started and signed in as the seeded driver, past the start-up gate and its first sync. */
    public static MainActivity signedIn() {
        return signedIn("driver", "driverpass");
    }

    /** The app started and signed in as the given team member, past the start-up gate and its first sync. */
    public static MainActivity signedIn(String user, String password) {
        MainActivity main = launch();
        signIn(openSignIn(main), user, password);
        awaitGate(main);
        return main;
    }

    /** Waits until the start-up gate is through (its last step makes the account syncable again) and its sync has run. */
    public static void awaitGate(Activity activity) {
        idleUntil(() -> android.preference.PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean("INITIAL_SYNC_LOGGING_DEVICE_ETC", false)
                && AccountManager.get(activity).getAccountsByType(ACCOUNT_TYPE).length > 0
                && ContentResolver.getIsSyncable(AccountManager.get(activity).getAccountsByType(ACCOUNT_TYPE)[0], AUTHORITY) > 0, 30000);
        awaitSyncs();
    }

    /** Types the credentials and presses sign in; waits for an account or an error. */
    public static void signIn(SignInActivity signIn, String user, String password) {
        ((EditText) signIn.findViewById(R.id.edit_text_user_name)).setText(user);
        ((EditText) signIn.findViewById(R.id.edit_text_password)).setText(password);
        signIn.findViewById(R.id.button_sign_in).performClick();
        idleUntil(() -> AccountManager.get(signIn).getAccountsByType(ACCOUNT_TYPE).length > 0
                || signIn.findViewById(R.id.error_text).getVisibility() == android.view.View.VISIBLE
                || ((EditText) signIn.findViewById(R.id.edit_text_password)).getError() != null
                || ((EditText) signIn.findViewById(R.id.edit_text_user_name)).getError() != null, 20000);
    }

    public static Uri insertAddress(ContentResolver resolver, String name) {
        Address a = new Address();
        a.setDisplayName(name);
        a.setLatitude(-25.7);
        a.setLongitude(28.2);
        // as the address screen saves it: pending upload
        a.setSyncState(Common.SyncState.localUpdated);
        a.setUpdatedAt(new Date());
        return resolver.insert(IRContract.ADDRESS_CONTENT_URI, a.getContentValues());
    }

    public static Uri insertRoute(ContentResolver resolver, String name, String... stops) {
        Route r = new Route();
        r.setRouteDate(new Date());
        r.setDisplayName(name);
        Uri uri = resolver.insert(IRContract.ROUTE_CONTENT_URI, r.getContentValues());
        for (int i = 0; i < stops.length; i++) {
            RouteAddress ra = new RouteAddress();
            ra.setRouteId(ContentUris.parseId(uri));
            ra.setSequence(i);
            ra.setDisplayName(stops[i]);
            resolver.insert(IRContract.ROUTE_ADDRESS_CONTENT_URI, ra.getContentValues());
        }
        return uri;
    }
}
