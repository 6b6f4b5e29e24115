/*
 * Checks FollowersActivity, which lists the users who follow the user whose objectId arrives in
 * the "userId" extra. Follow links are "favoritos" rows written straight to the backend before the
 * screen starts; the test then waits for the grid's adapter to fill, reads nicks and distances
 * from it, and checks that a refresh leaves the same two rows and that the back arrow closes the
 * screen.
 */
package com.talredex.slyapps.talredex.activities;

import android.content.Intent;
import android.widget.GridView;

import com.lvdoc.talredex.R;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.talredex.slyapps.talredex.Adapters.SwingersAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import static com.talredex.slyapps.talredex.Backend.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FollowersActivityTest {

    /**
     * One row per link, with userid as the follower and userfav as the followed user.
     */
    private static void follow(ParseUser follower, ParseUser followed) throws Exception {
        ParseObject row = new ParseObject("favoritos");
        row.put("userid", follower);
        row.put("userfav", followed);
        row.save();
    }

    @Test
    public void gridShowsFollowersOfTheUserWithDistanceAndRefreshesWithoutDuplicates() throws Exception {
        ParseUser star = signUp("star" + RUN, 41.0, -3.0);
        ParseUser ana = signUp("ana" + RUN, 40.0, -3.0);
        ParseUser bea = signUp("bea" + RUN, 40.1, -3.0);
        ParseUser me = signUp("me" + RUN, 40.0, -3.1);
        follow(ana, star);
        follow(bea, star);
        // me follows ana rather than star, so this link must not appear in star's list.
        follow(me, ana);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FollowersActivity.class).putExtra("userId", star.getObjectId());
        FollowersActivity activity = Robolectric.buildActivity(FollowersActivity.class, intent).setup().get();
        final GridView grid = activity.findViewById(R.id.gridview);
        final SwingersAdapter adapter = (SwingersAdapter) grid.getAdapter();
        waitFor(() -> adapter.getCount() == 2);
        // A map keyed by nick, because the test does not fix the order of the two followers.
        Map<String, Integer> shown = new HashMap<>();
        for (int i = 0; i < 2; i++)
            shown.put(adapter.getItem(i).getNick(), adapter.getItem(i).getdistance());
        // Distances count from me at 40.0, -3.1: ana is 0.1° of longitude away, about 8.5 km at
        // latitude 40; bea adds 0.1° north, about 14.0 km in a straight line; 50 m of tolerance
        // covers rounding.
        assertEquals(8526, shown.get("ana" + RUN), 50);
        assertEquals(14003, shown.get("bea" + RUN), 50);

        activity.onRefresh();
        waitFor(() -> adapter.getCount() == 2);
        // The pause and idle give a late second load time to arrive, so a count still at 2 shows
        // the refresh replaced the rows rather than appending them.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(2, adapter.getCount());

        activity.findViewById(R.id.arrow_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutUserIdTheScreenCloses() throws Exception {
        signUp("me" + RUN, 40.0, -3.1);
        // Only create() runs and no "userId" extra is given; the screen finishes already in
        // onCreate.
        FollowersActivity activity = Robolectric.buildActivity(FollowersActivity.class).create().get();
        assertTrue(activity.isFinishing());
    }
}
