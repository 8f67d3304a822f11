/*
 * Robolectric tests of sign-up, joining a team once invited, and password reset, each against the
 * app's back end, starting from Host.reset and ending with Host.tearDown. Activities are started
 * from the intents their callers recorded, and results are passed back by hand with receiveResult.
 * Asynchronous steps are awaited by polling with Host.idleUntil under a time limit.
 */
package io.vrp.intelligentrouting.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import io.vrp.intelligentrouting.Backend;
import io.vrp.intelligentrouting.Host;
import io.vrp.intelligentrouting.MainActivity;
import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.Utils;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-up, joining a team and password reset, through the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * JUnit builds a new instance per test, so each test signs up with its own random user name
     * and matching email.
     */
    private final String name = "u" + UUID.randomUUID().toString().substring(0, 8);
    private final String email = name + "@example.com";

    @Before
    public void setUp() {
        Host.reset();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void signUpAddsTheAccountAndATeamlessUserJoinsOnceInvited() throws Exception {
        MainActivity main = Host.launch();
        SignInActivity signIn = Host.openSignIn(main);
        signIn.findViewById(R.id.button_sign_up).performClick();
        Intent signUpIntent = shadowOf(signIn).getNextStartedActivity();
        CreateUserActivity signUp = Host.start(CreateUserActivity.class, signUpIntent);
        type(signUp, R.id.edit_text_user_name, name);
        type(signUp, R.id.edit_text_email, email);
        type(signUp, R.id.edit_text_password, "secret1");
        signUp.findViewById(R.id.button_sign_up).performClick();
        // Sign-up finishes the screen only after the back end answers, polled for up to twenty
        // seconds.
        Host.idleUntil(signUp::isFinishing, 20000);
        shadowOf(signIn).receiveResult(signUpIntent, shadowOf(signUp).getResultCode(), shadowOf(signUp).getResultIntent());
        // The account added is named after the user name, not the email.
        assertEquals(name, AccountManager.get(main).getAccountsByType(Host.ACCOUNT_TYPE)[0].name);

        // in no team yet: the gate asks the user to join one
        Host.idleUntil(() -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && JoinTeamActivity.class.getName().equals(next.getComponent().getClassName());
        }, 30000);
        Intent joinIntent = shadowOf(main).getNextStartedActivity();
        JoinTeamActivity join = Host.start(JoinTeamActivity.class, joinIntent);
        // Before any invite the first send must fail and show the error text.
        join.findViewById(R.id.button_send).performClick();
        Host.idleUntil(() -> join.findViewById(R.id.error_text).getVisibility() == android.view.View.VISIBLE, 20000);

        // the administrator invites the user's email
        Backend.invite(email);

        join.findViewById(R.id.button_send).performClick();
        Host.idleUntil(join::isFinishing, 20000);
        // Passing the join result back lets the gate continue, and the user ends up in the
        // inviting company.
        shadowOf(main).receiveResult(joinIntent, shadowOf(join).getResultCode(), null);
        Host.awaitGate(main);
        assertEquals("Acme Deliveries", Utils.getCurrentUser(main).getCompany(main).getDisplayName());
    }

    /**
     * A badly formed email is rejected on the field at once, without idling; a valid one puts a
     * reset mail in the outbox.
     */
    @Test
    public void passwordResetMailsTheLinkAndKeepsTheSignInExtras() throws Exception {
        SignInActivity signIn = Host.openSignIn(Host.launch());
        signIn.findViewById(R.id.button_recover_password).performClick();
        Intent resetIntent = shadowOf(signIn).getNextStartedActivity();
        ResetPasswordActivity reset = Host.start(ResetPasswordActivity.class, resetIntent);

        type(reset, R.id.edit_text_email, "not an email");
        reset.findViewById(R.id.button_send).performClick();
        assertEquals(reset.getString(R.string.error_invalid_email), String.valueOf(((EditText) reset.findViewById(R.id.edit_text_email)).getError()));

        // The outbox size is taken first so that only growth past it counts as the new mail.
        int before = Backend.outbox().size();
        type(reset, R.id.edit_text_email, "driver@example.com");
        reset.findViewById(R.id.button_send).performClick();
        Host.idleUntil(() -> {
            // Any exception from the outbox is rethrown unchecked so the poll's condition can fail
            // the test.
            try {
                return Backend.outbox().size() > before;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 20000);
        // The newest mail is the last one in the outbox.
        String mail = Backend.outbox().get(Backend.outbox().size() - 1);
        assertTrue(mail.contains("driver@example.com") && mail.contains("request_password_reset"));
        // The result still carries the authenticator response extra that reached the sign-in
        // screen.
        assertTrue(shadowOf(reset).getResultIntent().hasExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
    }
}
