package io.vrp.intelligentrouting;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.parse.ParseTestSupport;

import io.vrp.intelligentrouting.authentication.SignInActivity;
import io.vrp.intelligentrouting.common.MyVolleySingleton;
import io.vrp.intelligentrouting.db.IRDbHelper;
import io.vrp.intelligentrouting.intro.IntroActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** What the device does around the app in the job tests: start it, wait, answer its prompts. */
public final class Host {
    public static final String ACCOUNT_TYPE = "io.vrp.intelligentrouting";

    private Host() {
    }

    /** Process-wide singletons start afresh in each test, as in a new process. */
    public static void reset() {
        ReflectionHelpers.setStaticField(IRDbHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MyVolleySingleton.class, "mInstance", null);
    }

    public static void tearDown() {
        ParseTestSupport.reset();
    }

    public static void idleUntil(BooleanSupplier done, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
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
}
