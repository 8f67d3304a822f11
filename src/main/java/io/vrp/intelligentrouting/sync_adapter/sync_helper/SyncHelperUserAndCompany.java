/*
 * Copies the signed-in Parse user, and the company that user belongs to, into the local content
 * provider during a sync. The auth token is read from the account, the Parse session is switched
 * to it when needed, and the user is refetched. The User row is then upserted by remote id. If the
 * user has a company, the company is fetched and its row upserted, the user is linked to it, and
 * the user's administrator role is checked. Preference flags are staged in one editor and applied
 * only after both rows are saved; any exception yields false.
 */
package io.vrp.intelligentrouting.sync_adapter.sync_helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;

import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Company;
import io.vrp.intelligentrouting.db.models.User;

public class SyncHelperUserAndCompany {

    private final Context mContext;

    public SyncHelperUserAndCompany(Context context) {
        mContext = context;
    }

    /**
     * Returns true only when every step succeeds; on any exception it returns false, and none of
     * the staged preference flags are applied.
     */
    public Boolean onPerformSync(
            ContentProviderClient provider, Account account, SyncResult syncResult) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        Cursor c = null;
        
        try {
            // getResult() blocks until the account manager answers, so this must run off the main
            // thread, as sync adapters normally do.
            AccountManagerFuture<Bundle> accountManagerFuture = AccountManager.get(mContext).getAuthToken(
                    account, "Full", null, null, null, null);
            
            String token = accountManagerFuture.getResult().getString(AccountManager.KEY_AUTHTOKEN);
            // become() is skipped when the cached session already uses this token, so a sync does
            // not log in again needlessly.
            if (ParseUser.getCurrentUser() == null || !ParseUser.getCurrentUser().getSessionToken().equals(token)) {
                ParseUser.become(token);
            }
            
            // Refresh current user
            ParseUser.getCurrentUser().fetch();
            
            /****************************************************
             *         syncUser
             ***************************************************/
            // Get local user
            User localUser = new User();
            String selection = "remoteId=?";
            // If several rows match, the loop keeps the last one; if none match, localUser keeps a
            // null id and is inserted further down.
            c = mContext.getContentResolver().query(IRContract.USER_CONTENT_URI, null, selection,
                    new String[]{ParseUser.getCurrentUser().getObjectId()}, null);
            while (c != null && c.moveToNext()) {
                localUser = new User(c);
            }
            // Remote values overwrite local ones, but emailVerified and registered are copied only
            // when present, so otherwise the stored values survive.
            localUser.setRemoteId(ParseUser.getCurrentUser().getObjectId());
            localUser.setUserName(ParseUser.getCurrentUser().getUsername());
            localUser.setEmail(ParseUser.getCurrentUser().getEmail());
            localUser.setUpdatedAt(ParseUser.getCurrentUser().getUpdatedAt());
            if (ParseUser.getCurrentUser().has("emailVerified")) {
                localUser.setEmailVerified(ParseUser.getCurrentUser().getBoolean("emailVerified"));
            }
            if (ParseUser.getCurrentUser().has("registered")) {
                localUser.setRegistered(ParseUser.getCurrentUser().getBoolean("registered"));
            }
            
            ParseObject remoteCompany = null;
            if (ParseUser.getCurrentUser().has("company")) {
                // The user's company field only points to the company; fetch() loads its fields,
                // such as displayName and apiName.
                remoteCompany = ParseUser.getCurrentUser().getParseObject("company").fetch();
            }
            
            /****************************************************
             *         syncCompany
             ***************************************************/
            if (remoteCompany != null) {
                // Get local company
                Company localCompany = new Company();
                selection = "_id=?";
                // The user cursor is closed before the variable is reused, so the finally block
                // only has to close the latest cursor.
                if (c != null && !c.isClosed()) {
                    c.close();
                }
                // The lookup uses the user's stored local company id, not the remote id, so a user
                // moved to another company still finds the old row here.
                c = mContext.getContentResolver().query(IRContract.COMPANY_CONTENT_URI, null, selection,
                        new String[]{String.valueOf(localUser.getCompanyId())}, null);
                
                // The user's stored company is read; when its remote id is missing or differs, the
                // user has moved to another company and RESET_SYNC is set; the flag
                // reaches preferences only if the whole sync succeeds, since apply() runs at the
                // end.
                while (c != null && c.moveToNext()) {
                    localCompany = new Company(c);
                    if (localCompany.getRemoteId() != null && localCompany.getRemoteId().equals(remoteCompany.getObjectId())) {
                        continue;
                    } else {
                        editor.putBoolean("RESET_SYNC", true);
                    }
                }
                // When no row matched, localCompany still has a null id, so the block below
                // inserts it instead of updating it.
                localCompany.setRemoteId(remoteCompany.getObjectId());
                localCompany.setUpdatedAt(remoteCompany.getUpdatedAt());
                if (remoteCompany.has("displayName")) {
                    localCompany.setDisplayName(remoteCompany.getString("displayName"));
                }
                if (remoteCompany.has("apiName")) {
                    localCompany.setApiName(remoteCompany.getString("apiName"));
                }
                
                // Save to local database
                if (localCompany.getId() == null) {
                    // Passing false for syncToNetwork notifies observers without asking for
                    // another sync; parseId takes the new row id from the returned URI.
                    Uri newUri = provider.insert(IRContract.COMPANY_CONTENT_URI, localCompany.getContentValues());
                    mContext.getContentResolver().notifyChange(newUri, null, false);
                    localCompany.setId(ContentUris.parseId(newUri));
                } else {
                    provider.update(localCompany.getUri(), localCompany.getContentValues(), null, null);
                    mContext.getContentResolver().notifyChange(localCompany.getUri(), null, false);
                }
                
                // Set company id on local user
                localUser.setCompanyId(localCompany.getId());
                
                // Check if user is company administrator
                ParseQuery<ParseRole> companyAdminRoleQuery = ParseQuery.getQuery(ParseRole.class);
                // For a company with object id abc, this matches only the role named
                // company-abc-administrator whose users include the current user.
                companyAdminRoleQuery.whereEqualTo("name", "company-" + remoteCompany.getObjectId() + "-administrator");
                companyAdminRoleQuery.whereEqualTo("users", ParseUser.getCurrentUser());
                ParseRole companyAdminRole;
                try {
                    companyAdminRole = companyAdminRoleQuery.getFirst();
                } catch (ParseException ex) {
                    // OBJECT_NOT_FOUND only means the user holds no such role; any other error is
                    // rethrown and aborts the whole sync.
                    if (ex.getCode() != ParseException.OBJECT_NOT_FOUND) {
                        throw ex;
                    } else {
                        companyAdminRole = null;
                    }
                }
                // The flag is rewritten on every sync that has a company, so a revoked role turns
                // it back to false; with no company it is left untouched.
                if (companyAdminRole != null) {
                    editor.putBoolean("IS_COMPANY_ADMIN_USER", true);
                } else {
                    editor.putBoolean("IS_COMPANY_ADMIN_USER", false);
                }
            } 
            
            // Save local user
            if (localUser.getId() == null) {
                // The user is saved after the company so that the company id set above is stored
                // with the user.
                Uri newUri = provider.insert(IRContract.USER_CONTENT_URI, localUser.getContentValues());
                mContext.getContentResolver().notifyChange(newUri, null, false);
                localUser.setId(ContentUris.parseId(newUri));
            } else {
                provider.update(localUser.getUri(), localUser.getContentValues(), null, null);
                mContext.getContentResolver().notifyChange(localUser.getUri(), null, false);
            }
            
            // This point is reached only after both saves succeed; apply() writes the flags in the
            // background.
            editor.putBoolean("INITIAL_SYNC_USER_AND_COMPANY_COMPLETED", true);
            editor.apply();
            return true;
        } catch (Exception ex) {
            // Every failure, including a rethrown role-query error, is passed here along with
            // syncResult, and the method then returns false.
            ErrorHandler.handleError(mContext, ex, syncResult);
        } finally {
            // Close the cursor.
            if (c != null && !c.isClosed()) {
                // Closes whichever cursor is still open, whether the method returned or threw.
                c.close();
            }
        }
        return false;
    }
    
}
