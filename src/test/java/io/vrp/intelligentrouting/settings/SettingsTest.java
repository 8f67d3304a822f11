/*
 * Drives the settings pages, the e-mail change and verification flow, and the team invitation form
 * under Robolectric, checking both local state and what the back end holds afterwards. Each test
 * signs in through Host and opens one page with page(), which starts SettingsActivity straight
 * onto a single fragment. It reaches preferences through pref() by their string-resource keys.
 * Preference changes are made by calling the preference's own listener, so a test sees exactly
 * what the listener returns and persists, without going through the views. The random tag keeps
 * names and addresses unique, so back-end lookups match only rows made by the current run.
 */
package io.vrp.intelligentrouting.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import io.vrp.intelligentrouting.Backend;
import io.vrp.intelligentrouting.Host;
import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.authentication.SendInvitationActivity;
import io.vrp.intelligentrouting.authentication.VerifyEmailActivity;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.location_logger_service.LocationLoggerService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Settings, email verification and team invitations, against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Context context;
    /**
     * Eight hex characters from a random UUID, appended to display names and e-mail local parts so
     * that Backend.find queries return only this test instance's rows.
     */
    private final String tag = UUID.randomUUID().toString().substring(0, 8);

    /**
     * Host is reset before the application context is fetched, and Host.tearDown undoes it after
     * each test, so every test starts without a signed-in user.
     */
    @Before
    public void setUp() {
        Host.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    /** The settings screen showing one of its pages, as a tap on its header does. */
    private static PreferenceFragment page(Class<? extends PreferenceFragment> cls) {
        // EXTRA_SHOW_FRAGMENT together with EXTRA_NO_HEADERS makes PreferenceActivity open
        // directly on the named fragment, skipping the header list that a user would tap.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, cls.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        SettingsActivity settings = Host.start(SettingsActivity.class, intent);
        // Idles 200 ms of simulated time so the fragment transaction commits; otherwise
        // getFragments can still be empty and get(0) would throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    /**
     * Preference keys live in string resources, so the resource id is first resolved to its string
     * on the page and then looked up; a key absent from that page yields null.
     */
    private static Preference pref(PreferenceFragment page, int key) {
        return page.findPreference(page.getString(key));
    }

    @Test
    public void deviceLocationSupportAndTeamPagesForADriver() throws Exception {
        // The default signed-in account is expected to see the invite entry disabled, unlike the
        // administrator in anAdministratorInvitesByEmail, where it is enabled.
        Host.signedIn();

        PreferenceFragment team = page(SettingsActivity.TeamPreferenceFragment.class);
        assertEquals("Acme Deliveries", pref(team, R.string.prefs_key_team_name).getSummary().toString());
        assertFalse(pref(team, R.string.prefs_key_team_invite_member).isEnabled());

        PreferenceFragment device = page(SettingsActivity.DevicePreferenceFragment.class);
        Preference name = pref(device, R.string.prefs_key_device_display_name);
        // A true return from the change listener means the value is accepted, and the name is
        // already on the current logging device locally before any sync runs.
        assertTrue(name.getOnPreferenceChangeListener().onPreferenceChange(name, "Truck " + tag));
        assertEquals("Truck " + tag, Utils.getCurrentLoggingDevice(context).getDisplayName());
        // Finishing the screen and idling lets any leave-the-screen work run; awaitSyncs then
        // waits for outstanding syncs, and the lookup by the device's remoteId passes only once
        // the new name has reached the server.
        device.getActivity().finish();
        Host.idleUntil(() -> true, 100);
        Host.awaitSyncs();
        String remote = Utils.getCurrentLoggingDevice(context).getRemoteId();
        assertEquals("Truck " + tag, Backend.find("LoggingDevice", new JSONObject().put("objectId", remote)).getJSONObject(0).getString("displayName"));

        PreferenceFragment location = page(SettingsActivity.LocationUpdatesPreferenceFragment.class);
        Preference logging = pref(location, R.string.prefs_key_location_updates_active);
        // Switching logging off must stop LocationLoggerService and store false; the getBoolean
        // default of true makes the assertion fail if the key was never written.
        logging.getOnPreferenceChangeListener().onPreferenceChange(logging, false);
        assertEquals(LocationLoggerService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.prefs_key_location_updates_active), true));
        logging.getOnPreferenceChangeListener().onPreferenceChange(logging, true);
        Intent started = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started = next;
        }
        assertEquals(LocationLoggerService.class.getName(), started.getComponent().getClassName());

        PreferenceFragment support = page(SettingsActivity.SupportPreferenceFragment.class);
        // The stored last-sync value uses the data date format; the summary must show that same
        // instant reformatted for display inside the prefs_description_last_sync template. An
        // empty value would make parse throw.
        String lastSync = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.prefs_key_last_sync_display), "");
        assertEquals(context.getString(R.string.prefs_description_last_sync,
                Utils.getFormattedDateAndTime(Utils.getDateFormatForData().parse(lastSync))),
                pref(support, R.string.prefs_key_last_sync_display).getSummary().toString());
        // The export action must leave at least one non-empty file in an Export folder two levels
        // above Utils.getFileFile().
        support.onOptionsItemSelected(new RoboMenuItem(R.id.action_export_db));
        // beside the folder of the camera's pictures
        java.io.File[] exported = new java.io.File(Utils.getFileFile().getParentFile().getParentFile(), "Export").listFiles();
        assertTrue(exported != null && exported.length > 0 && exported[0].length() > 0);
    }

    @Test
    public void changedEmailIsVerifiedThroughTheMailedLink() throws Exception {
        String name = "v" + tag;
        // A new account is signed up through the REST endpoint and invited by its address before
        // the app signs in with it, so the change below starts from a known user.
        Backend.call("POST", Backend.BASE + "/api/v1/auth/signup",
                new JSONObject().put("username", name).put("email", name + "@example.com").put("password", "secret1").toString());
        Backend.invite(name + "@example.com");
        Host.signedIn(name, "secret1");

        PreferenceFragment account = page(SettingsActivity.AccountPreferenceFragment.class);
        Preference email = pref(account, R.string.prefs_key_user_email);
        String newEmail = name + ".new@example.com";
        assertFalse(email.getOnPreferenceChangeListener().onPreferenceChange(email, "not an email"));
        assertTrue(email.getOnPreferenceChangeListener().onPreferenceChange(email, newEmail));
        Intent verify = Host.nextStarted(account.getActivity(), VerifyEmailActivity.class);

        // Polls the outbox up to 100 times, with 100 ms sleeps (about 10 s), for a mail to the new
        // address whose text contains a verify_email URL; the pattern runs from "http" to the next
        // whitespace. If none arrives, link stays null and new URL throws.
        String link = null;
        for (int i = 0; i < 100 && link == null; i++) {
            for (String line : Backend.outbox()) {
                JSONObject mail = new JSONObject(line);
                Matcher m = Pattern.compile("http\\S+verify_email\\S+").matcher(mail.getString("text"));
                if (mail.getString("to").equals(newEmail) && m.find()) {
                    link = m.group();
                }
            }
            Thread.sleep(100);
        }
        // Redirects are not followed, so only the link itself is requested; getResponseCode is the
        // call that actually sends the request.
        HttpURLConnection open = (HttpURLConnection) new URL(link).openConnection();
        open.setInstanceFollowRedirects(false);
        open.getResponseCode();

        // The captured intent is started and accepted; the test waits up to 20 s for the screen to
        // finish, then expects RESULT_OK and a local user that is verified and holds the new
        // address.
        VerifyEmailActivity verifyEmail = Host.start(VerifyEmailActivity.class, verify);
        verifyEmail.onOptionsItemSelected(new RoboMenuItem(R.id.action_accept));
        Host.idleUntil(verifyEmail::isFinishing, 20000);
        assertEquals(Activity.RESULT_OK, shadowOf(verifyEmail).getResultCode());
        assertTrue(Utils.getCurrentUser(context).isEmailVerified());
        assertEquals(newEmail, Utils.getCurrentUser(context).getEmail());
    }

    @Test
    public void anAdministratorInvitesByEmail() throws Exception {
        // The administrator account must see the invite entry enabled; its click listener starts
        // SendInvitationActivity, whose intent Host.nextStarted captures and Host.start launches.
        Host.signedIn("admin", "adminpass");
        PreferenceFragment team = page(SettingsActivity.TeamPreferenceFragment.class);
        Preference invite = pref(team, R.string.prefs_key_team_invite_member);
        assertTrue(invite.isEnabled());
        invite.getOnPreferenceClickListener().onPreferenceClick(invite);
        SendInvitationActivity send = Host.start(SendInvitationActivity.class, Host.nextStarted(team.getActivity(), SendInvitationActivity.class));

        ((EditText) send.findViewById(R.id.edit_text_email)).setText("nobody");
        // "nobody" fails e-mail validation, so sending sets the error_invalid_email error on the
        // field.
        send.findViewById(R.id.button_send).performClick();
        assertEquals(send.getString(R.string.error_invalid_email), String.valueOf(((EditText) send.findViewById(R.id.edit_text_email)).getError()));

        // A fresh random address, so exactly one Invitation row can match after the send, which
        // must finish with RESULT_OK within 20 s.
        String email = "n" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        ((EditText) send.findViewById(R.id.edit_text_email)).setText(email);
        send.findViewById(R.id.button_send).performClick();
        Host.idleUntil(send::isFinishing, 20000);
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
        assertEquals(1, Backend.find("Invitation", new JSONObject().put("email", email)).length());
    }
}
