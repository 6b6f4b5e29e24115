/*
 * Launches the activity the manifest marks as launcher for a fixed demo account, waits for its
 * grid to fill from the backend and prints each row's nick and distance. Login comes first because
 * the screen reads the current Parse user when it starts; if login fails, the sign-up both creates
 * the account and leaves it signed in.
 */
package com.talredex.slyapps.talredex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.lvdoc.talredex.R;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.talredex.slyapps.talredex.Data.SwingerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would (the manifest's Application and launcher activity) for the
 * demo user of the local backend, signed up there if missing, and prints the main grid.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        
        try {
            // Any ParseException leads to a sign-up; if the name exists with another password,
            // signUp throws and the run fails.
            ParseUser.logIn("demo", "demo");
        } catch (ParseException e) {
            ParseUser demo = new ParseUser();
            demo.setUsername("demo");
            demo.setPassword("demo");
            demo.put("nick", "demo");
            demo.put("tipo", "user");
            demo.put("type", "couple");
            // A stored position lets the other rows get a distance; rows without one print "-"
            // below.
            demo.put("coordenadas", new ParseGeoPoint(40.4168, -3.7038));
            demo.signUp();
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Taking the class from the launch intent follows whichever activity the manifest names,
        // instead of a fixed class.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the activity through create, start and resume, as a launch from the home
        // screen would.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        final GridView grid = activity.findViewById(R.id.gridview);
        // The grid's rows arrive through a background query, so the count is polled while the main
        // looper is idled.
        Backend.waitFor(() -> grid.getAdapter().getCount() > 0);
        ListAdapter adapter = grid.getAdapter();
        System.out.println("Main screen (" + launcher.getSimpleName() + ") for demo: " + adapter.getCount() + " users");
        for (int i = 0; i < adapter.getCount(); i++) {
            SwingerData item = (SwingerData) adapter.getItem(i);
            System.out.println(item.getNick() + "  " + (item.getdistance() == null ? "-" : item.getdistance() + " m"));
        }
    }
}
