package io.vrp.intelligentrouting;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.provider.Settings;

/**
 * The app under Robolectric, which loads it in place of IRApplication. The host grants what a
 * device grants at install (Robolectric grants no manifest permission), has an ANDROID_ID and
 * knows the app's authenticator.
 */
public class TestIRApplication extends IRApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // a new device in each test, so that the routes of one test's device stay out of another's
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(Double.doubleToLongBits(Math.random())));
        // the account type of the authenticator that the manifest declares
        shadowOf(AccountManager.get(this)).addAuthenticator(Host.ACCOUNT_TYPE);
        super.onCreate();
    }
}
