/*
 * Registers a user with Intercom by id and email, then attaches a company built from the company
 * id and, when one is given, its name. The ParseUser overload takes the object id, email and
 * company field from the Parse user.
 */
package io.vrp.intelligentrouting.common;

import com.parse.ParseUser;

import io.intercom.android.sdk.Company;
import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

public class IntercomHelper {

    public static void registerIdentifiedUser(ParseUser currentUser) {
        registerIdentifiedUser(currentUser.getObjectId(), currentUser.getEmail(), currentUser.getString("company"), null);
    }

    public static void registerIdentifiedUser(String userId, String email, String companyId, String companyName) {
        Registration registration = Registration.create().withUserId(userId).withEmail(email);
        Intercom.client().registerIdentifiedUser(registration);

        // With a null companyName, the company carries only its id.
        Company.Builder companyBuilder = new Company.Builder().withCompanyId(companyId);
        if (companyName != null) companyBuilder.withName(companyName).build();

        UserAttributes userAttributes = new UserAttributes.Builder()
                .withCompany(companyBuilder.build())
                .build();
        Intercom.client().updateUser(userAttributes);
    }
}
