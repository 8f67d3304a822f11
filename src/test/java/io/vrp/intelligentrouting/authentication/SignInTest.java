/*
 * Robolectric tests of the start-up gate against the seeded driver, each starting from Host.reset
 * and ending with Host.tearDown. A good sign-in must add exactly one account and lead the gate to
 * store the user, company, logging device, delivery types, tags and files, then start the location
 * logger service. An empty field or a wrong password must show an error and add no account.
 */
package io.vrp.intelligentrouting.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import io.vrp.intelligentrouting.Host;
import io.vrp.intelligentrouting.MainActivity;
import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.LoggingDevice;
import io.vrp.intelligentrouting.db.models.User;
import io.vrp.intelligentrouting.location_logger_service.LocationLoggerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start-up gate, through the stand-in back end (seeded driver). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    /**
     * Counts every row of the table, with no selection, through the application's resolver; the
     * cursor is closed on return.
     */
    private int count(android.net.Uri table) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void signInReachesTheMainScreenWithUserCompanyAndDevice() {
        MainActivity main = Host.launch();
        SignInActivity signIn = Host.openSignIn(main);
        // The email is used to sign in, yet the stored user name below is "driver".
        Host.signIn(signIn, "driver@example.com", "driverpass");
        assertEquals(1, AccountManager.get(main).getAccountsByType(Host.ACCOUNT_TYPE).length);

        Host.awaitGate(main);
        User user = Utils.getCurrentUser(main);
        assertEquals("driver", user.getUserName());
        assertEquals("Acme Deliveries", user.getCompany(main).getDisplayName());
        LoggingDevice device = Utils.getCurrentLoggingDevice(main);
        assertNotNull(device);
        // The seeded company gives two delivery types, and at least one tag and one file row.
        assertEquals(2, Utils.getCurrentDeliveryTypes(main).size());
        assertTrue(count(IRContract.TAG_CONTENT_URI) >= 1);
        assertTrue(count(IRContract.FILE_CONTENT_URI) >= 1);

        // The gate's service start is the next one recorded on the application.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationLoggerService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void emptyFieldOrWrongPasswordShowsAnErrorAndAddsNoAccount() {
        SignInActivity signIn = Host.openSignIn(Host.launch());
        // An empty user name is caught on the field with the required-field error.
        Host.signIn(signIn, "", "driverpass");
        assertEquals(signIn.getString(R.string.error_field_required),
                String.valueOf(((TextView) signIn.findViewById(R.id.edit_text_user_name)).getError()));

        // A wrong password fills the error view with the message instead, and the account list
        // stays empty.
        Host.signIn(signIn, "driver", "wrong-password");
        TextView error = signIn.findViewById(R.id.error_text);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Invalid username/password.", error.getText().toString());
        assertEquals(0, AccountManager.get(signIn).getAccountsByType(Host.ACCOUNT_TYPE).length);
    }
}
