/*
 * Exercises the app's Parse layer against the local backend under Robolectric. Each test signs up
 * users named with the per-run suffix from Backend, calls a ParseImpl method that answers through
 * a callback, and blocks in waitFor until that callback sets a flag. The filter helper keeps only
 * nicks ending in the suffix, so users left by other runs or tests do not change the asserted
 * lists. The role test then checks the server directly with a plain Parse query.
 */
package com.talredex.slyapps.talredex.Parse;

import com.parse.ParseException;
import com.parse.ParseRole;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.talredex.slyapps.talredex.Backend.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ParseImplTest {

    /** Nicks of this run's users that the filter query returns. */
    private List<String> filter(int ageMin, int ageMax, String coupleWomen, String coupleMen, String singleWomen, String singleMen, String distance) throws Exception {
        // The list and the one-element flag array are final so the callback lambda can capture and
        // change them.
        final List<String> nicks = new ArrayList<>();
        final boolean[] done = {false};
        // The two 10.0 arguments equal the position given to "me" and "couple" below, so the
        // distance filters are measured from there.
        ParseImpl.getInstance().getUsersFilterInBackground(0, 200, 10.0, 10.0, ageMin, ageMax, coupleWomen, coupleMen, singleWomen, singleMen, distance,
                (List<ParseUser> users, ParseException e) -> {
                    // An error from the server fails the test inside the callback, before the flag
                    // is set.
                    assertNull(e);
                    for (ParseUser user : users)
                        if (user.getString("nick").endsWith(RUN))
                            nicks.add(user.getString("nick").replace(RUN, ""));
                    done[0] = true;
                });
        // waitFor idles the main looper between checks, which lets the Parse callback run.
        waitFor(() -> done[0]);
        // Sorting makes the comparison independent of the order the server returns.
        java.util.Collections.sort(nicks);
        return nicks;
    }

    @Test
    public void filterQueryKeepsEnabledGroupsAgesAndDistances() throws Exception {
        // Distances from 10.0, 10.0: coupleHetero sits 0.01° east, about 1.1 km; woman 0.3° north,
        // about 33 km; man 1° north, about 111 km.
        signUp("couple" + RUN, 10.0, 10.0, "type", "couple", "prefWoman", "hetero", "prefMan", "bisexual", "age", 30);
        signUp("coupleHetero" + RUN, 10.0, 10.01, "type", "couple", "prefWoman", "hetero", "prefMan", "hetero", "age", 30);
        signUp("woman" + RUN, 10.3, 10.0, "type", "woman", "prefWoman", "bicurious", "age", 45);
        signUp("man" + RUN, 11.0, 10.0, "type", "man", "prefMan", "hetero", "age", 20);
        // "me" is signed up last and so is the current user; it matches the couple settings in the
        // first query yet never appears, so the query leaves out the signed-in user.
        signUp("me" + RUN, 10.0, 10.0, "type", "couple", "prefWoman", "hetero", "prefMan", "bisexual", "age", 30);

        // coupleHetero is dropped because its prefMan "hetero" is not in the couple-men list
        // "bisexual"; woman passes through "bicurious" and man through "hetero".
        assertEquals(List.of("couple", "man", "woman"), filter(18, 100, "hetero", "bisexual", "bicurious,bisexual", "hetero", ""));
        assertEquals(List.of("man", "woman"), filter(18, 100, "", "", "bicurious", "hetero", ""));
        // With "hetero,bisexual" coupleHetero now passes, and empty single lists keep woman and
        // man out.
        assertEquals(List.of("couple", "coupleHetero"), filter(18, 100, "hetero", "hetero,bisexual", "", "", ""));
        // The 25–40 range drops woman (45) and man (20).
        assertEquals(List.of("couple"), filter(25, 40, "hetero", "bisexual", "bicurious", "hetero", ""));
        // 50 km keeps woman at about 33 km and drops man at about 111 km.
        assertEquals(List.of("couple", "woman"), filter(18, 100, "hetero", "bisexual", "bicurious", "hetero", "50km"));
        assertEquals(List.of("couple"), filter(18, 100, "hetero", "bisexual", "bicurious", "hetero", "5km"));
        // An empty list turns a group off rather than matching everyone, so all four empty return
        // nothing.
        assertEquals(List.of(), filter(18, 100, "", "", "", "", ""));
    }

    @Test
    public void galleryRoleIsMadeOnceReadableByAll() throws Exception {
        ParseUser me = signUp("me" + RUN, 10.0, 10.0);
        // The second pass shows that asking again still succeeds; the count of one below shows it
        // adds no second role.
        for (int i = 0; i < 2; i++) {
            final Exception[] result = {null};
            final boolean[] done = {false};
            ParseImpl.getInstance().createGalleryRole(e -> { result[0] = e; done[0] = true; });
            waitFor(() -> done[0]);
            assertNull(result[0]);
        }
        List<ParseRole> roles = ParseRole.getQuery().whereEqualTo("name", "gallery_" + me.getObjectId()).find();
        assertEquals(1, roles.size());
        assertTrue(roles.get(0).getACL().getPublicReadAccess());
        assertTrue(roles.get(0).getACL().getWriteAccess(me));
        assertFalse(roles.get(0).getACL().getPublicWriteAccess());
    }
}
