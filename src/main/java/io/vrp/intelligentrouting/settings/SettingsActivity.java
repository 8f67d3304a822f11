/*
 * Hosts the app's settings screens: a header list that opens one of several preference fragments,
 * with a two-pane layout on extra-large screens. When the activity is created, it copies current
 * user, device, team and version values into the default shared preferences, so the fragments can
 * show them as summaries. Fragments that edit data write changes to the local content provider as
 * well as to the preferences. Device edits request a sync when their view is destroyed. Email
 * edits are saved to the server first. The admin flag read in the activity's onCreate decides
 * whether the team fragment lets the user send invitations.
 */
package io.vrp.intelligentrouting.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.parse.ParseUser;

import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.authentication.SendInvitationActivity;
import io.vrp.intelligentrouting.authentication.VerifyEmailActivity;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.Company;
import io.vrp.intelligentrouting.db.models.LoggingDevice;
import io.vrp.intelligentrouting.db.models.User;

import java.util.Date;
import java.util.List;

public class SettingsActivity extends AppCompatPreferenceActivity {
    /**
     * Static, so it is shared by every fragment and by later instances of the activity. It holds
     * the value loaded by the most recent onCreate that found both a user and a logging device,
     * and TeamPreferenceFragment reads it to enable or disable the invite preference.
     */
    private static Boolean mIsCompanyAdminUser = false;

    /**
     * Returns whether the device has an extra-large screen.
     */
    private static boolean isXLargeTablet(Context context) {
        // Keeps only the size bits of screenLayout, so other layout flags stored in the same field
        // cannot affect the comparison. Any size class at or above extra-large counts.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static final Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        // Shared by every bound preference. It shows the raw value text as the summary and returns
        // true so the new value is also persisted.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Calls toString on the value, so a null value would throw. Values that come from
            // bindPreferenceSummaryToValue are never null, because that call passes "" as the
            // default.
            preference.setSummary(value.toString());
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        // Runs the listener once straight away with the stored value, so the summary is filled
        // before any change happens. The key must hold a String, or getString throws; a missing
        // key gives an empty summary.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();

        // If can not access current user nor current logging device, do not do anything
        User currentUser = Utils.getCurrentUser(this);
        LoggingDevice currentLoggingDevice = Utils.getCurrentLoggingDevice(this);

        // Both objects are needed for the values written below. Finishing here leaves the stored
        // preferences and the admin flag unchanged from any earlier visit.
        if ((currentUser == null) || (currentLoggingDevice == null)) {
            this.finish();
        } else {
            //Get default shared preferences. Retrieve and update current user and logging device info
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            mIsCompanyAdminUser = sharedPreferences.getBoolean("IS_COMPANY_ADMIN_USER", false);

            //Update preferences
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // These writes go into the same default preferences that the fragments read through
            // bindPreferenceSummaryToValue and getString. That is how the fragments show current
            // data without querying the user or device themselves.
            editor.putString(getString(R.string.prefs_key_device_display_name), currentLoggingDevice.getDisplayName());
            editor.putString(getString(R.string.prefs_key_device_abbreviation), currentLoggingDevice.getAbbreviation());
            editor.putString(getString(R.string.prefs_key_application_version), getPackageVersion(this));
            editor.putString(getString(R.string.prefs_key_user_name), currentUser.getUserName());

            String email = currentUser.getEmail();
            // A null email is stored as "" so the stored value is always a String, which bound
            // summaries and getString expect.
            if (currentUser.getEmail() != null) editor.putString(getString(R.string.prefs_key_user_email), email);
            else editor.putString(getString(R.string.prefs_key_user_email), "");

            Company currentCompany = currentUser.getCompany(this);

            // A team name is written only when the user has a company with a non-null display
            // name; every other case stores "".
            if ((currentCompany != null) && (currentCompany.getDisplayName() != null))
                editor.putString(getString(R.string.prefs_key_team_name), currentCompany.getDisplayName());
            else editor.putString(getString(R.string.prefs_key_team_name), "");

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so fragments created afterwards already see these values.
            editor.apply();
        }
    }

    /**
     * Looks up this package's own PackageInfo and returns its versionName. If the lookup fails
     * with NameNotFoundException, it returns "".
     */
    private static String getPackageVersion(Context context) {
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing, but keep version empty
        }
        return version;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Climbs three levels up from the header list view and expects a LinearLayout there; any
        // other layout structure makes this cast fail. AccountPreferenceFragment finds its
        // Snackbar anchor by the same walk.
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        // Inflated with attachToRoot false so the toolbar can be placed explicitly at index 0,
        // above the list, on the next lines.
        Toolbar mToolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
        setSupportActionBar(mToolbar);
        root.addView(mToolbar, 0);

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar's back arrow closes the whole activity. It does not step back from a
                // fragment to the header list.
                finish();
            }
        });
    }

    /**
     * Set up the action bar, if present.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // On extra-large screens the headers and the selected fragment are shown side by side.
        return isXLargeTablet(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi( Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity refuses to create any fragment whose name is not accepted here. Any
        // new fragment referenced from the headers resource must be added to this list.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || LocationUpdatesPreferenceFragment.class.getName().equals(fragmentName)
                || DevicePreferenceFragment.class.getName().equals(fragmentName)
                || AccountPreferenceFragment.class.getName().equals(fragmentName)
                || TeamPreferenceFragment.class.getName().equals(fragmentName)
                || SupportPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // This ID represents the Home or Up button; go back.
                onBackPressed();
                break;
        }
        // Home is not consumed: after onBackPressed, the item is still passed to super, and its
        // result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * This fragment shows about the current application.
     */
    @TargetApi( Build.VERSION_CODES.HONEYCOMB)
    public static class SupportPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_support);
            setHasOptionsMenu(true);

            Preference prefs_key_email_support = findPreference(getString(R.string.prefs_key_email_support));
            prefs_key_email_support.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Boolean result = false;

                    // Get current user info
                    User currentUser = Utils.getCurrentUser(getActivity());

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    // EXTRA_EMAIL takes an array of recipients; here it holds a single support
                    // address taken from resources.
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email_support_uri)});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_support_subject));
                    // NEW_TASK together with CLEAR_TOP makes the mail app start in its own task
                    // rather than stacking on top of the settings screens.
                    emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The message text is formatted with three arguments, in this order: package
                    // name, version string from getPackageVersion, and the current user's name.
                    // The user from Utils.getCurrentUser must therefore be non-null here.
                    emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_support_text, getActivity().getPackageName(), getPackageVersion(getActivity()), currentUser.getUserName()));
                    startActivity(emailIntent);
                    result = true;

                    // Always true once startActivity returns; the initial false is never returned.
                    return result;
                }
            });

            Preference prefs_key_application_version = findPreference(getString(R.string.prefs_key_application_version));
            bindPreferenceSummaryToValue(prefs_key_application_version);

            Preference prefs_key_last_sync_display = findPreference(getString(R.string.prefs_key_last_sync_display));
            try {
                // The last-sync preference key is also used as the key of the stored timestamp
                // string, which has to be in the app's data date format to parse.
                String lastSyncDisplay = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getActivity().getString(R.string.prefs_key_last_sync_display), "");
                Date lastRequestDate = Utils.getDateFormatForData().parse(lastSyncDisplay);
                String formattedLastRequestDate = Utils.getFormattedDateAndTime(lastRequestDate);
                prefs_key_last_sync_display.setSummary(getResources().getString(R.string.prefs_description_last_sync, formattedLastRequestDate));
            } catch (Exception e) {
                // Catches every failure on the way: a missing value ("" cannot be parsed), a bad
                // format, or a formatting error. In each case the summary shows "Not synced yet"
                // in place of a date.
                prefs_key_last_sync_display.setSummary(getResources().getString(R.string.prefs_description_last_sync, "Not synced yet"));
            }
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            inflater.inflate(R.menu.fragment_settings_support, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean result = true;

            int id = item.getItemId();
            switch (id) {
                case android.R.id.home:
                    // This ID represents the Home or Up button; return to the settings headers.
                    startActivity(new Intent(getActivity(), SettingsActivity.class));
                    break;
                case R.id.action_export_db:
                    Utils.exportDB(getActivity());
                    break;
                default:
                    // Only unhandled items reach super. Home and export always return true.
                    result = super.onOptionsItemSelected(item);
            }

            return result;
        }
    }

    /**
     * This fragment shows team options for the current application.
     */
    @TargetApi( Build.VERSION_CODES.HONEYCOMB)
    public static class TeamPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_team);
            setHasOptionsMenu(true);

            Preference prefs_key_team_name = findPreference(getString(R.string.prefs_key_team_name));
            // Shows the team name that the activity wrote to preferences, or an empty summary when
            // there is no team.
            bindPreferenceSummaryToValue(prefs_key_team_name);

            Preference prefs_key_team_invite_member = findPreference(getString(R.string.prefs_key_team_invite_member));
            // The flag comes from the last activity onCreate that reached the else branch. A
            // non-admin sees the item disabled and gets no click listener.
            if (mIsCompanyAdminUser) {
                prefs_key_team_invite_member.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Open the invitation screen
                        Intent intent = new Intent(getActivity(), SendInvitationActivity.class);
                        // Request code 18 is passed with the invitation screen; this fragment does
                        // not override onActivityResult.
                        startActivityForResult(intent, 18);
                        return true;
                    }
                });
                prefs_key_team_invite_member.setEnabled(true);
            } else {
                prefs_key_team_invite_member.setEnabled(false);
            }
        }
    }

    /**
     * This fragment shows account options for the current application.
     */
    @TargetApi( Build.VERSION_CODES.HONEYCOMB)
    public static class AccountPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_account);

            Preference prefs_key_user_name = findPreference(getString(R.string.prefs_key_user_name));
            bindPreferenceSummaryToValue(prefs_key_user_name);

            // Uses the same three-level walk as the activity's onPostCreate to find the
            // LinearLayout that anchors the Snackbars below. It is found once, when the fragment
            // is created.
            final LinearLayout root = (LinearLayout) getActivity().findViewById(android.R.id.list).getParent().getParent().getParent();
            final Preference prefs_key_user_email = findPreference(getString(R.string.prefs_key_user_email));
            prefs_key_user_email.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning false makes the preference keep its old value. That happens for an
                    // empty email, an invalid one, one equal to the current email, or one whose
                    // save failed. Only a completed server and local update returns true.
                    Boolean result = false;

                    User currentUser = Utils.getCurrentUser(getActivity());

                    String email = newValue.toString();

                    // Check for a valid email address.
                    if (TextUtils.isEmpty(email)) {
                        Snackbar errorMessageSnackbar = Snackbar.make(root, getString(R.string.error_field_required), Snackbar.LENGTH_LONG);
                        errorMessageSnackbar.show();
                    } else if (!Utils.isEmailValid(email)) {
                        Snackbar errorMessageSnackbar = Snackbar.make(root, getString(R.string.error_invalid_email), Snackbar.LENGTH_LONG);
                        errorMessageSnackbar.show();
                    } else if (!email.equals(currentUser.getEmail())) {
                        // Update email on the server and local store
                        try {
                            // Disabled before the save and re-enabled on both the success and
                            // failure paths, so the field cannot be edited again while an update
                            // is in progress.
                            prefs_key_user_email.setEnabled(false);
                            ParseUser updatedUser = ParseUser.getCurrentUser();
                            updatedUser.setEmail(email);
                            // ParseUser.save blocks until the server answers and throws on
                            // failure. In that case the catch below shows the message, and neither
                            // the local row nor the summary is changed.
                            updatedUser.save();

                            ContentValues values = new ContentValues();
                            values.put("email", email);
                            // emailVerified is copied into the local row only when the server
                            // object has that key, so the local store takes the verification state
                            // the server reports after the change.
                            if (updatedUser.has("emailVerified")) {
                                values.put("emailVerified", updatedUser.getBoolean("emailVerified"));
                            }
                            // Updates the current user's row through the content provider, so
                            // later calls to Utils.getCurrentUser, such as the one in
                            // updateEmailVerifiedStatus on the next line, read the new email.
                            getActivity().getContentResolver().update(currentUser.getUri(), values, null, null);

                            preference.setSummary(email);
                            updateEmailVerifiedStatus();
                            prefs_key_user_email.setEnabled(true);
                            Intent intent = new Intent(getActivity(), VerifyEmailActivity.class);
                            // After a successful change, the verify screen opens with request code
                            // 2. onActivityResult refreshes the email and status when it returns
                            // OK.
                            startActivityForResult(intent, 2);
                            result = true;
                        } catch (Exception e) {
                            Snackbar errorMessageSnackbar = Snackbar.make(root, e.getMessage(), Snackbar.LENGTH_LONG);
                            errorMessageSnackbar.show();
                            prefs_key_user_email.setEnabled(true);
                        }
                    }

                    return result;
                }
            });

            User currentUser = Utils.getCurrentUser(getActivity());
            // The email summary is set directly here, not bound to preferences, because the email
            // listener above sets its own summary after each server update.
            prefs_key_user_email.setSummary(currentUser.getEmail());

            Preference prefs_key_user_email_verification_status = findPreference(getString(R.string.prefs_key_user_email_verification_status));
            prefs_key_user_email_verification_status.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Open the email verification screen
                    Intent intent = new Intent(getActivity(), VerifyEmailActivity.class);
                    // Uses the same request code 2 as the email change, so both paths share the
                    // refresh in onActivityResult.
                    startActivityForResult(intent, 2);
                    return true;
                }
            });

            updateEmailVerifiedStatus();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only a successful result from the verify screen, request code 2, refreshes the
            // summaries. Every result is still passed to super.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == 2) {
                    updateEmail();
                    updateEmailVerifiedStatus();
                }
            }

            super.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * Reads the email from the current local user again, rather than using any value returned
         * by the verify screen.
         */
        private void updateEmail() {
            // Get current user info
            User currentUser = Utils.getCurrentUser(getActivity());
            Preference prefs_key_user_email = findPreference(getString(R.string.prefs_key_user_email));
            prefs_key_user_email.setSummary(currentUser.getEmail());
        }

        private void updateEmailVerifiedStatus() {
            // Get current user info
            User currentUser = Utils.getCurrentUser(getActivity());
            Preference prefs_key_user_email_verification_status = findPreference(getString(R.string.prefs_key_user_email_verification_status));
            // A verified email disables the item, so the verify screen cannot be opened again. An
            // unverified one keeps it clickable.
            if (currentUser.isEmailVerified()) {
                prefs_key_user_email_verification_status.setEnabled(false);
                prefs_key_user_email_verification_status.setSummary(R.string.prefs_description_user_email_verification_status_verified);
            } else {
                prefs_key_user_email_verification_status.setEnabled(true);
                prefs_key_user_email_verification_status.setSummary(R.string.prefs_description_user_email_verification_status_not_verified);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean result = true;

            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
            } else {
                result = super.onOptionsItemSelected(item);
            }

            return result;
        }
    }

    /**
     * This fragment shows device options for the current application.
     */
    @TargetApi( Build.VERSION_CODES.HONEYCOMB)
    public static class DevicePreferenceFragment extends PreferenceFragment {
        /**
         * Set by either device listener after a local update. It ensures that leaving the fragment
         * triggers one sync, however many edits were made.
         */
        private Boolean updatesMade = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_device);
            setHasOptionsMenu(true);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            Preference prefs_key_device_display_name = findPreference(getString(R.string.prefs_key_device_display_name));
            // The summary is read from the preference the activity filled at startup, not from the
            // device row.
            prefs_key_device_display_name.setSummary(sharedPreferences.getString(getString(R.string.prefs_key_device_display_name), ""));
            prefs_key_device_display_name.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean result = true;

                    // Trims before checking the length. For example, "  Van 3 " gives "Van 3",
                    // which is used for the summary and the database, while "   " trims to "" and
                    // is rejected by returning false, so the old value stays.
                    String newValueString = newValue.toString().trim();

                    if (newValueString.length() < 1) {
                        result = false;
                    } else {
                        preference.setSummary(newValueString);

                        ContentValues values = new ContentValues();
                        // Marks the device row as locally updated and gives it a current updatedAt
                        // in the data format. The sync requested in onDestroyView then has a
                        // changed row to send.
                        values.put("syncState", Common.SyncState.localUpdated.toString());
                        values.put("updatedAt", Utils.getDateFormatForData().format(new Date()));
                        values.put("displayName", newValueString);
                        LoggingDevice loggingDevice = Utils.getCurrentLoggingDevice(getActivity());
                        // Writes the device row fetched again from Utils.getCurrentLoggingDevice,
                        // so a null device here would throw.
                        getActivity().getContentResolver().update(loggingDevice.getUri(), values, null, null);

                        updatesMade = true;
                    }

                    return result;
                }
            });

            Preference prefs_key_device_abbreviation = findPreference(getString(R.string.prefs_key_device_abbreviation));
            prefs_key_device_abbreviation.setSummary(sharedPreferences.getString(getString(R.string.prefs_key_device_abbreviation), ""));
            prefs_key_device_abbreviation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean result = true;

                    // Follows the same trim, reject, and local update steps as the display name
                    // listener, but writes the abbreviation column.
                    String newValueString = newValue.toString().trim();

                    if (newValueString.length() < 1) {
                        result = false;
                    } else {
                        preference.setSummary(newValueString);

                        ContentValues values = new ContentValues();
                        values.put("syncState", Common.SyncState.localUpdated.toString());
                        values.put("updatedAt", Utils.getDateFormatForData().format(new Date()));
                        values.put("abbreviation", newValueString);
                        LoggingDevice loggingDevice = Utils.getCurrentLoggingDevice(getActivity());
                        getActivity().getContentResolver().update(loggingDevice.getUri(), values, null, null);

                        updatesMade = true;
                    }

                    return result;
                }
            });
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean result = true;
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
            } else {
                result = super.onOptionsItemSelected(item);
            }

            return result;
        }

        @Override
        public void onDestroyView() {
            // The sync is requested only when at least one edit was stored in this view's
            // lifetime, before the view is torn down.
            if (updatesMade) Utils.requestSync(getActivity());
            super.onDestroyView();
        }
    }

    /**
     * This fragment shows location update options for the current application.
     */
    @TargetApi( Build.VERSION_CODES.HONEYCOMB)
    public static class LocationUpdatesPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_location_updates);
            setHasOptionsMenu(true);

            Preference prefs_key_location_updates_active = findPreference(getString(R.string.prefs_key_location_updates_active));
            prefs_key_location_updates_active.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The cast assumes the preference stores a Boolean, as a two-state preference
                    // does. Any other value type throws ClassCastException.
                    Boolean newValueBoolean = (Boolean) newValue;
                    if (newValueBoolean) {
                        io.vrp.intelligentrouting.location_logger_service.Utils.startLocationLogger(getActivity());
                    } else {
                        io.vrp.intelligentrouting.location_logger_service.Utils.stopLocationLoggerAndDisablePreference(getActivity());
                    }
                    // Always returns true, so the switched value is stored whether the logger was
                    // started or stopped.
                    return true;
                }
            });
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean result = true;
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
            } else {
                result = super.onOptionsItemSelected(item);
            }

            return result;
        }
    }
}
