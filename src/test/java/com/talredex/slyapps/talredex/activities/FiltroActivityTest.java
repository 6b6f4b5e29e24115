/*
 * Checks that FiltroActivity fills its spinners from the "swPrefs" shared preferences and that the
 * save menu item writes every spinner back, sets "filtroflag" to "1", starts SwingersActivity and
 * finishes. The preferences are committed before the activity is built, so they are in place when
 * its creation reads them.
 */
package com.talredex.slyapps.talredex.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Spinner;

import com.lvdoc.talredex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.talredex.slyapps.talredex.Backend.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FiltroActivityTest {

    @Test
    public void spinnersRestoreSavedValuesAndGuardarSavesAllAndOpensMainScreen() throws Exception {
        signUp("me" + RUN, 40.0, -3.1);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("swPrefs", Context.MODE_PRIVATE);
        // "Atlético" is the men's form: the women's build list lacks it, so the blank entry shows.
        prefs.edit().putString("hedad", "26-30").putString("mcomp", "Atlético").putString("region", "Galicia").commit();

        FiltroActivity activity = Robolectric.buildActivity(FiltroActivity.class).setup().get();
        Spinner menAge = activity.findViewById(R.id.fpsphedad);
        Spinner womenBuild = activity.findViewById(R.id.fpspmcomplex);
        Spinner region = activity.findViewById(R.id.fpspregion);
        assertEquals(8, menAge.getCount());
        // The saved "hedad" value is selected among the spinner's eight entries.
        assertEquals("26-30", menAge.getSelectedItem());
        assertEquals(0, womenBuild.getSelectedItemPosition());
        assertEquals("Galicia", region.getSelectedItem());

        // Position 2 in the women's build and preference spinners holds "Atlética" and
        // "Bicuriosa", as the saved values below show.
        womenBuild.setSelection(2);
        ((Spinner) activity.findViewById(R.id.fpspmpref)).setSelection(2);
        // clickMenuItem runs the same handler as tapping the save action in the toolbar.
        shadowOf(activity).clickMenuItem(R.id.action_guardar);

        assertEquals("Atlética", prefs.getString("mcomp", null));
        assertEquals("Bicuriosa", prefs.getString("mpref", null));
        // A restored value that was not touched is written back unchanged.
        assertEquals("26-30", prefs.getString("hedad", null));
        // A spinner left on its blank entry is saved as an empty string, not left out of the
        // preferences.
        assertEquals("", prefs.getString("hpref", null));
        assertEquals("1", prefs.getString("filtroflag", null));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SwingersActivity.class.getName(), next.getComponent().getClassName());
        // The filter screen closes itself once it has started the main screen.
        assertTrue(activity.isFinishing());
    }
}
