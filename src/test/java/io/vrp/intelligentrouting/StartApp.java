package io.vrp.intelligentrouting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import io.vrp.intelligentrouting.authentication.SignInActivity;
import io.vrp.intelligentrouting.intro.IntroActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start: Robolectric plays the device. It starts the launcher activity from its
 * launcher intent, answers the account prompt with the app's authenticator (the intro, then the
 * sign-in, where it signs in as the seeded driver), runs the sync adapter when the app asks for a
 * sync, and saves a PNG of each window shown under target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Before
    public void setUp() {
        Host.reset();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    private static void shot(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("saved " + Screenshots.screen(activity, name));
    }

    @Test
    public void start() throws Exception {
        MainActivity main = Host.launch();
        shot(main, "start-1-main");
        Intent introIntent = shadowOf(main).getNextStartedActivity();
        IntroActivity intro = Host.start(IntroActivity.class, introIntent);
        shot(intro, "start-2-intro");
        intro.onDonePressed(null);
        Intent signInIntent = shadowOf(intro).getNextStartedActivity();
        SignInActivity signIn = Host.start(SignInActivity.class, signInIntent);
        shot(signIn, "start-3-sign-in");
        Host.signIn(signIn, "driver", "driverpass");

        // The sign-in's result goes back to the intro, which starts the app again.
        shadowOf(intro).receiveResult(signInIntent, Activity.RESULT_OK, null);
        MainActivity restarted = Host.start(MainActivity.class, shadowOf(intro).getNextStartedActivity());
        Host.awaitGate(restarted);
        // The user answers Play services' "not supported" dialog with OK.
        ShadowDialog.getLatestDialog().dismiss();
        shot(restarted, "start-4-main-signed-in");
    }
}
