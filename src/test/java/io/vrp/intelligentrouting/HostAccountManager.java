/*
 * Robolectric shadow of AccountManager that changes two behaviours. Account-change listeners are
 * wrapped so that each notification is posted to a handler rather than delivered inside the call
 * that changed the accounts, and the posted map remembers each wrapper so that removal can
 * unregister it. getAuthTokenByFeatures defers to getAuthToken when an account of the type exists.
 * Otherwise it resolves the app's authenticator service, builds and binds it through Robolectric,
 * asks it to add an account, and starts the intent it answers from the given activity. On that
 * path it returns null and never calls the callback.
 */
package io.vrp.intelligentrouting;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's account manager: Robolectric's, plus getAuthTokenByFeatures as Android runs it.
 * With no account of the type, it binds the app's authenticator service, asks it to add an
 * account and starts the intent it answers from the calling activity.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    /**
     * Maps each listener the app registered to the wrapper handed to Robolectric; without it,
     * removal would pass the original listener, which Robolectric never saw.
     */
    private final Map<OnAccountsUpdateListener, OnAccountsUpdateListener> posted = new HashMap<>();

    /** Android tells the listeners of account changes through their handler, never in the caller's call. */
    @Implementation
    protected void addOnAccountsUpdatedListener(final OnAccountsUpdateListener listener, Handler handler, boolean updateImmediately) {
        // With no handler given, notifications go to the main looper, so a test sees them only
        // after idling that looper.
        final Handler to = handler != null ? handler : new Handler(Looper.getMainLooper());
        OnAccountsUpdateListener wrapper = accounts -> to.post(() -> listener.onAccountsUpdated(accounts));
        posted.put(listener, wrapper);
        super.addOnAccountsUpdatedListener(wrapper, handler, updateImmediately);
    }

    @Implementation
    protected void removeOnAccountsUpdatedListener(OnAccountsUpdateListener listener) {
        OnAccountsUpdateListener wrapper = posted.remove(listener);
        // A listener that was never added through this method is passed on unchanged.
        super.removeOnAccountsUpdatedListener(wrapper != null ? wrapper : listener);
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType, String[] features,
                                                                  final Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions,
                                                                  AccountManagerCallback<Bundle> callback, Handler handler) {
        Account[] accounts = getAccountsByType(accountType);
        if (accounts.length > 0) {
            // When several accounts of the type exist, the first one returned is used.
            return getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
        }
        Application app = RuntimeEnvironment.getApplication();
        // The authenticator intent is restricted to the app's own package, so only the app's
        // authenticator can resolve.
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(bind, 0);
        if (info == null) {
            // With no authenticator service declared, the caller gets a null future.
            return null;
        }
        try {
            // The permission is granted before the service is built, so any check for it inside
            // the authenticator sees it held.
            shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
            IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                    Robolectric.buildService(cls, bind).create().get().onBind(bind));
            // CALLER_LOCK keeps this call from running while a sync has switched Robolectric's
            // single calling uid to the system uid.
            synchronized (HostContentResolver.CALLER_LOCK) {
                addAccount(authenticator, activity, accountType, authTokenType, features, addAccountOptions);
            }
        } catch (Exception e) {
            // Reflection and binder failures are rethrown unchecked, which fails the running test.
            throw new RuntimeException(e);
        }
        return null;
    }

    private static void addAccount(IAccountAuthenticator authenticator, final Activity activity, String accountType,
                                   String authTokenType, String[] features, Bundle addAccountOptions) throws Exception {
        // A null options bundle is replaced by an empty one before being passed to the
        // authenticator.
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle result) {
                // A result that carries KEY_INTENT (the sign-up screen) is started from the
                // calling activity; a result without an intent starts nothing.
                Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
                if (intent != null) {
                    activity.startActivity(intent);
                }
            }

            @Override
            public void onRequestContinued() {
            }

            // Errors are ignored, so an authenticator that fails leaves no account, and tests
            // notice this only when their waits time out.
            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        }, accountType, authTokenType, features, addAccountOptions == null ? new Bundle() : addAccountOptions);
    }
}
