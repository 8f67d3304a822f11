/*
 * Stand-in for Intercom's push client (no registry serves the SDK): the token only goes to the log.
 */
package io.intercom.android.sdk.push;

import android.app.Application;
import android.util.Log;

public class IntercomPushClient {
    public void sendTokenToIntercom(Application application, String token) {
        Log.i("IntercomPushClient", "token " + token);
    }
}
