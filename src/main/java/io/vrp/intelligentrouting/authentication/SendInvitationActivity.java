/*
 * Lets a signed-in user invite someone to their team by email. Tapping send validates the trimmed
 * address, then POSTs it to the team's users endpoint through the shared Volley queue while a
 * progress dialog is shown. A successful response returns RESULT_OK and closes the screen, and a
 * failure leaves it open with the error message shown. Leaving by the up button or by back returns
 * RESULT_CANCELED.
 */
package io.vrp.intelligentrouting.authentication;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.MyVolleySingleton;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.common.UtilsAPI;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendInvitationActivity extends AppCompatActivity {
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_mail);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.action_send_invitation);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Created once and reused for every attempt; each attempt sets a message naming the email
        // before showing it, and both response listeners dismiss it only if it is still showing.
        mProgressDialog = new ProgressDialog(this);

        findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSendInvitation();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The toolbar navigation icon arrives as the android.R.id.home item; it reports
        // RESULT_CANCELED with no data and closes, while every other item falls through to the
        // default handling.
        if (item.getItemId()== android.R.id.home) {
            setResult(RESULT_CANCELED, null);
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    // Dismiss the progress dialog so it doesn't leak the window
    @Override
    public void onDestroy() {
        if (null != mProgressDialog && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void attemptSendInvitation() {
        // Reset errors.
        EditText etEmail = findViewById(R.id.edit_text_email);
        etEmail.setError(null);

        // Store values at the time of the invitation attempt.
        String email = etEmail.getText().toString().trim();

        // The email is the only field, so at most one error is set and focus returns to it; for
        // example an all-space entry trims to an empty string and gets the required-field error,
        // never reaching the format check.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            etEmail.setError(getString(R.string.error_field_required));
            if (!cancel) {
                focusView = etEmail;
                cancel = true;
            }
        } else if (!Utils.isEmailValid(email)) {
            etEmail.setError(getString(R.string.error_invalid_email));
            if (!cancel) {
                focusView = etEmail;
                cancel = true;
            }
        }

        if (cancel) {
            // There was an error; don't send the invitation and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Error text from an earlier failed attempt is hidden before the new request is sent.
            final TextView tvError = findViewById(R.id.error_text);
            tvError.setVisibility(View.GONE);

            mProgressDialog.setMessage(getString(R.string.progress_inviting_user, email));
            mProgressDialog.show();

            // The path embeds the remote id of the current user's company, giving a POST to the
            // team's users collection with a JSON body that holds only the trimmed email.
            final String URL = "https://api.service.example/api/v1/teams/"
                    + Utils.getCurrentUser(this).getCompany(this).getRemoteId()
                    + "/users/";

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("email", email);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    URL,
                    jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // On success the activity reports RESULT_OK and finishes, then
                            // dismisses the dialog; onDestroy dismisses it too, and the isShowing
                            // check turns whichever runs second into a no-op.
                            tvError.setVisibility(View.GONE);
                            setResult(RESULT_OK, null);
                            finish();

                            if (null != mProgressDialog && mProgressDialog.isShowing()){
                                mProgressDialog.dismiss();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError e) {
                            // A failure keeps the screen open with the VolleyError message shown,
                            // so the user can edit the email and send again.
                            tvError.setVisibility(View.VISIBLE);
                            tvError.setText(e.getMessage());

                            if (null != mProgressDialog && mProgressDialog.isShowing()){
                                mProgressDialog.dismiss();
                            }
                        }
                    }
            ) {
                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() {
                    // Headers come from UtilsAPI.getHeader with a null argument instead of
                    // Volley's default empty map.
                    return UtilsAPI.getHeader(null);
                }
            };

            // The request takes its retry policy from UtilsAPI and is queued on the Volley queue
            // held by MyVolleySingleton, which delivers both listeners on the main thread.
            request.setRetryPolicy(UtilsAPI.getRetryPolicy());
            MyVolleySingleton.getInstance(this).addToRequestQueue(request);
        }
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_CANCELED, the same result as the toolbar up button.
        setResult(RESULT_CANCELED, null);
        super.onBackPressed();
    }
}
