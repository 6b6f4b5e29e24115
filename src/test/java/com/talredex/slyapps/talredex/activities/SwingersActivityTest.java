/*
 * Drives SwingersActivity, the main grid, against the local backend. start builds the activity for
 * the signed-in user and waits for the grid's adapter to have rows; shown and nicks read whichever
 * adapter is attached now, since search and filters put in their own adapters and clearing or
 * resetting brings back the main one. The tests cover paging, search, the filter sheet, the limits
 * for a man without a purchase, start-up dialogs, position from LocationService and removing a
 * user through an activity result. tearDown clears the static App.activePurchaseUser, which one
 * test sets and which would otherwise carry over into later tests in the same process.
 */
package com.talredex.slyapps.talredex.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.lvdoc.talredex.R;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.talredex.slyapps.talredex.Adapters.SwingersAdapter;
import com.talredex.slyapps.talredex.App;
import com.talredex.slyapps.talredex.LocationService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static com.talredex.slyapps.talredex.Backend.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SwingersActivityTest {

    /**
     * Set by start() or by a test that builds the activity itself.
     */
    SwingersActivity activity;
    GridView grid;

    @After
    public void tearDown() {
        App.activePurchaseUser = false;
    }

    private void start() throws Exception {
        activity = Robolectric.buildActivity(SwingersActivity.class).setup().get();
        grid = activity.findViewById(R.id.gridview);
        // The first rows come from a background query, so start waits for them.
        waitFor(() -> grid.getAdapter().getCount() > 0);
    }

    private SwingersAdapter shown() {
        // Read anew on each call, as the attached adapter changes during a test.
        return (SwingersAdapter) grid.getAdapter();
    }

    private List<String> nicks() {
        List<String> nicks = new ArrayList<>();
        for (int i = 0; i < shown().getCount(); i++)
            nicks.add(shown().getItem(i).getNick());
        return nicks;
    }

    @Test
    public void gridShowsCurrentUserFirstThenOthersWithDistancePagesAndRefreshes() throws Exception {
        // At least 260 users guarantee more than one page of results.
        ensureUsers(260);
        signUp("ana" + RUN, 40.0, -3.0);
        signUp("bea" + RUN, 40.1, -3.0);
        ParseUser me = signUp("me" + RUN, 40.0, -3.1);
        start();

        // 201 rows are the signed-in user plus a first page of 200 others.
        assertEquals(201, shown().getCount());
        assertEquals(me.getObjectId(), shown().getItem(0).getobjid());
        // The user's own row comes first with distance 0.
        assertEquals(0, (int) shown().getItem(0).getdistance());
        // bea at about 14.0 km comes before ana at about 8.5 km, so the order is not nearest
        // first.
        assertEquals("bea" + RUN, shown().getItem(1).getNick());
        assertEquals(14003, shown().getItem(1).getdistance(), 50);
        assertEquals("ana" + RUN, shown().getItem(2).getNick());
        assertEquals(8526, shown().getItem(2).getdistance(), 50);

        // Scrolling to row 150 makes the grid load the next page.
        grid.setSelection(150);
        waitFor(() -> shown().getCount() > 201);
        grid.setSelection(0);
        waitFor(() -> grid.getFirstVisiblePosition() == 0);
        // Refreshing from the top goes back to the first page of 201 with the own row first.
        activity.onRefresh();
        waitFor(() -> shown().getCount() == 201);
        assertEquals(me.getObjectId(), shown().getItem(0).getobjid());
    }

    @Test
    public void searchByNickLiveFromThreeLettersOrByKeyClearAndBack() throws Exception {
        signUp("zoe" + RUN, 40.0, -3.0);
        signUp("me" + RUN, 40.0, -3.1);
        start();
        SwingersAdapter main = shown();
        activity.findViewById(R.id.search_button).performClick();
        EditText search = activity.findViewById(R.id.edSearchSwingers);
        assertEquals(View.VISIBLE, search.getVisibility());

        // Two letters do not search yet, but already show the clear button.
        search.setText("zo");
        assertSame(main, grid.getAdapter());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clear_search_button).getVisibility());

        // The full nick in upper case finds exactly that user, so search ignores case and runs as
        // text is typed.
        search.setText(("zoe" + RUN).toUpperCase());
        waitFor(() -> grid.getAdapter() != main && grid.getAdapter().getCount() == 1);
        assertEquals("zoe" + RUN, shown().getItem(0).getNick());

        activity.findViewById(R.id.clear_search_button).performClick();
        waitFor(() -> grid.getAdapter() == main);

        search.setText("zo");
        // The keyboard's search action searches even with only two letters.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> grid.getAdapter() != main && nicks().contains("zoe" + RUN));

        // The back arrow leaves search: main adapter back, search box gone and title shown.
        activity.findViewById(R.id.arrow_back).performClick();
        waitFor(() -> grid.getAdapter() == main);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title).getVisibility());
        assertEquals(View.GONE, search.getVisibility());
    }

    @Test
    public void filterSheetAppliesGroupsAgesAndDistanceThenResets() throws Exception {
        // From me at 40.0, -3.1: couple is 0.01° north, about 1.1 km; woman, man and old 0.02°,
        // about 2.2 km; far 2°, about 222 km.
        signUp("couple" + RUN, 40.01, -3.1, "type", "couple", "prefWoman", "bisexual", "prefMan", "hetero", "age", 30);
        signUp("woman" + RUN, 40.02, -3.1, "type", "woman", "prefWoman", "hetero", "age", 25);
        signUp("man" + RUN, 40.02, -3.1, "type", "man", "prefMan", "hetero", "age", 35);
        signUp("old" + RUN, 40.02, -3.1, "type", "woman", "prefWoman", "hetero", "age", 70);
        signUp("far" + RUN, 42.0, -3.1, "type", "woman", "prefWoman", "hetero", "age", 25);
        signUp("me" + RUN, 40.0, -3.1, "type", "couple");
        start();
        SwingersAdapter main = shown();

        activity.findViewById(R.id.fab).performClick();
        assertTrue(activity.showFilters);
        ((Switch) activity.findViewById(R.id.switch_single_men)).setChecked(false);
        // An age range of 18 to 60 drops old at 70.
        activity.listenerRangeAge.onRangeSeekBarValuesChanged(null, 18, 60);
        Switch km5 = activity.findViewById(R.id.switch_distance_5km);
        Switch km50 = activity.findViewById(R.id.switch_distance_50km);
        Switch km100 = activity.findViewById(R.id.switch_distance_100km);
        // The distance switches exclude each other: turning one on turns the others off.
        km5.setChecked(true);
        assertFalse(km50.isChecked() || km100.isChecked());
        km50.setChecked(true);
        assertFalse(km5.isChecked() || km100.isChecked());

        Switch hetero = activity.findViewById(R.id.switch_single_women_hetero);
        Switch bicurious = activity.findViewById(R.id.switch_single_women_bicurious);
        Switch bisexual = activity.findViewById(R.id.switch_single_women_bisexual);
        bicurious.setChecked(false);
        bisexual.setChecked(false);
        hetero.setChecked(false);
        // Turning off all three orientations is refused for the last one, so at least one stays
        // on.
        assertTrue("one orientation stays on", hetero.isChecked());

        // A second tap on the fab closes the sheet and applies it; the wait ends once a new
        // adapter is attached and refreshing has stopped.
        activity.findViewById(R.id.fab).performClick();
        assertFalse(activity.showFilters);
        waitFor(() -> grid.getAdapter() != main && !((android.support.v4.widget.SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        List<String> nicks = nicks();
        assertTrue(nicks.contains("couple" + RUN));
        assertTrue(nicks.contains("woman" + RUN));
        // man goes because single men are off, old because of age, far because of the 50 km limit.
        assertFalse(nicks.contains("man" + RUN));
        assertFalse(nicks.contains("old" + RUN));
        assertFalse(nicks.contains("far" + RUN));

        activity.findViewById(R.id.fab).performClick();
        activity.findViewById(R.id.chooseLocation).performClick();
        Intent maps = shadowOf(activity).getNextStartedActivityForResult().intent;
        MapsFilterActivity mapsFilter = Robolectric.buildActivity(MapsFilterActivity.class, maps).setup().get();
        mapsFilter.onBackPressed();
        // Leaving the map with back returns code 321, which sets no location.
        assertEquals(321, shadowOf(mapsFilter).getResultCode());
        shadowOf(activity).receiveResult(maps, 321, null);
        TextView place = activity.findViewById(R.id.locationSelected);
        assertEquals(activity.getString(R.string.no_location), place.getText().toString());
        Bundle args = new Bundle();
        args.putParcelable("latlngLocation", new LatLng(42.0, -3.1));
        // Code 123 with a place name and LatLng moves the centre to 42.0, -3.1, where far is, so
        // far shows at distance 0 and woman, about 222 km away, drops out.
        shadowOf(activity).receiveResult(maps, 123, new Intent().putExtra("searchLocation", "Soria").putExtra("bundle", args));
        assertEquals("Soria", place.getText().toString());
        activity.findViewById(R.id.fab).performClick();
        waitFor(() -> nicks().contains("far" + RUN));
        assertFalse(nicks().contains("woman" + RUN));
        assertEquals(0, (int) shown().getItem(nicks().indexOf("far" + RUN)).getdistance());

        // Reset brings back the main adapter, clears the filter flag and restores the 100 km and
        // single-men defaults.
        activity.findViewById(R.id.resetFilter).performClick();
        waitFor(() -> grid.getAdapter() == main && main.getCount() > 1);
        assertFalse(activity.swingersFilterActive);
        assertTrue(km100.isChecked() && ((Switch) activity.findViewById(R.id.switch_single_men)).isChecked());
    }

    @Test
    public void manWithoutPurchaseGetsNinetySixUsersCountPopupAndPremiumPopup() throws Exception {
        ensureUsers(120);
        signUp("me" + RUN, 40.0, -3.1, "type", "man");
        start();
        // A man without a purchase sees 96 rows although the backend holds at least 120 users.
        assertEquals(96, shown().getCount());

        grid.setSelection(95);
        // Scrolling to the last row shows a popup tagged "popupNumberUser".
        waitFor(() -> activity.findViewById(R.id.coordinatorLayout).findViewWithTag("popupNumberUser") != null);

        // Back closes that popup; the fab then opens the premium popup instead of the filters.
        activity.onBackPressed();
        activity.findViewById(R.id.fab).performClick();
        assertTrue(activity.statePopup);
        assertFalse(activity.showFilters);
        activity.popupPremium.popup_action.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), next.getComponent().getClassName());

        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, next).setup().get();
        // Subscribing leaves no purchase and shows the not-available text in this environment.
        premium.findViewById(R.id.subscribe_button).performClick();
        assertFalse(App.activePurchaseUser);
        assertEquals(activity.getString(R.string.premium_not_available), ((TextView) premium.findViewById(R.id.premium_text)).getText().toString());

        activity.onBackPressed();
        // With a purchase the fab opens the filters.
        App.activePurchaseUser = true;
        activity.findViewById(R.id.fab).performClick();
        assertTrue(activity.showFilters);
    }

    @Test
    public void startUpShowsPendingDialogLinksInstallationAndMakesGalleryRole() throws Exception {
        // A user with pending true gets the pending dialog at start.
        final ParseUser me = signUp("me" + RUN, 40.0, -3.1, "pending", true);
        start();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.user_pending), shadowOf(dialog).getMessage().toString());

        final String where = "installations?where=" + java.net.URLEncoder.encode("{\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + me.getObjectId() + "\"}}", "UTF-8");
        // The installation must point to the user; the REST query is polled because linking
        // happens in the background.
        waitFor(() -> master("GET", where, null).contains("installationId"));
        // The gallery role for the user is also made during start-up.
        waitFor(() -> ParseRole.getQuery().whereEqualTo("name", "gallery_" + me.getObjectId()).count() == 1);
    }

    @Test
    public void deletedUserGetsDialogWhoseOkSignsOutAndRestarts() throws Exception {
        ParseUser me = signUp("me" + RUN, 40.0, -3.1);
        // The user is deleted on the server while the local session remains, so the screen starts
        // as that user.
        master("DELETE", "users/" + me.getObjectId(), null);
        activity = Robolectric.buildActivity(SwingersActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.user_deleted), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the OK tap, which signs out and starts KillerActivity.
        ShadowLooper.idleMainLooper();
        assertNull(ParseUser.getCurrentUser());
        assertEquals(KillerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void positionComesFromLocationServiceWhenNoneIsStored() throws Exception {
        signUp("ana" + RUN, 40.0, -3.0);
        // NaN stores no position, so other rows have no distance at first.
        signUp("me" + RUN, Double.NaN, 0);
        start();
        // Row 1 is used because row 0 is the user's own row.
        assertNull(shown().getItem(1).getdistance());

        // Robolectric only records service starts, so the service is built and started by hand.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.0);
        here.setLongitude(-3.1);
        // A simulated GPS fix at 40.0, -3.1 gives the user a position; ana then shows at about 8.5
        // km.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        waitFor(() -> shown().getItem(1).getdistance() != null);
        assertEquals("ana" + RUN, shown().getItem(1).getNick());
        assertEquals(8526, shown().getItem(1).getdistance(), 50);
    }

    @Test
    public void resultOf112RemovesThatUser() throws Exception {
        ParseUser dropped = signUp("dropped" + RUN, 40.0, -3.0);
        signUp("me" + RUN, 40.0, -3.1);
        start();
        assertTrue(nicks().contains("dropped" + RUN));

        // The result is handled at once, so the row is gone without waiting and the user's own row
        // stays first.
        activity.onActivityResult(112, 123, new Intent().putExtra("userId", dropped.getObjectId()));
        assertFalse(nicks().contains("dropped" + RUN));
        assertEquals("me" + RUN, shown().getItem(0).getNick());
    }
}
