/*
 * Connects the Parse SDK when the process starts, using the application id, client key and server
 * URL read from the manifest's meta-data.
 */
package com.talredex.slyapps.talredex;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.parse.Parse;

/**
 * Application: connects Parse with the settings of the manifest's meta-data.
 */
public class App extends Application {

    /**
     * True only when the store confirms a purchase.
     */
    public static boolean activePurchaseUser = false;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The meta-data comes from this app's own manifest, so the three keys must be declared
            // there for the values to be set.
            Bundle settings = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            Parse.initialize(new Parse.Configuration.Builder(this)
                    .applicationId(settings.getString("com.parse.APPLICATION_ID"))
                    .clientKey(settings.getString("com.parse.CLIENT_KEY"))
                    .server(settings.getString("com.parse.SERVER_URL"))
                    .build());
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the error is only printed and Parse is left
            // uninitialised, so later Parse calls cannot reach the server.
            e.printStackTrace();
        }
    }
}
