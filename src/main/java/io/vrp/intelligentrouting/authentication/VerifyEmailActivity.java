/*
 * Asks the current user to verify their email address, using Parse. The send button validates the
 * entered address and calls a cloud function to resend the verification mail, while the accept
 * menu action re-fetches the Parse user and closes with RESULT_OK once emailVerified is true. Both
 * paths share updateCurrentUser, which copies the Parse user's fields into the local User and
 * saves it through the content resolver, and showProgress, which swaps the form for a status view
 * during each call.
 */
package io.vrp.intelligentrouting.authentication;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.models.User;

import java.util.HashMap;

public class VerifyEmailActivity extends AppCompatActivity {
    private User mCurrentUser;
    private TextView mTextViewEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_email);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Verify email");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setSupportActionBar(toolbar);

        // The current user is read once; both the displayed email and every later
        // updateCurrentUser write use this object.
        mCurrentUser = Utils.getCurrentUser(this);

        mTextViewEmail = findViewById(R.id.text_view_email);
        // The field starts with the stored email but can be edited before resending.
        mTextViewEmail.setText(getResources().getString(R.string.info_field_verify_email_2, mCurrentUser.getEmail()));

        EditText editTextEmail = findViewById(R.id.edit_text_email);
        editTextEmail.setText(mCurrentUser.getEmail());
        editTextEmail.setError(null);

        findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptResendRequest();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_verify_email, menu);
        // Returning true makes the inflated menu, including the accept action, appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.action_accept: {
                final TextView tvStatus = findViewById(R.id.status_text);
                final TextView tvError = findViewById(R.id.error_text);

                tvStatus.setText(R.string.info_field_confirm_email_verification);
                tvError.setVisibility(View.GONE);
                showProgress(true);

                // Refresh the current user to check whether the email is verified
                ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseUser>() {
                    @Override
                    public void done(ParseUser remoteUser, ParseException e) {
                        // Only a fetched user whose emailVerified flag is true ends the screen
                        // with RESULT_OK; any other outcome hides the progress and shows either
                        // the Parse error message or the verify-email prompt, e.g. a successful
                        // fetch of an unverified user shows the prompt.
                        if (null != remoteUser) {
                            if (remoteUser.getBoolean("emailVerified")) {
                                // Update current user
                                updateCurrentUser(remoteUser);

                                // Email verified, the user can continue app sync
                                tvError.setVisibility(View.GONE);
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                if (null != e) {
                                    tvError.setVisibility(View.VISIBLE);
                                    tvError.setText(e.getMessage());
                                    showProgress(false);
                                } else {
                                    tvError.setVisibility(View.VISIBLE);
                                    tvError.setText(R.string.info_field_verify_email);
                                    showProgress(false);
                                }
                            }
                        } else {
                            if (null != e) {
                                tvError.setVisibility(View.VISIBLE);
                                tvError.setText(e.getMessage());
                                showProgress(false);
                            } else {
                                tvError.setVisibility(View.VISIBLE);
                                tvError.setText(R.string.info_field_verify_email);
                                showProgress(false);
                            }
                        }
                    }
                });
                // The fetch runs in the background, so the item is reported as handled at once
                // while the progress view stays up until the callback.
                result = true;
                break;
            }
            case android.R.id.home: {
                finish();
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return result;
    }

    private void updateCurrentUser(ParseUser remoteUser) {
        // Local fields are overwritten from the Parse user, then saved with a ContentResolver
        // update on the user's own URI.
        mCurrentUser.setRemoteId(remoteUser.getObjectId());
        mCurrentUser.setUserName(remoteUser.getUsername());
        mCurrentUser.setEmail(remoteUser.getEmail());
        mCurrentUser.setEmailVerified(remoteUser.getBoolean("emailVerified"));
        mCurrentUser.setRegistered(remoteUser.getBoolean("registered"));
        mCurrentUser.setUpdatedAt(remoteUser.getUpdatedAt());
        getContentResolver().update(mCurrentUser.getUri(), mCurrentUser.getContentValues(),null,null);
    }

    private void attemptResendRequest() {
        // Reset errors.
        final TextView tvEmail = findViewById(R.id.edit_text_email);
        tvEmail.setError(null);

        // Store values at the time of the resend attempt.
        final String email = tvEmail.getText().toString().trim();

        // A blank field gets the required-field error and never reaches the format check; either
        // error returns focus to the email field.
        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            tvEmail.setError(getString(R.string.error_field_required));
            focusView = tvEmail;
            cancel = true;
        } else if (!Utils.isEmailValid(email)) {
            tvEmail.setError(getString(R.string.error_invalid_email));
            focusView = tvEmail;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't send the request and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            final TextView tvStatus = findViewById(R.id.status_text);
            final TextView tvError = findViewById(R.id.error_text);

            tvStatus.setText(R.string.email_resend_progress);
            tvError.setVisibility(View.GONE);
            showProgress(true);

            // Send the request
            HashMap<String, Object> params = new HashMap<>();
            // The trimmed email goes to the ResendVerifyEmail cloud function; on success the shown
            // address switches to the typed email and the local user is refreshed from the
            // returned ParseUser.
            params.put("email", email);
            ParseCloud.callFunctionInBackground("ResendVerifyEmail", params, new FunctionCallback<ParseUser>() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    if (null == e) {
                        mTextViewEmail.setText(getResources().getString(R.string.info_field_verify_email_2, email));
                        tvError.setVisibility(View.GONE);
                        tvError.setText("");
                        updateCurrentUser(user);
                    } else {
                        tvError.setVisibility(View.VISIBLE);
                        tvError.setText(e.getMessage());
                    }
                    // Progress is hidden after both outcomes so the form is usable again.
                    showProgress(false);
                }
            });
        }
    }

    /**
     * Cross-fades the status view and the form over the system short animation time: with show
     * true the status fades to alpha 1 while the form fades to 0 and ends GONE, and with show
     * false the reverse.
     */
    private void showProgress(final boolean show) {
        final View statusView = findViewById(R.id.status);
        final View formView = findViewById(R.id.sign_up_form);

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Both views are made visible before animating so the one fading in can be seen; each end
        // listener then sets the final visibility.
        statusView.setVisibility(View.VISIBLE);
        statusView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                statusView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        formView.setVisibility(View.VISIBLE);
        formView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                formView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }
}
