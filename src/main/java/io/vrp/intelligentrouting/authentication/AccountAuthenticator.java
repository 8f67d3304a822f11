/*
 * Answers the account manager's requests for this app's accounts by sending the user to the app's
 * own screens rather than checking credentials itself. Adding an account leads through the intro
 * with the authenticator response attached, so the screen at the end can report the new account. A
 * token request returns the stored token when there is one and otherwise sends the user to sign
 * in. Feature queries always answer yes, and editing properties or updating credentials is not
 * supported.
 */
package io.vrp.intelligentrouting.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.intro.IntroActivity;

/**
 * Authenticator of the io.vrp.intelligentrouting accounts. Adding an account opens the intro,
 * which leads to the sign-in; the auth token is the Parse session token that sign-in stored.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Used to read preferences, reach the account manager and build intents.
     */
    private final Context mContext;

    public AccountAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        final Intent intent = new Intent(mContext, IntroActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("IS_ADDING_ACCOUNT", true);
        // Prefills the last email remembered in preferences, or null when none was stored.
        intent.putExtra("USER_NAME", PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(mContext.getString(R.string.prefs_key_last_known_email), null));
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        final Bundle result = new Bundle();
        // peekAuthToken reads only the token cached for this account and type, without calling
        // this authenticator again.
        final String authToken = AccountManager.get(mContext).peekAuthToken(account, authTokenType);
        // A null token and an empty token both count as missing.
        if (!TextUtils.isEmpty(authToken)) {
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        } else {
            // With no cached token, the caller gets an intent to sign in that carries the account
            // name and the response, so the sign-in screen can deliver the token.
            final Intent intent = new Intent(mContext, SignInActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            intent.putExtra("AUTH_TYPE", authTokenType);
            intent.putExtra("USER_NAME", account.name);
            result.putParcelable(AccountManager.KEY_INTENT, intent);
        }
        return result;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        final Bundle result = new Bundle();
        // Every requested feature is reported as present.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The token type string serves as its own label.
        return authTokenType;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }
}
