package com.talredex.slyapps.talredex;

import android.Manifest;
import android.app.Application;

import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: users on the local Parse Server and waiting for background callbacks.
 */
public class Backend {

    /** Unique per run, so that tests can tell their own users apart. */
    public static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    public static void grant() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Signs up a user of tipo "user" (then signed in) with nick, position and fields given in pairs. */
    public static ParseUser signUp(String nick, double latitude, double longitude, Object... fields) throws ParseException {
        ParseUser user = new ParseUser();
        user.setUsername(nick + "_" + UUID.randomUUID());
        user.setPassword("secret");
        user.put("nick", nick);
        user.put("tipo", "user");
        user.put("coordenadas", new ParseGeoPoint(latitude, longitude));
        for (int i = 0; i < fields.length; i += 2)
            user.put((String) fields[i], fields[i + 1]);
        user.signUp();
        return user;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
