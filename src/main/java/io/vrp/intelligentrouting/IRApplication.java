/*
 * Runs once per process in Application.onCreate, before any activity or service starts, so Parse
 * calls elsewhere find the client already configured with the id, key and server from string
 * resources.
 */
package io.vrp.intelligentrouting;

import android.app.Application;

import com.parse.Parse;

/*
 Starts the Parse client with the server that res/values/settings.xml names.
 */
public class IRApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
    }
}
