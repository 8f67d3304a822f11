/*
 * Runs the sign-in step of the app's Android account authenticator flow. The login form is
 * validated locally, then the email or username and password are POSTed as JSON; a successful
 * response is mapped into mResultBundle, and finishLogin creates or updates the device account,
 * makes it syncable, resets two initial-sync flags, returns the bundle to the
 * AccountAuthenticatorResponse and registers the user with Intercom. The sign-up and
 * password-reset buttons hand mResultBundle on to other screens, and a successful sign-up result
 * also ends in finishLogin. Validation failures, logins and login failures are each logged to
 * Firebase Analytics.
 */
package io.vrp.intelligentrouting.authentication;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.intercom.android.sdk.Intercom;
import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.IntercomHelper;
import io.vrp.intelligentrouting.common.MyVolleySingleton;
import io.vrp.intelligentrouting.common.UtilsAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends AppCompatActivity {
    private AccountManager mAccountManager;
    private Context mContext;

    /** Auth token type requested by the caller. */
    private String mAuthTokenType;
    // This bundle is passed back to the activity that called the authenticator
    private Bundle mResultBundle;
    /**
     * Used only on a successful login response, where it receives the response JSON, the typed
     * password and mResultBundle.
     */
    private final DataMapper dataMapper = new DataMapper();
    private ProgressDialog mProgressDialog;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Intercom.client().setLauncherVisibility(Intercom.Visibility.VISIBLE);

        // Extras, when present, become mResultBundle, the same bundle that finishLogin later
        // returns through the authenticator response and that the sign-up and reset buttons
        // forward.
        if(getIntent().getExtras() != null){
            mResultBundle = getIntent().getExtras();
            AccountAuthenticatorResponse response = mResultBundle.getParcelable(
                    AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
            // Keep the transaction going during multi-screen login
            response.onRequestContinued();
        }

        setContentView(R.layout.activity_sign_in);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setLogo(R.mipmap.ic_launcher);
        toolbar.setTitle(R.string.title_login);
        toolbar.setSubtitle(R.string.app_name);
        setSupportActionBar(toolbar);

        mContext = this;
        mAccountManager = AccountManager.get(getBaseContext());

        String userName = getIntent().getStringExtra("USER_NAME");
        mAuthTokenType = getIntent().getStringExtra("AUTH_TYPE");
        // Without an AUTH_TYPE extra the token type defaults to "Full", which finishLogin uses
        // when it stores the auth token for a new account.
        if (mAuthTokenType == null) {
            mAuthTokenType = "Full";
        }

        // A USER_NAME extra prefills the email-or-username field.
        if (userName != null) {
            ((TextView) findViewById(R.id.edit_text_user_name)).setText(userName);
        }

        mProgressDialog = new ProgressDialog(this);
        // The message is set once here because every sign-in attempt shows the same text.
        mProgressDialog.setMessage(getString(R.string.progress_signing_in));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any returned extras replace mResultBundle before the request code is checked, including
        // those coming back from the reset-password screen (code 3).
        if (data != null) mResultBundle = data.getExtras();
        // Only a successful return from the sign-up screen (code 1) completes login here; the
        // bundle it returned supplies the account fields that finishLogin reads.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finishLogin();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listeners are attached on every resume; each set call replaces the previous listener, so
        // a click still fires once.
        findViewById(R.id.button_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        findViewById(R.id.button_sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both secondary screens get mResultBundle's extras and are started for result, so
                // onActivityResult can pick up their outcome and bundle.
                Intent intent = new Intent(getBaseContext(), CreateUserActivity.class);
                intent.putExtras(mResultBundle);
                startActivityForResult(intent, 1);
            }
        });

        findViewById(R.id.button_recover_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), ResetPasswordActivity.class);
                intent.putExtras(mResultBundle);
                startActivityForResult(intent, 3);
            }
        });
    }

    // Dismiss the progress dialog so it doesn't leak the window
    @Override
    public void onDestroy() {
        if (null != mProgressDialog && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (missing fields, too short password, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // Hide the keyboard
        View view = this.getCurrentFocus();
        // Hiding the keyboard needs the window token of the focused view; with nothing focused the
        // step is skipped.
        if (null != view) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Reset errors.
        final EditText etEmailOrUsername = findViewById(R.id.edit_text_user_name);
        final EditText etPassword = findViewById(R.id.edit_text_password);
        etEmailOrUsername.setError(null);
        etPassword.setError(null);

        // Store values at the time of the login attempt.
        final String emailOrUsername = etEmailOrUsername.getText().toString().trim();
        final String password = etPassword.getText().toString().trim();

        // Both fields are checked and each gets its own error, but focus and validationError take
        // only the first failure; for example, with both empty, both fields are flagged, the
        // username field gets focus and "emailOrUsername is required" is logged.
        boolean cancel = false;
        View focusView = null;
        String validationError = null;

        // Check that an email or username was entered.
        if (TextUtils.isEmpty(emailOrUsername)) {
            etEmailOrUsername.setError(getString(R.string.error_field_required));
            if (!cancel) {
                focusView = etEmailOrUsername;
                cancel = true;
                validationError = "emailOrUsername is required";
            }
        }

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(password)) {
            etPassword.setError(getString(R.string.error_field_required));
            if (!cancel) {
                focusView = etPassword;
                cancel = true;
                validationError = "password is required";
            }
        } else if (password.length() < 4) {
            etPassword.setError(getString(R.string.error_password_too_short));
            if (!cancel) {
                focusView = etPassword;
                cancel = true;
                validationError = "password is too short";
            }
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();

             // Analytics
            Bundle analyticsBundle = new Bundle();
            // The failure reason is sent to Firebase Analytics as the validation_error parameter
            // of a login_validation_failed event.
            analyticsBundle.putString("validation_error", validationError);
            mFirebaseAnalytics.logEvent("login_validation_failed", analyticsBundle);
        } else {
            final TextView tvError = findViewById(R.id.error_text);
            tvError.setVisibility(View.GONE);

            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            mProgressDialog.show();

            final String URL = "https://api.service.example/api/v1/auth/login_email_or_username";

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("email_or_username", emailOrUsername);
                jsonObject.put("password", password);
            } catch (JSONException e) {
                // Wrapping the JSONException makes a failure to build the body stop with an
                // unchecked exception instead of sending a request without credentials.
                throw new RuntimeException(e);
            }

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, URL, jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject userDetails) {
                            try {
                                // The mapping runs before finishLogin, which reads the account
                                // name, user id, email, password and team fields from this same
                                // bundle.
                                dataMapper.mapUserDetailsJsonIntoBundle(
                                        userDetails,
                                        password,
                                        mResultBundle);

                                tvError.setVisibility(View.GONE);
                                finishLogin();

                                // Register the user in analytics tools
                                // Set the user id
                                mFirebaseAnalytics.setUserId(userDetails.getString("id"));
                                // Log the event
                                mFirebaseAnalytics.logEvent("login", null);
                            } catch (JSONException e) {
                                // Show an error in the view so the user knows what happened
                                if (null != mProgressDialog && mProgressDialog.isShowing()){
                                    mProgressDialog.dismiss();
                                }
                                // A JSONException from the mapping or from reading "id" lands
                                // here; the dialog is dismissed and a message asks the user to
                                // contact support.
                                tvError.setVisibility(View.VISIBLE);
                                tvError.setText("Error: User created but cannot setup app. Please contact support.");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError e) {
                            Log.d("Volley", "Error logging user in: " + e.getMessage());

                            Bundle analyticsBundle = new Bundle();
                            // The failure event always carries the entered identifier; the
                            // server's error text is added only when it could be parsed.
                            analyticsBundle.putString("email_or_username", emailOrUsername);

                            tvError.setVisibility(View.VISIBLE);

                            // Only a response with a body is parsed: its JSON "description"
                            // becomes the shown message, and a body without that field, or one
                            // that is not JSON, shows a fixed support message instead.
                            if (null != e.networkResponse) {
                                if (null != e.networkResponse.data) {
                                    try {
                                        JSONObject jsonResponse = new JSONObject(new String(e.networkResponse.data));
                                        String error = jsonResponse.getString("description");
                                        tvError.setText(error);
                                        analyticsBundle.putString("error", error);
                                    } catch (JSONException ex) {
                                        tvError.setText("Error while creating user. Please contact support.");
                                    }
                                }
                            }

                            if (null != mProgressDialog && mProgressDialog.isShowing()){
                                mProgressDialog.dismiss();
                            }

                            // Analytics
                            mFirebaseAnalytics.logEvent("login_failed", analyticsBundle);
                        }
                    }
            );

            request.setRetryPolicy(UtilsAPI.getRetryPolicy());
            MyVolleySingleton.getInstance(this).addToRequestQueue(request);
        }
    }

    private void finishLogin() {
        // The keys read here must already be in mResultBundle, put there by the login mapping or
        // by a screen that returned through onActivityResult.
        String accountName = mResultBundle.getString(AccountManager.KEY_ACCOUNT_NAME);
        String accountId = mResultBundle.getString("USER_ID");
        String accountEmail = mResultBundle.getString("EMAIL");
        String accountPassword = mResultBundle.getString("PASSWORD");
        String accountTeamId = mResultBundle.getString("TEAM_ID");
        String accountTeamName = mResultBundle.getString("TEAM_NAME");

        // Accounts are identified by name and the app's account type, so signing in again under
        // the same name addresses the existing account.
        final Account account = new Account(accountName, "io.vrp.intelligentrouting");
        // IS_ADDING_ACCOUNT, false when absent, chooses between creating the account with its
        // password plus an auth token of type mAuthTokenType, and only updating the stored
        // password of an existing account.
        if (mResultBundle.getBoolean("IS_ADDING_ACCOUNT", false)) {
            String authToken = mResultBundle.getString(AccountManager.KEY_AUTHTOKEN);
            String authTokenType = mAuthTokenType;
            mAccountManager.addAccountExplicitly(account, accountPassword, null);
            mAccountManager.setAuthToken(account, authTokenType, authToken);
        } else {
            mAccountManager.setPassword(account, accountPassword);
        }

        // Make the account syncable with the admin content provider
        ContentResolver.setIsSyncable(account, "io.vrp.intelligentrouting.admin.provider", 1);
        // The account is marked syncable for the admin provider authority and set to sync
        // automatically.
        ContentResolver.setSyncAutomatically(account, "io.vrp.intelligentrouting.admin.provider", true);

        SharedPreferences.Editor prefEditor =
                PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        // Both initial-sync flags are reset to false; commit writes them synchronously, so they
        // are stored before the authenticator response is sent and the activity finishes.
        prefEditor.putBoolean("INITIAL_SYNC_LOGGING_DEVICE_ETC", false);
        prefEditor.putBoolean("INITIAL_SYNC_USER_AND_COMPANY_COMPLETED", false);
        prefEditor.commit();

        // The bundle goes back to AccountManager through the response object stored in it when the
        // flow started.
        AccountAuthenticatorResponse response = mResultBundle.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        response.onResult(mResultBundle);

        // Register the identified user in Intercom
        IntercomHelper.registerIdentifiedUser(accountId, accountEmail, accountTeamId, accountTeamName);

        finish();
    }

    // Send the task to the background instead of finishing the activity
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }
}
