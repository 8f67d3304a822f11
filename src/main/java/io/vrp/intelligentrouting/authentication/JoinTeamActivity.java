/*
 * Runs the user and company sync on demand, off the main thread, then decides from the locally
 * stored user whether a company has been assigned. Each tap of the button starts a new background
 * check behind a progress dialog. A positive answer returns RESULT_OK and closes the screen; a
 * negative one shows a not-yet message so the user can try again.
 */
package io.vrp.intelligentrouting.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.SyncResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.models.User;
import io.vrp.intelligentrouting.sync_adapter.sync_helper.SyncHelperUserAndCompany;

/**
 * Shown to a signed-in user who is in no team: they ask their team's administrator for an
 * invitation to their email address, then check again. Once the user and company sync finds a
 * company, the screen closes and the start-up checks go on.
 */
public class JoinTeamActivity extends AppCompatActivity {

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_team);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);

        // The email shown falls back to empty text when no current user is stored.
        User user = Utils.getCurrentUser(this);
        ((TextView) findViewById(R.id.text_view_email)).setText(getString(R.string.join_team_text, user == null ? "" : user.getEmail()));

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.progress_getting_things_ready));

        findViewById(R.id.button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CheckAgainTask().execute();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the dialog's window from outliving the activity when a check ends
        // after it.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    private class CheckAgainTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            findViewById(R.id.error_text).setVisibility(View.GONE);
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Only the first account of the app's type is synced; an empty array throws inside the
            // try and is handled like any other sync failure.
            Account[] accounts = AccountManager.get(JoinTeamActivity.this).getAccountsByType("io.vrp.intelligentrouting");
            try {
                // The sync runs synchronously on this background thread against the provider
                // client for that authority; any failure is printed, and the check goes on with
                // whatever user is stored.
                new SyncHelperUserAndCompany(JoinTeamActivity.this).onPerformSync(
                        getContentResolver().acquireContentProviderClient("io.vrp.intelligentrouting.admin.provider"),
                        accounts[0], new SyncResult());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            User user = Utils.getCurrentUser(JoinTeamActivity.this);
            // Joined means a stored user with a company id, whether or not this sync succeeded.
            return user != null && user.getCompanyId() != null;
        }

        @Override
        protected void onPostExecute(Boolean joined) {
            mProgressDialog.dismiss();
            if (joined) {
                // RESULT_OK tells the caller that the start-up checks can continue.
                setResult(RESULT_OK);
                finish();
            } else {
                TextView tvError = findViewById(R.id.error_text);
                tvError.setText(R.string.join_team_not_yet);
                tvError.setVisibility(View.VISIBLE);
            }
        }
    }
}
