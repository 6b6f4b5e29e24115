/*
 * Checks SwingersActivity's menu button and its behaviour with nobody signed in. The popup menu
 * must hold exactly one item per screen, in a fixed order, each starting that screen, and a main
 * screen started without a Parse user must hand off to KillerActivity with flags that empty the
 * task, which then finishes itself.
 */
package com.talredex.slyapps.talredex.activities;

import android.content.Intent;
import android.view.Menu;

import com.android.internal.view.menu.MenuBuilder;
import com.lvdoc.talredex.R;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import static com.talredex.slyapps.talredex.Backend.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuAndRestartTest {

    @Test
    public void menuButtonOpensTheOtherScreens() throws Exception {
        ParseUser me = signUp("me" + RUN, 40.0, -3.1);
        SwingersActivity activity = Robolectric.buildActivity(SwingersActivity.class).setup().get();
        activity.findViewById(R.id.menu_button).performClick();
        // Robolectric keeps the last popup shown, which is the one the button just opened.
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();

        Class<?>[] screens = {FiltroActivity.class, SwingerBookNewItemActivity.class, newswbpartnerActivity.class, FollowersActivity.class, PremiumActivity.class};
        // The item count and order must match the screens array, so an added or moved item fails
        // here.
        assertEquals(screens.length, menu.size());
        for (int i = 0; i < screens.length; i++) {
            ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // The followers screen is the only one given a "userId", and it must be the signed-in
            // user's own id.
            if (screens[i] == FollowersActivity.class)
                assertEquals(me.getObjectId(), started.getStringExtra("userId"));
        }
    }

    @Test
    public void withoutUserTheMainScreenEmptiesTheTaskThroughKillerActivity() throws Exception {
        // Logging out before the activity is built leaves it with no current user during onCreate.
        ParseUser.logOut();
        SwingersActivity activity = Robolectric.buildActivity(SwingersActivity.class).create().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(KillerActivity.class.getName(), started.getComponent().getClassName());
        // Both flags are compared exactly: NEW_TASK together with CLEAR_TASK removes every
        // activity already in the task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());

        // KillerActivity built from the very intent the main screen sent finishes during create.
        KillerActivity killer = Robolectric.buildActivity(KillerActivity.class, started).create().get();
        assertTrue(killer.isFinishing());
    }
}
