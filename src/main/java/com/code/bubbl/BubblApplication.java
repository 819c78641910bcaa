package com.code.bubbl;

import android.app.Application;

import com.parse.Parse;

/**
 * Starts Parse with its local datastore, pointed at the server that the string resources name.
 */
public class BubblApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process, before Login asks ParseUser.getCurrentUser, so that session
        // lookup goes through the local datastore.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());
    }
}
