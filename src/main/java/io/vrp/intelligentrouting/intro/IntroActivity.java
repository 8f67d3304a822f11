/*
 * Shows the first-run introduction slides and then hands off to sign-in, carrying along any extras
 * this activity was launched with. onCreate drops a duplicate launcher start, keeps the incoming
 * extras and builds five slides. It also relabels the library's skip button as Help. Help opens
 * the Intercom messenger, and Done opens SignInActivity with the saved extras. Whatever
 * SignInActivity returns, onActivityResult then restarts the app from its launch activity.
 */
package io.vrp.intelligentrouting.intro;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Button;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.parse.ParseUser;

import io.intercom.android.sdk.Intercom;
import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.authentication.SignInActivity;
import io.vrp.intelligentrouting.common.IntercomHelper;

public class IntroActivity extends AppIntro {

    /**
     * Extras from the launching intent, kept so they can be forwarded to sign-in; stays null when
     * the intent carried none.
     */
    private Bundle signupBundle;

    final String LOG_TAG = this.getClass().getName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // If the app is already running and the launcher sends another MAIN/LAUNCHER intent, this
        // instance is not the task root. Finishing it returns the user to the existing task
        // instead of stacking a second intro on top.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                    intentAction != null &&
                    intentAction.equals(Intent.ACTION_MAIN)) {
                Log.w(LOG_TAG, "Main Activity is not the root.  Finishing Main Activity instead of launching.");
                finish();
                return;
            }
        }

        // N.B. accept any extras supplied to this activity and pass it along.
        if (getIntent().getExtras() != null) {
            signupBundle = getIntent().getExtras();
        }

        // Each slide takes, in order, a title, a description, an image, a background colour, a
        // title colour and a description colour.
        addSlide(AppIntroFragment.newInstance("", "Clever route planning and delivery management for your vehicle fleet", R.drawable.ic_intelligent_routing_logo, Color.WHITE, Color.DKGRAY, Color.DKGRAY));
        addSlide(AppIntroFragment.newInstance("Multi-vehicle and multi-day route planning", "Save up to 40% by optimally splitting jobs across your vehicles and service days.", R.drawable.intro_planning, Color.WHITE, Color.DKGRAY, Color.DKGRAY));
        addSlide(AppIntroFragment.newInstance("Assign route to driver", "Drivers see their trip sheets in the app and can record delivery data at each stop.", R.drawable.intro_assign_planned_route, Color.WHITE, Color.DKGRAY, Color.DKGRAY));
        addSlide(AppIntroFragment.newInstance("Built-in tracking", "Driver progress is continuously tracked, keeping office staff informed with real-time data from the field.", R.drawable.intro_tracking, Color.WHITE, Color.DKGRAY, Color.DKGRAY));
        addSlide(AppIntroFragment.newInstance("Plan on the web", "Currently, the best route planning experience is on the web at https://intelligentrouting.io using a desktop browser. (Only basic route planning is available in the app but we're working hard to make all planning options mobile friendly)", R.drawable.ic_intelligent_routing_logo, Color.WHITE, Color.DKGRAY, Color.DKGRAY));

        setBarColor(Color.parseColor("#f8a533"));
        setSeparatorColor(Color.parseColor("#a3a1a1"));

        ((Button)skipButton).setText("Help");
        // Keeps the button that now reads Help visible; its clicks go to onSkipPressed, which
        // opens support chat rather than skipping the slides.
        showSkipButton(true);
        setProgressButtonEnabled(true);

        setVibrate(false);
        setVibrateIntensity(30);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // A user is registered with Intercom before the messenger is shown. A logged-in Parse user
        // is registered with their identity through IntercomHelper; otherwise an anonymous
        // Intercom user is registered.
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            IntercomHelper.registerIdentifiedUser(currentUser);
        } else {
            Intercom.client().registerUnidentifiedUser();
        }
        Intercom.client().displayMessenger();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        // Opens the sign-in screen on Done click.
        Intent mainActivity = new Intent(getBaseContext(), SignInActivity.class);
        if (signupBundle != null) {
            mainActivity.putExtras(signupBundle);
        }

        // Request code 11 is never compared in onActivityResult, so any return from sign-in
        // triggers the restart there.
        startActivityForResult(mainActivity, 11);
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    /**
     * Handles every request code and result code, including a cancelled sign-in, by relaunching
     * the launch activity. Returning from sign-in therefore always starts the app over rather than
     * going back to the slides.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Restart the app from its launch activity
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
