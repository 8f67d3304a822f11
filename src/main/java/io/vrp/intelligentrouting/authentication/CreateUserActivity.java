/*
 * Validates a username, email and password form, posts them as JSON to the sign-up service through
 * the app's Volley queue, and waits behind a progress dialog. A successful answer is mapped into
 * the caller's own extras and returned with RESULT_OK, so extras such as the authenticator
 * response pass back to the sign-in screen. A failed answer shows the server's description when
 * the body has one, and a fixed message otherwise.
 */
package io.vrp.intelligentrouting.authentication;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.MyVolleySingleton;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.common.UtilsAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs a new user up. On success it returns RESULT_OK with the caller's extras plus the account
 * details, which the sign-in screen uses to add the account.
 */
public class CreateUserActivity extends AppCompatActivity {

    /**
     * Turns the service's user JSON into account extras.
     */
    private final DataMapper dataMapper = new DataMapper();
    /**
     * Dismissed in onDestroy if still showing, so its window does not outlive the activity.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_user);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Sign up");
        toolbar.setSubtitle(R.string.app_name);
        setSupportActionBar(toolbar);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.progress_signing_in));

        findViewById(R.id.button_sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSignUp();
            }
        });
    }

    @Override
    public void onDestroy() {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void attemptSignUp() {
        final EditText etUserName = findViewById(R.id.edit_text_user_name);
        final EditText etEmail = findViewById(R.id.edit_text_email);
        final EditText etPassword = findViewById(R.id.edit_text_password);
        final String userName = etUserName.getText().toString().trim();
        final String email = etEmail.getText().toString().trim();
        final String password = etPassword.getText().toString().trim();

        // Checks run on password, then email, then username, and each failure overwrites
        // focusView, so focus lands on the topmost failing field; for example, an empty email and
        // a three-letter password mark both fields and focus the email.
        View focusView = null;
        if (TextUtils.isEmpty(password)) {
            etPassword.setError(getString(R.string.error_field_required));
            focusView = etPassword;
        } else if (password.length() < 4) {
            etPassword.setError(getString(R.string.error_password_too_short));
            focusView = etPassword;
        }
        if (TextUtils.isEmpty(email)) {
            etEmail.setError(getString(R.string.error_field_required));
            focusView = etEmail;
        } else if (!Utils.isEmailValid(email)) {
            etEmail.setError(getString(R.string.error_invalid_email));
            focusView = etEmail;
        }
        if (TextUtils.isEmpty(userName)) {
            etUserName.setError(getString(R.string.error_field_required));
            focusView = etUserName;
        }

        // Nothing is sent while any field is marked.
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        final TextView tvError = findViewById(R.id.error_text);
        // Error text from an earlier attempt is hidden before the new request.
        tvError.setVisibility(View.GONE);
        mProgressDialog.show();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("username", userName);
            jsonObject.put("email", email);
            jsonObject.put("password", password);
        } catch (JSONException e) {
            // Putting strings under non-null keys does not throw, so the checked exception is
            // rethrown as an unchecked one.
            throw new RuntimeException(e);
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.service.example/api/v1/auth/signup", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject userDetails) {
                        mProgressDialog.dismiss();
                        try {
                            // Reusing the caller's extras keeps whatever it passed, and the mapper
                            // adds the account fields on top.
                            Bundle bundle = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
                            // Throws when the answer lacks a required field; the user then exists,
                            // but the screen stays open showing the error text.
                            dataMapper.mapUserDetailsJsonIntoBundle(userDetails, password, bundle);
                            FirebaseAnalytics.getInstance(CreateUserActivity.this).logEvent("sign_up", null);
                            // The result must be set before finish for the caller to receive it.
                            setResult(RESULT_OK, new Intent().putExtras(bundle));
                            finish();
                        } catch (JSONException e) {
                            tvError.setVisibility(View.VISIBLE);
                            tvError.setText("Error: User created but cannot setup app. Please contact support.");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        mProgressDialog.dismiss();
                        tvError.setVisibility(View.VISIBLE);
                        tvError.setText("Error while creating user. Please contact support.");
                        // The fixed message stays unless the error body parses as JSON with a
                        // description field; a parse failure is only logged.
                        if (e.networkResponse != null && e.networkResponse.data != null) {
                            try {
                                tvError.setText(new JSONObject(new String(e.networkResponse.data)).getString("description"));
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
        // Uses the shared retry policy and the shared queue, which rewrites the host to the
        // configured base URL.
        request.setRetryPolicy(UtilsAPI.getRetryPolicy());
        MyVolleySingleton.getInstance(this).addToRequestQueue(request);
    }
}
