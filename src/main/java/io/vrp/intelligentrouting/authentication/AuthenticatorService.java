package io.vrp.intelligentrouting.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/*
 Hands the account authenticator to Android's account manager.
 */
public class AuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new AccountAuthenticator(this).getIBinder();
    }
}
