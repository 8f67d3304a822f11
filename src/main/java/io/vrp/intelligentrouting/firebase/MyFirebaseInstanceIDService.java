/*
 * Receives each refreshed Firebase Cloud Messaging token and forwards it to both Parse and
 * Intercom, so pushes from either service can reach this device. onTokenRefresh reads the current
 * token and hands it to sendTokenToServices, which updates Parse first and then Intercom.
 */
package io.vrp.intelligentrouting.firebase;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.parse.ParseInstallation;

import io.intercom.android.sdk.push.IntercomPushClient;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    private final IntercomPushClient intercomPushClient = new IntercomPushClient();

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        sendTokenToServices( refreshedToken );
    }

    private void sendTokenToServices(String refreshedToken) {
        sendTokenToParse( refreshedToken );
        sendTokenToIntercom( refreshedToken );
    }

    private void sendTokenToParse(String token) {
        ParseInstallation.getCurrentInstallation().put("fcmToken", token);
        // saveEventually queues the save, so the token still reaches Parse if the device is
        // offline when the token refreshes.
        ParseInstallation.getCurrentInstallation().saveEventually();
    }

    private void sendTokenToIntercom(String refreshedToken) {
        intercomPushClient.sendTokenToIntercom(getApplication(), refreshedToken);
    }
}
