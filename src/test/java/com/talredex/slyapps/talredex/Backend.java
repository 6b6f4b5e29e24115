package com.talredex.slyapps.talredex;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: users on the local Parse Server and waiting for background callbacks.
 */
public class Backend {

    /** Unique per run, so that tests can tell their own users apart. */
    public static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    /** Grants the app's permissions and a connected network (Parse's saveEventually queue waits for one). */
    public static void grant(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Signs up a user of tipo "user" (then signed in) with nick, position (NaN: none) and fields given in pairs. */
    public static ParseUser signUp(String nick, double latitude, double longitude, Object... fields) throws ParseException {
        ParseUser user = new ParseUser();
        user.setUsername(nick + "_" + UUID.randomUUID());
        user.setPassword("secret");
        user.put("nick", nick);
        user.put("tipo", "user");
        if (!Double.isNaN(latitude))
            user.put("coordenadas", new ParseGeoPoint(latitude, longitude));
        for (int i = 0; i < fields.length; i += 2)
            user.put((String) fields[i], fields[i + 1]);
        user.signUp();
        return user;
    }

    /** A request to the backend's REST API with the master key; returns the answer's JSON text. */
    public static String master(String method, String path, String json) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        http.setRequestMethod(method);
        http.setRequestProperty("X-Parse-Application-Id", "talredex");
        http.setRequestProperty("X-Parse-Master-Key", "talredexMasterKey");
        http.setRequestProperty("Content-Type", "application/json");
        if (json != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(json.getBytes("UTF-8"));
            }
        }
        try (Scanner in = new Scanner(http.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    /** Makes sure the backend holds at least n users, adding plain ones 50 at a time. */
    public static void ensureUsers(int n) throws Exception {
        // A where clause makes the count exact (without one, PostgreSQL answers an estimate).
        String count = master("GET", "users?count=1&limit=0&where=%7B%22tipo%22%3A%22user%22%7D", null);
        int missing = n - Integer.parseInt(count.replaceAll("\\D", ""));
        while (missing > 0) {
            StringBuilder batch = new StringBuilder("{\"requests\":[");
            for (int i = 0; i < Math.min(missing, 50); i++)
                batch.append(i > 0 ? "," : "").append("{\"method\":\"POST\",\"path\":\"/parse/users\",\"body\":{\"username\":\"")
                        .append(UUID.randomUUID()).append("\",\"password\":\"secret\",\"nick\":\"filler\",\"tipo\":\"user\"}}");
            master("POST", "batch", batch.append("]}").toString());
            missing -= 50;
        }
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
