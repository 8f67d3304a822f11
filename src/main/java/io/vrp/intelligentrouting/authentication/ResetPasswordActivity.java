/*
 * Sends a Parse password reset request for a validated email and reports the outcome on screen
 * without closing. The result is preset to cancelled with the caller's own intent and changed to
 * RESULT_OK only after the server accepts the request. Leaving the screen either way therefore
 * hands back the same extras.
 */
package io.vrp.intelligentrouting.authentication;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.Utils;

/**
 * Asks the server to mail a password reset link. It returns the caller's extras unchanged,
 * because the sign-in screen takes the result's extras as its own.
 */
public class ResetPasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_mail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Reset password");
        setSupportActionBar(toolbar);
        // Setting the result at creation covers leaving with back before any request is made.
        setResult(RESULT_CANCELED, getIntent());

        ((Button) findViewById(R.id.button_send)).setText(R.string.action_send_reset_link);
        findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptReset();
            }
        });
    }

    private void attemptReset() {
        final EditText etEmail = findViewById(R.id.edit_text_email);
        final String email = etEmail.getText().toString().trim();
        final TextView tvError = findViewById(R.id.error_text);

        // Invalid input only marks the field; no request is sent.
        if (TextUtils.isEmpty(email)) {
            etEmail.setError(getString(R.string.error_field_required));
        } else if (!Utils.isEmailValid(email)) {
            etEmail.setError(getString(R.string.error_invalid_email));
        } else {
            ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
                @Override
                public void done(ParseException e) {
                    tvError.setVisibility(View.VISIBLE);
                    // Success keeps the screen open with a message naming the email; a failure
                    // shows the Parse error message and leaves the result cancelled.
                    if (e == null) {
                        tvError.setText(getString(R.string.reset_password_sent, email));
                        setResult(RESULT_OK, getIntent());
                    } else {
                        tvError.setText(e.getMessage());
                    }
                }
            });
        }
    }
}
