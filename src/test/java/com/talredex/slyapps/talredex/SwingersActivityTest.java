package com.talredex.slyapps.talredex;

import android.widget.GridView;

import com.parse.ParseUser;
import com.talredex.slyapps.talredex.Adapters.SwingersAdapter;
import com.talredex.slyapps.talredex.activities.SwingersActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.talredex.slyapps.talredex.Backend.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SwingersActivityTest {

    @Before
    public void setUp() {
        grant();
    }

    @Test
    public void gridShowsCurrentUserFirstThenOthersWithDistance() throws Exception {
        signUp("ana" + RUN, 40.0, -3.0);
        signUp("bea" + RUN, 40.1, -3.0);
        ParseUser me = signUp("me" + RUN, 40.0, -3.1);

        final SwingersActivity activity = Robolectric.buildActivity(SwingersActivity.class).setup().get();
        final GridView grid = activity.findViewById(com.lvdoc.talredex.R.id.gridview);
        waitFor(() -> grid.getAdapter().getCount() >= 3);
        SwingersAdapter adapter = (SwingersAdapter) grid.getAdapter();

        assertEquals(me.getObjectId(), adapter.getItem(0).getobjid());
        assertEquals("bea" + RUN, adapter.getItem(1).getNick());
        assertEquals("ana" + RUN, adapter.getItem(2).getNick());
        assertEquals(8526, adapter.getItem(2).getdistance(), 100);
        assertEquals(14003, adapter.getItem(1).getdistance(), 50);
    }
}
