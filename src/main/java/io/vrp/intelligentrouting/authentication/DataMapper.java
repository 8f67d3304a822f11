/*
 * Copies the user's name, id, email and session token into account-manager keys and app keys, adds
 * the fixed account type and the password typed on the form, and leaves the team fields null when
 * the user has no team.
 */
package io.vrp.intelligentrouting.authentication;

import android.accounts.AccountManager;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/*
 Maps the user details that the sign-in and sign-up services answer into the bundle that
 finishes adding the account.
 */
public class DataMapper {

    private static final String ACCOUNT_TYPE = "io.vrp.intelligentrouting";

    public void mapUserDetailsJsonIntoBundle(JSONObject userDetails, String password, Bundle bundle) throws JSONException {
        // getString throws JSONException when username, sessionToken, id or email is missing, and
        // any keys written before that stay in the bundle.
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, userDetails.getString("username"));
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
        bundle.putString(AccountManager.KEY_AUTHTOKEN, userDetails.getString("sessionToken"));
        bundle.putString("USER_ID", userDetails.getString("id"));
        bundle.putString("EMAIL", userDetails.getString("email"));
        bundle.putString("PASSWORD", password);
        // isNull is true for both an absent key and a JSON null, so either one gives a null team.
        bundle.putString("TEAM_ID", userDetails.isNull("teamId") ? null : userDetails.getString("teamId"));
        bundle.putString("TEAM_NAME", userDetails.isNull("teamName") ? null : userDetails.getString("teamName"));
    }
}
