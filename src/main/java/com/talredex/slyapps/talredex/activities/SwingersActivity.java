/*
 * Shows a grid of other users' profiles, loaded page by page from Parse, with a bottom-sheet
 * filter panel and a toolbar name search that both show results through a second adapter. onCreate
 * binds views and listeners, onStart measures the collapsible filter sections, and onReady
 * refreshes the current user, resolves their location from stored coordinates or a LocationService
 * broadcast, and starts the first load. Three loaders (getSwingers, getSwingersFilter,
 * searchSwingers) each keep their own loading flag and end-of-data flag, and the scroll listener
 * reads those flags to request the next page. Accounts whose type is "man" while
 * App.activePurchaseUser is false get a list capped at itemsNonSubscription items and a premium
 * popup in place of the filter panel. Distances and the address label come from myLocation, or
 * from latLngSelected once a filter location has been picked.
 */
package com.talredex.slyapps.talredex.activities;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.lvdoc.talredex.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.talredex.slyapps.talredex.Adapters.SwingersAdapter;
import com.talredex.slyapps.talredex.App;
import com.talredex.slyapps.talredex.Data.SwingerData;
import com.talredex.slyapps.talredex.LocationService;
import com.talredex.slyapps.talredex.Parse.ParseImpl;
import com.talredex.slyapps.talredex.Utils.CustomAnimationFilter;
import com.talredex.slyapps.talredex.Utils.GooglePlayHelper;
import com.talredex.slyapps.talredex.Utils.LocationManagerChecker;
import com.talredex.slyapps.talredex.Utils.Snackbars;
import com.talredex.slyapps.talredex.Utils.SystemHelper;
import com.talredex.slyapps.talredex.View.MenuGradientTitleBar;
import com.talredex.slyapps.talredex.View.PopupPremium;
import com.talredex.slyapps.talredex.activities.base.MenuBaseActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.florescu.android.rangeseekbar.RangeSeekBar;

/**
 * Implements SwipeRefreshLayout.OnRefreshListener so that a pull-down on the grid calls onRefresh,
 * which reloads whichever list (filtered or unfiltered) is currently active.
 */
public class SwingersActivity extends MenuBaseActivity implements SwipeRefreshLayout.OnRefreshListener
{
    /**
     * The floating button opens the filter panel and, when tapped again, applies it. Its icon
     * switches between the filters drawable and a check mark to show which tap comes next.
     */
    private FloatingActionButton fab;
    private TextView resetFilter;
    /**
     * A dimming overlay shown behind the open filter sheet. Tapping it closes the sheet without
     * applying anything.
     */
    private View shadow;
    /**
     * The scrolling body of the filter sheet. It is scrolled to the top when the sheet opens and
     * animated down to a card when a person-type switch is turned on.
     */
    private ScrollView scrollFilter;

    /**
     * True while the toolbar search field is open. The scroll listener then leaves the FAB alone,
     * so it stays hidden throughout search mode.
     */
    private boolean enableSearch = false;
    /**
     * One listener shared by fab and resetFilter, told apart by view id.
     */
    private View.OnClickListener listenerFab = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.fab:
                    // For capped accounts the FAB never opens the panel. It only shows the premium
                    // popup, so the filter values are never read or sent for them.
                    if (isMan && !App.activePurchaseUser)
                        activePopup();
                    else if (showFilters)
                    {
                        // Second tap with the panel open: close the sheet and overlay, restore the
                        // filters icon, and then apply the chosen filters.
                        shadow.setVisibility(View.GONE);
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                        fab.setImageDrawable(getResources().getDrawable(R.drawable.filters));
                        showFilters = false;
                        // This must run before getSwingersFilter, because the query sends
                        // pref_couple_women, pref_couple_men, pref_single_women, pref_single_men
                        // and filter_location, which are only filled in here.
                        getFilterValues();
                        // Once this flag is true, onRefresh, onReady, the location receiver,
                        // getSwingerData and the scroll listener all take the filtered path
                        // instead of the unfiltered one.
                        swingersFilterActive = true;

                        // With swingersFilter false the filtered list restarts from page 0 and
                        // replaces the grid contents. With it true the call continues from
                        // pageFilter and appends to the grid.
                        if (!swingersFilter)
                            getSwingersFilter(false);
                        else
                            getSwingersFilter(true);
                    } else
                    {
                        // First tap: show the overlay, expand the sheet and swap the icon to the
                        // check mark, so that the next tap applies the filters.
                        shadow.setVisibility(View.VISIBLE);
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_done_white));
                        showFilters = true;
                        // Jumping to the top means the panel always opens at its first section,
                        // however far it was scrolled the last time.
                        scrollFilter.fullScroll(ScrollView.FOCUS_UP);
                    }
                    break;
                // Reset clears both filter flags, restores every control to its default through
                // clearFilters, and reloads the unfiltered list from page 0 into gridViewAdapter.
                case R.id.resetFilter:
                    swingersFilter = false;
                    swingersFilterActive = false;
                    clearFilters();
                    getSwingers(false);
                    break;
            }
        }
    };
    /**
     * Closes the filter sheet without applying it. It never reads its View argument, which is why
     * onBackPressed can call it with null.
     */
    private View.OnClickListener listenerShadow = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (showFilters)
            {
                shadow.setVisibility(View.GONE);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                fab.setImageDrawable(getResources().getDrawable(R.drawable.filters));
                showFilters = false;
            }

        }
    };

    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Because any drag is immediately forced back to STATE_EXPANDED, the user cannot swipe the
     * sheet closed. It closes only through the FAB, the overlay, the back key or the reset link.
     */
    private BottomSheetBehavior.BottomSheetCallback callbackBSheet = new BottomSheetBehavior.BottomSheetCallback()
    {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState)
        {
            //Dragging the sheet keeps it expanded
            switch (newState)
            {
                case BottomSheetBehavior.STATE_DRAGGING:
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    break;
            }

        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset)
        {
        }
    };

    /**
     * title is hidden while search is open. locationSelected shows the address used for filtering:
     * the user's own address, a picked address, or the no_location string.
     */
    private TextView title, locationSelected;
    private LinearLayout menu_button, arrow_back, cardShowCouples, cardShowOnlyBoys, cardShowOnlyGirls, search_button, clear_search_button;
    /**
     * chooseLocation opens the map picker. The img_* views are the person icons that switch to
     * their "_on" drawables when the matching switch is checked.
     */
    private ImageView chooseLocation, img_couple_g, img_couple_b, img_girl_only, img_boy_only, img_close;
    /**
     * Its values are read as Integer in listenerRangeAge and stored in ageMin and ageMax.
     */
    private RangeSeekBar range_age;
    /**
     * The three distance switches are kept mutually exclusive by listenerSwitchDistance, and the
     * three person-type switches expand or collapse their orientation sections.
     */
    private Switch switch_couple, switch_single_women, switch_single_men, switch_distance_5km, switch_distance_50km, switch_distance_100km;
    /**
     * Each group of three orientation switches is kept with at least one switch checked by
     * listenerSwitchOrientation.
     */
    private Switch switch_couple_women_hetero, switch_couple_women_bicurious, switch_couple_women_bisexual;
    private Switch switch_couple_men_hetero, switch_couple_men_bicurious, switch_couple_men_bisexual;
    private Switch switch_single_women_hetero, switch_single_women_bicurious, switch_single_women_bisexual;
    private Switch switch_single_men_hetero, switch_single_men_bicurious, switch_single_men_bisexual;
    /**
     * Collapsible sections holding the orientation switches. They are animated by showCouples,
     * showSingleWomen and showSingleMen.
     */
    private LinearLayout filter_couple, filter_girl_only, filter_boy_only;
    private EditText edSearchSwingers;


    /**
     * Comma-joined orientation lists such as "hetero,bisexual", built by getFilterValues and sent
     * with the filtered query. A group whose person switch is off gives "". They stay null until
     * getFilterValues first runs, which always happens before swingersFilterActive is first set
     * true.
     */
    private String pref_couple_women, pref_single_women, pref_couple_men, pref_single_men;
    /**
     * addressSelected comes back from the map picker. addressUser is the geocoded name of the
     * user's own location and is the label that clearFilters and a cleared pick fall back to.
     */
    private String addressSelected, addressUser;
    /**
     * The filter centre chosen on the map. While it is null, filtering and distances use
     * myLocation instead.
     */
    private LatLng latLngSelected;
    /**
     * Holds the pending-approval dialog so that onReady does not stack a second one while it is
     * still showing.
     */
    private AlertDialog dialog;
    /**
     * Parent view for the popups and the snackbars.
     */
    private CoordinatorLayout coordinatorLayout;

    private GridView gridView;
    /**
     * gridViewAdapter holds the unfiltered pages. gridViewAdapterSearch is shared by the filter
     * loader and the name search, so running one of them replaces the other's results.
     */
    private SwingersAdapter gridViewAdapter, gridViewAdapterSearch;

    /**
     * The user's own position, built from the stored "coordenadas" point or from the
     * LocationService broadcast. It stays null until one of those is available.
     */
    private Location myLocation = null;

    /**
     * Set once the location error dialog has been shown, so that later onReady calls take the
     * normal branch even without a location.
     */
    private boolean locationDialogShown = false;
    /**
     * Makes onReady set the location label only on its first run, so a later onReady does not
     * overwrite an address picked on the map.
     */
    private boolean firstTimeLocation = false;

    /**
     * Index of the next unfiltered page to request. The offset sent is page * itemsPerPage, so
     * page 2 with 200 per page skips the first 400 users. The counter advances when a request
     * starts.
     */
    private int page = 0;
    /**
     * Same role as page, but for the filtered query.
     */
    private int pageFilter = 0;
    /**
     * Page size for both loaders. getSwingers lowers it to itemsNonSubscription for capped
     * accounts, and because it stays lowered the filter and search end checks also compare against
     * that smaller value.
     */
    private int itemsPerPage = 200;
    /**
     * End-of-data flags, one per list. When a flag is true, onScroll stops requesting further
     * pages of that list.
     */
    private boolean eof = false;
    private boolean eofFilter = false;
    private boolean eofSearch = false;
    /**
     * Guards that stop a second request of the same kind from starting while one is in flight.
     * Each is cleared in its loader's callback, whether the request succeeded or failed.
     */
    private boolean loading = false;
    private boolean loadingFilter = false;
    private boolean loadingSearch = false;

    /**
     * The picked filter point as a Location, rebuilt in getSwingerData for every profile while a
     * filter is active.
     */
    private Location locationFiltered = null;
    /**
     * Age bounds sent with the filtered query. They are updated by the range seek bar and restored
     * to 18 and 100 by clearFilters.
     */
    private int ageMin = 18;
    private int ageMax = 100;
    //in KM
    private String filter_location = "";

    /**
     * Its spinner is shown when each load starts and hidden in each loader's callback.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set by OnTouchListener when the grid receives an ACTION_SCROLL event.
     */
    boolean scrollUser = false;
    /**
     * Chooses between restarting and continuing the filtered list when the FAB applies the
     * filters. It is cleared by the reset link and by clearFilters.
     */
    boolean swingersFilter = false;
    /**
     * True while the filtered list is the active one. It decides which loader runs on refresh, on
     * location arrival and on scroll, and which centre getSwingerData measures from.
     */
    boolean swingersFilterActive = false;
    /**
     * True while the filter sheet is expanded. It decides what the FAB tap does, whether back
     * closes the sheet, and whether scrolling may show or hide the FAB.
     */
    boolean showFilters;

    /**
     * The id returned with request code 112. A non-empty value is removed from the visible grid.
     */
    String userId = "";

    //DURATION ANIMATION COUPLES, SINGLE MEN AND WOMENS IN MS
    int duration_expand_couples = 1000;
    /**
     * 600 ms for the single women and single men sections, against 1000 ms for couples. The same
     * value delays re-enabling the switch that started the animation.
     */
    int duration_expand_onlys = 600;
    //DURATION SCROLL VIEW
    int duration_scrolls = 800;

    /**
     * Heights of the collapsible sections. They are first measured in onStart and updated each
     * time a section collapses, so the next expansion grows back to the same height.
     */
    int height_filter_couple, height_filter_boy, height_filter_girl;

    /**
     * Overlays added to coordinatorLayout: popupPremium for filter access, popupNumberUser when a
     * capped list reaches its end.
     */
    PopupPremium popupPremium, popupNumberUser;
    /**
     * True while popupPremium is attached, so that a back press removes it before doing anything
     * else.
     */
    boolean statePopup = false;

    /**
     * Set in onCreate from the user's "type" field. Together with App.activePurchaseUser it turns
     * on the item cap and the premium popups.
     */
    boolean isMan = false;
    /**
     * With isMan true and no active purchase, getSwingers uses this as the page size and the list
     * limit, and onScroll shows the number popup when a list of exactly this size is scrolled to
     * its end.
     */
    int itemsNonSubscription = 96;

    /**
     * The end position seen by the previous onScroll call. Comparing against it stops the number
     * popup from reopening on every scroll callback while the grid rests at its end.
     */
    int preLast = 0;
    /**
     * True while popupNumberUser is attached, so that a back press removes it.
     */
    boolean lastItemState = false;
    /**
     * Waits for the location service's broadcast; registered in onReady, released in onPause.
     */
    BroadcastReceiver locationReceiver;

    /**
     * Binds the layout, both adapters, the filter sheet and every switch listener. If there is no
     * current Parse user it restarts the app and returns before any view is bound. Data loading
     * waits for onReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.i("SwingersActivity", "onCreate()");

        super.onCreate(savedInstanceState);
        setTitleBar(new MenuGradientTitleBar(this, getString(R.string.main_activity_title)));
        setContentView(R.layout.activity_main);

        ParseUser user = ParseUser.getCurrentUser();
        if (user == null)
        {
            restartApp(this);
            return;
        }

        // Any type other than "man", or a missing type, leaves the list uncapped and the filter
        // panel available.
        String type = ParseUser.getCurrentUser().getString("type");

        if (type != null && type.equals("man"))
            isMan = true;
        else
            isMan = false;

        setupToolbar();

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        // The refresh spinner is placed between 10 dp and 100 dp from the top, scaled by
        // SystemHelper.dpToPixels for this screen's density.
        swipeRefreshLayout.setProgressViewOffset(true, SystemHelper.dpToPixels(this, 10), SystemHelper.dpToPixels(this, 100));
        swipeRefreshLayout.setOnRefreshListener(this);
        // The spinner shows immediately, before the first load is started from onReady, and stays
        // until a loader's callback hides it.
        swipeRefreshLayout.setRefreshing(true);

        gridView = (GridView) findViewById(R.id.gridview);
        // The two adapters differ only in the boolean passed here. Which one is shown tells the
        // reader which list is active.
        gridViewAdapter = new SwingersAdapter(this, true);
        gridViewAdapterSearch = new SwingersAdapter(this, false);
        gridView.setAdapter(gridViewAdapter);
        // The scroll listener requests further pages and hides or shows the FAB. The touch
        // listener only records scroll events.
        gridView.setOnScrollListener(new OnScrollListener());
        gridView.setOnTouchListener(new OnTouchListener());

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(listenerFab);
        resetFilter = (TextView) findViewById(R.id.resetFilter);
        // The reset link shares listenerFab, which tells it apart from the FAB by view id.
        resetFilter.setOnClickListener(listenerFab);


        View bottomSheet = findViewById(R.id.bottom_sheet);
        // The sheet's behaviour is taken from the layout. The callback set below stops it from
        // being dragged closed.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        shadow = findViewById(R.id.shadow);
        shadow.setOnClickListener(listenerShadow);
        scrollFilter = (ScrollView) bottomSheet.findViewById(R.id.scrollFilter);

        bottomSheetBehavior.setBottomSheetCallback(callbackBSheet);

        chooseLocation = (ImageView) findViewById(R.id.chooseLocation);
        // Opens MapsFilterActivity with request code 111. The picked place comes back in
        // onActivityResult.
        chooseLocation.setOnClickListener(listenerLocation);
        locationSelected = (TextView) findViewById(R.id.locationSelected);

        range_age = (RangeSeekBar) findViewById(R.id.range_age);
        range_age.setOnRangeSeekBarChangeListener(listenerRangeAge);

        img_couple_g = (ImageView) findViewById(R.id.img_couple_g);
        img_couple_b = (ImageView) findViewById(R.id.img_couple_b);
        switch_couple = (Switch) findViewById(R.id.switch_couple);
        // Person-type switches collapse or expand their orientation section and temporarily
        // disable themselves while the animation runs.
        switch_couple.setOnCheckedChangeListener(listenerSwitchPersons);
        switch_couple_women_hetero = (Switch) findViewById(R.id.switch_couple_women_hetero);
        switch_couple_women_bicurious = (Switch) findViewById(R.id.switch_couple_women_bicurious);
        switch_couple_women_bisexual = (Switch) findViewById(R.id.switch_couple_women_bisexual);
        switch_couple_men_hetero = (Switch) findViewById(R.id.switch_couple_men_hetero);
        switch_couple_men_bicurious = (Switch) findViewById(R.id.switch_couple_men_bicurious);
        switch_couple_men_bisexual = (Switch) findViewById(R.id.switch_couple_men_bisexual);
        // Every orientation switch shares one listener that refuses to leave its group of three
        // with nothing checked.
        switch_couple_women_hetero.setOnCheckedChangeListener(listenerSwitchOrientation);
        switch_couple_women_bicurious.setOnCheckedChangeListener(listenerSwitchOrientation);
        switch_couple_women_bisexual.setOnCheckedChangeListener(listenerSwitchOrientation);
        switch_couple_men_hetero.setOnCheckedChangeListener(listenerSwitchOrientation);
        switch_couple_men_bicurious.setOnCheckedChangeListener(listenerSwitchOrientation);
        switch_couple_men_bisexual.setOnCheckedChangeListener(listenerSwitchOrientation);

        img_girl_only = (ImageView) findViewById(R.id.img_single_women);
        switch_single_women = (Switch) findViewById(R.id.switch_single_women);
        switch_single_women.setOnCheckedChangeListener(listenerSwitchPersons);
        switch_single_women_hetero = (Switch) findViewById(R.id.switch_single_women_hetero);
        switch_single_women_bicurious = (Switch) findViewById(R.id.switch_single_women_bicurious);
        switch_single_women_bisexual = (Switch) findViewById(R.id.switch_single_women_bisexual);
        switch_single_women_hetero.setOnCheckedChangeListener(listenerSwitchOrientation);
        switch_single_women_bicurious.setOnCheckedChangeListener(listenerSwitchOrientation);
        switch_single_women_bisexual.setOnCheckedChangeListener(listenerSwitchOrientation);

        img_boy_only = (ImageView) findViewById(R.id.img_single_men);
        switch_single_men = (Switch) findViewById(R.id.switch_single_men);
        switch_single_men.setOnCheckedChangeListener(listenerSwitchPersons);
        switch_single_men_hetero = (Switch) findViewById(R.id.switch_single_men_hetero);
        switch_single_men_bicurious = (Switch) findViewById(R.id.switch_single_men_bicurious);
        switch_single_men_bisexual = (Switch) findViewById(R.id.switch_single_men_bisexual);
        switch_single_men_hetero.setOnCheckedChangeListener(listenerSwitchOrientation);
        switch_single_men_bicurious.setOnCheckedChangeListener(listenerSwitchOrientation);
        switch_single_men_bisexual.setOnCheckedChangeListener(listenerSwitchOrientation);

        switch_distance_5km = (Switch) findViewById(R.id.switch_distance_5km);
        switch_distance_50km = (Switch) findViewById(R.id.switch_distance_50km);
        switch_distance_100km = (Switch) findViewById(R.id.switch_distance_100km);
        // The three distance switches share a listener that unchecks the other two whenever one is
        // turned on.
        switch_distance_5km.setOnCheckedChangeListener(listenerSwitchDistance);
        switch_distance_50km.setOnCheckedChangeListener(listenerSwitchDistance);
        switch_distance_100km.setOnCheckedChangeListener(listenerSwitchDistance);
    }

    /**
     * Binds the toolbar and sets up search mode: the search button opens an inline field, the back
     * arrow closes it, and typing or the keyboard search action runs searchSwingers.
     */
    public void setupToolbar()
    {
        title = (TextView) findViewById(R.id.title);

        menu_button = (LinearLayout) findViewById(R.id.menu_button);
        arrow_back = (LinearLayout) findViewById(R.id.arrow_back);

        search_button = (LinearLayout) findViewById(R.id.search_button);
        clear_search_button = (LinearLayout) findViewById(R.id.clear_search_button);

        img_close = (ImageView) findViewById(R.id.img_close);
        img_close.setColorFilter(ContextCompat.getColor(this, R.color.gray_light));

        edSearchSwingers = (EditText) findViewById(R.id.edSearchSwingers);

        search_button.setVisibility(View.VISIBLE);

        // Entering search mode replaces the menu button and title with the back arrow and the text
        // field, opens the keyboard and hides the FAB. enableSearch then keeps the scroll listener
        // from showing the FAB again.
        search_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                menu_button.setVisibility(View.GONE);
                arrow_back.setVisibility(View.VISIBLE);
                title.setVisibility(View.GONE);

                search_button.setVisibility(View.GONE);
                clear_search_button.setVisibility(View.GONE);
                edSearchSwingers.setVisibility(View.VISIBLE);
                edSearchSwingers.requestFocus();
                SystemHelper.showKeyboard(SwingersActivity.this);
                fab.setVisibility(View.GONE);
                enableSearch = true;
            }
        });

        // Leaving search mode restores the toolbar and the FAB, and resets all three end flags so
        // that paging of every list can resume.
        arrow_back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                menu_button.setVisibility(View.VISIBLE);
                arrow_back.setVisibility(View.GONE);
                title.setVisibility(View.VISIBLE);

                search_button.setVisibility(View.VISIBLE);
                clear_search_button.setVisibility(View.GONE);
                edSearchSwingers.setVisibility(View.GONE);
                SystemHelper.hideKeyboard(SwingersActivity.this);
                fab.setVisibility(View.VISIBLE);

                eof = false;
                eofFilter = false;
                eofSearch = false;

                // The text is checked before it is cleared on the next line. If the two were
                // swapped, this reload would never run. Only a non-empty query brings the
                // unfiltered list back, even if a filter was active before the search.
                if (edSearchSwingers.getText().toString().length() > 0)
                    getSwingers(false);

                // Clearing the field fires afterTextChanged with length 0, which only hides the
                // clear button and starts no search.
                edSearchSwingers.setText("");

                enableSearch = false;
            }
        });

        // Empties the query and reloads the unfiltered list. getSwingers also switches the grid
        // back to gridViewAdapter.
        clear_search_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                edSearchSwingers.setText("");
                eof = false;
                eofFilter = false;
                eofSearch = false;
                getSwingers(false);
            }
        });

        // The keyboard's search action searches whatever is typed, including queries shorter than
        // the three characters that live search needs.
        edSearchSwingers.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    String swingerName = edSearchSwingers.getText().toString();
                    searchSwingers(swingerName);
                    SystemHelper.hideKeyboard(SwingersActivity.this);
                    handled = true;
                }
                return handled;
            }
        });


        edSearchSwingers.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Live search: an empty field hides the clear button, and three or more characters
                // start a search on every edit. For example, "ab" only shows the clear button
                // while "abc" searches. Edits made during an in-flight search are dropped by
                // loadingSearch.
                if (s.length() == 0)
                    clear_search_button.setVisibility(View.GONE);
                else
                {
                    clear_search_button.setVisibility(View.VISIBLE);
                    if (s.length() >= 3)
                    {
                        String swingerName = s.toString();
                        searchSwingers(swingerName);
                    }
                }
            }
        });
    }

    /**
     * Reloads from the first page of whichever list is active, replacing the grid contents.
     */
    @Override
    public void onRefresh()
    {
        Log.i("SwingersActivity", "onRefresh()");

        if (!swingersFilterActive)
            getSwingers(false);
        else
            getSwingersFilter(false);
    }

    /**
     * Runs each time MenuBaseActivity reports the screen ready. It refreshes the user, links the
     * installation, resolves the location, starts or refreshes loading, and then shows at most one
     * of the pending, rate or location dialogs.
     */
    @Override
    public void onReady()
    {
        Log.i("SwingersActivity", "onReady()");
        super.onReady();

        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null)
        {
            // Read before refresh so that the comparison further down can detect an approval
            // status that changed on the server.
            boolean pendingApproval = ParseImpl.getInstance().isCurrentUserPending();
            try
            {
                // refresh() blocks this thread until Parse answers. On any failure the method
                // returns and skips the loading below. An invalid session token first shows the
                // user-deleted dialog.
                currentUser.refresh();
            } catch (ParseException e)
            {
                if (e.getCode() == ParseException.INVALID_SESSION_TOKEN)
                {
                    ParseImpl.getInstance().showUserDeletedDialog(this);
                }
                e.printStackTrace();
                return;

            }

            ParseInstallation currentInstall = ParseInstallation.getCurrentInstallation();
            // Links this device's installation to the user. saveEventually saves it when it can,
            // and errors are only logged.
            currentInstall.put("user", ParseUser.getCurrentUser());



            currentInstall.saveEventually(new SaveCallback()
            {
                @Override
                public void done(ParseException e)
                {
                    if (e != null)
                        e.printStackTrace();
                }
            });

            // A missing point, or one with a zero latitude or a zero longitude, counts as having
            // no stored location.
            ParseGeoPoint currentUserLocation = currentUser.getParseGeoPoint("coordenadas");
            if (currentUserLocation != null && currentUserLocation.getLatitude() != 0 && currentUserLocation.getLongitude() != 0)
            {
                myLocation = new Location("");
                myLocation.setLatitude(currentUserLocation.getLatitude());
                myLocation.setLongitude(currentUserLocation.getLongitude());

                // setAddressLocation geocodes synchronously on this thread and returns the most
                // specific place name it finds.
                addressUser = setAddressLocation(myLocation.getLatitude(), myLocation.getLongitude());
            } else
            {
                //No stored coordinates: ask the location service for the current location
                stopService(new Intent(this, LocationService.class));
                // Stopping before starting makes the service restart. The receiver below waits on
                // the local "LocationServiceUpdates" action for its result.
                startService(new Intent(this, LocationService.class));
                // Kept in a field so that onPause can unregister it if no broadcast has arrived by
                // then. It unregisters itself on the first broadcast, so it handles at most one
                // location.
                LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        // We broadcasted our location from Service
                        LocalBroadcastManager.getInstance(SwingersActivity.this).unregisterReceiver(this);
                        // The broadcast carries a Bundle extra "location" that holds a Location
                        // parcelable under the same key.
                        Bundle args = intent.getBundleExtra("location");
                        Location location = (Location) args.getParcelable("location");

                        myLocation = new Location("");
                        myLocation.setLatitude(location.getLatitude());
                        myLocation.setLongitude(location.getLongitude());

                        addressUser = setAddressLocation(myLocation.getLatitude(), myLocation.getLongitude());

                        // Reloads from page 0 so that every profile's distance is recomputed
                        // against the location that has just arrived.
                        if (!swingersFilterActive)
                            getSwingers(false);
                        else
                            getSwingersFilter(false);
                    }
                }, new IntentFilter("LocationServiceUpdates"));
            }
            //User was pending and now is accepted or user was not pending and now is pending
            if (pendingApproval != ParseImpl.getInstance().isCurrentUserPending())
            {
                // A change of approval status reloads the active list from page 0, replacing
                // whatever was shown.
                if (!swingersFilterActive)
                    getSwingers(false);
                else
                    getSwingersFilter(false);

            }
            //Get swingers, according to filters or without them
            else
            {
                // Loads only when nothing has been requested yet, because page advances as soon as
                // a request starts. Returning to the screen then keeps the list. Here isPaging is
                // true but page is 0, so the request uses offset 0 and appends, and the current
                // user is prepended only if the grid is empty.
                if (page == 0 && !swingersFilterActive)
                    getSwingers(true);

                if (pageFilter == 0 && swingersFilterActive)
                    getSwingersFilter(true);
            }

            //Pending users get the pending dialog until they are approved
            if (ParseImpl.getInstance().isCurrentUserPending())
            {
                // Reuses the dialog while it is still showing, so repeated onReady calls do not
                // stack copies.
                if (dialog == null || !dialog.isShowing())
                    dialog = ParseImpl.getInstance().showUserPendingDialog(this);
            }
            //Has location, or location services are available, or location dialog already shown: continue with normal operation
            else if (((currentUserLocation != null && currentUserLocation.getLatitude() != 0 && currentUserLocation.getLongitude() != 0) ||
                    LocationManagerChecker.isLocationServiceAvailable(this)) || locationDialogShown)
            {
                // The flag is set before the checks, so this runs once while the flag stays set.
                // Days are whole days from integer division, so an account 10.9 days old counts as
                // 10 and sees no dialog. At 12 days with no "rateDate" the dialog shows. With a
                // "rateDate" 20 days old it does not.
                if (!ParseImpl.getInstance().isRateDialogShown())
                {
                    ParseImpl.getInstance().setRateDialogShown(true);

                    Date userCreationDate = currentUser.getCreatedAt();
                    long diff = new Date().getTime() - userCreationDate.getTime();
                    long days = diff / DateUtils.DAY_IN_MILLIS;
                    if (days > 10)
                    {
                        Date lastRateDate = currentUser.getDate("rateDate");
                        if (lastRateDate == null)
                        {
                            //Show rate dialog
                            GooglePlayHelper.showRateAppDialog(this);
                        } else
                        {
                            long diff2 = new Date().getTime() - lastRateDate.getTime();
                            long days2 = diff2 / DateUtils.DAY_IN_MILLIS;
                            if (days2 > 30)
                            {
                                //Show rate dialog
                                GooglePlayHelper.showRateAppDialog(this);
                            }
                        }
                    }
                }
            } else
            {
                // Marked first, so that the next onReady takes the normal branch instead of
                // showing the error dialog again.
                locationDialogShown = true;
                //Has no location services in phone
                LocationManagerChecker.showLocationErrorDialog(this);
            }

            // Errors from createGalleryRole are only logged. Loading does not depend on it.
            ParseImpl.getInstance().createGalleryRole(new ParseImpl.ParseQueryVoidCallback()
            {
                @Override
                public void done(Exception e)
                {
                    if (e != null)
                        e.printStackTrace();
                }
            });

            // Sets the location label once, to the address known at that point, which may still be
            // null if the location broadcast has not arrived.
            if (!firstTimeLocation)
            {
                locationSelected.setText(addressUser);
                firstTimeLocation = true;
            }

        } else
            ParseImpl.getInstance().showUserDeletedDialog(this);
    }

    /**
     * Adds a full-screen premium overlay to coordinatorLayout. The action button opens
     * PremiumActivity and leaves the overlay in place. Tapping the content or cancel removes it.
     * Each call builds and adds a new overlay.
     */
    public void activePopup()
    {
        popupPremium = new PopupPremium(SwingersActivity.this, getResources().getString(R.string.popup_filter_title), getResources().getString(R.string.popup_filter_desc1), getResources().getString(R.string.popup_filter_desc2));

        if (popupPremium != null)
            statePopup = true;
        // statePopup is now true, which lets onBackPressed remove this overlay before handling
        // anything else.
        coordinatorLayout.addView(popupPremium, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        popupPremium.popup_action.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(SwingersActivity.this, PremiumActivity.class);
                startActivity(intent);

            }
        });

        popupPremium.popup_content.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                coordinatorLayout.removeView(popupPremium);
                statePopup = false;
            }
        });

        popupPremium.popup_cancel_action.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                coordinatorLayout.removeView(popupPremium);
                statePopup = false;
            }
        });
    }

    /**
     * Shows the user-count popup. The tag lookup keeps it to a single copy, even though onScroll
     * may call this repeatedly.
     */
    public void activePopupNumberUser()
    {

        if (coordinatorLayout.findViewWithTag("popupNumberUser") == null)
        {
            popupNumberUser = new PopupPremium(SwingersActivity.this, getResources().getString(R.string.popup_number_users_title), getResources().getString(R.string.popup_number_users_desc1),
                    getResources().getString(R.string.popup_number_users_desc2));

            if (popupNumberUser != null)
                lastItemState = true;
            popupNumberUser.setTag("popupNumberUser");

            coordinatorLayout.addView(popupNumberUser, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Unlike the filter popup, this action removes the overlay before opening
            // PremiumActivity.
            popupNumberUser.popup_action.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    coordinatorLayout.removeView(popupNumberUser);
                    lastItemState = false;
                    Intent intent = new Intent(SwingersActivity.this, PremiumActivity.class);
                    startActivity(intent);

                }
            });

            popupNumberUser.popup_content.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    coordinatorLayout.removeView(popupNumberUser);
                    lastItemState = false;
                }
            });

            popupNumberUser.popup_cancel_action.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    coordinatorLayout.removeView(popupNumberUser);
                    lastItemState = false;
                }
            });
        }
    }

    /**
     * Expands or collapses the couples section to match its switch. An animation runs only when
     * the section's visibility disagrees with the switch, so calling this again, for example from
     * clearFilters, does not replay it. The icons always follow the switch.
     */
    public void showCouples()
    {
        boolean state = switch_couple.isChecked();
        //Animation mode: 1 collapses, 0 expands
        if (filter_couple.getVisibility() == View.VISIBLE && !state)
        {
            CustomAnimationFilter animation = new CustomAnimationFilter(filter_couple, duration_expand_couples, 1);
            // The height is captured before collapsing, so that the next expansion grows back to
            // the same height.
            height_filter_couple = animation.getHeight();
            filter_couple.startAnimation(animation);
        } else if (filter_couple.getVisibility() != View.VISIBLE && state)
        {
            CustomAnimationFilter animation = new CustomAnimationFilter(filter_couple, duration_expand_couples, 0);
            // The expansion needs a target height because the collapsed view has none. It uses the
            // height measured in onStart or captured at the last collapse.
            animation.setHeight(height_filter_couple);
            filter_couple.startAnimation(animation);
        }

        if (state)
        {
            img_couple_g.setImageDrawable(getResources().getDrawable(R.drawable.girl_on));
            img_couple_b.setImageDrawable(getResources().getDrawable(R.drawable.boy_on));
        } else
        {
            img_couple_g.setImageDrawable(getResources().getDrawable(R.drawable.girl));
            img_couple_b.setImageDrawable(getResources().getDrawable(R.drawable.boy));
        }
    }

    /**
     * Same as showCouples but for the single women section, with the shorter
     * duration_expand_onlys.
     */
    public void showSingleWomen()
    {
        boolean state = switch_single_women.isChecked();
        if (filter_girl_only.getVisibility() == View.VISIBLE && !state)
        {
            CustomAnimationFilter animation = new CustomAnimationFilter(filter_girl_only, duration_expand_onlys, 1);
            height_filter_girl = animation.getHeight();
            filter_girl_only.startAnimation(animation);
        } else if (filter_girl_only.getVisibility() != View.VISIBLE && state)
        {
            CustomAnimationFilter animation = new CustomAnimationFilter(filter_girl_only, duration_expand_onlys, 0);
            animation.setHeight(height_filter_girl);
            filter_girl_only.startAnimation(animation);
        }

        if (state)
            img_girl_only.setImageDrawable(getResources().getDrawable(R.drawable.girl_on));
        else
            img_girl_only.setImageDrawable(getResources().getDrawable(R.drawable.girl));

    }

    /**
     * Same as showCouples but for the single men section, with the shorter duration_expand_onlys.
     */
    public void showSingleMen()
    {
        boolean state = switch_single_men.isChecked();
        if (filter_boy_only.getVisibility() == View.VISIBLE && !state)
        {
            CustomAnimationFilter animation = new CustomAnimationFilter(filter_boy_only, duration_expand_onlys, 1);
            height_filter_boy = animation.getHeight();
            filter_boy_only.startAnimation(animation);
        } else if (filter_boy_only.getVisibility() != View.VISIBLE && state)
        {
            CustomAnimationFilter animation = new CustomAnimationFilter(filter_boy_only, duration_expand_onlys, 0);
            animation.setHeight(height_filter_boy);
            filter_boy_only.startAnimation(animation);

        }

        if (state)
            img_boy_only.setImageDrawable(getResources().getDrawable(R.drawable.boy_on));
        else
            img_boy_only.setImageDrawable(getResources().getDrawable(R.drawable.boy));
    }

    /**
     * Makes the view clickable again after duration milliseconds. The Handler posts to the looper
     * of the calling thread, which is the UI thread when called from a switch listener. The switch
     * stays unclickable until its animation has finished, so quick toggles cannot start
     * overlapping animations.
     */
    public void enableSwitch(int duration, final View view)
    {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                view.setClickable(true);
            }
        }, duration);
    }

    /**
     * Starts the map picker with request code 111. Its result is handled in the 111 branch of
     * onActivityResult.
     */
    public View.OnClickListener listenerLocation = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Intent chooseLocation = new Intent(SwingersActivity.this, MapsFilterActivity.class);
            startActivityForResult(chooseLocation, 111);
            overridePendingTransition(R.anim.right_side_in, R.anim.hold);
        }

    };

    /**
     * The casts require the bar to report Integer values. The stored bounds are sent only when the
     * filtered query next runs.
     */
    public RangeSeekBar.OnRangeSeekBarChangeListener listenerRangeAge = new RangeSeekBar.OnRangeSeekBarChangeListener<Number>()
    {

        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Number minValue, Number maxValue)
        {
            ageMin = (Integer) minValue;
            ageMax = (Integer) maxValue;
        }
    };

    /**
     * Each person switch disables itself, animates its section and re-enables itself once that
     * animation's duration has passed. Turning a switch on also scrolls the panel so that its card
     * comes into view.
     */
    public CompoundButton.OnCheckedChangeListener listenerSwitchPersons = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            switch (buttonView.getId())
            {
                case R.id.switch_couple:
                    if (isChecked)
                    {
                        switch_couple.setClickable(false);
                        showCouples();
                        // Scrolls to 50 px below the card's top over duration_scrolls. For
                        // example, a card whose top is at 400 px leaves the panel at scrollY 450
                        // after 800 ms.
                        ObjectAnimator.ofInt(scrollFilter, "scrollY", cardShowCouples.getTop() + 50).setDuration(duration_scrolls).start();
                        enableSwitch(duration_expand_couples, switch_couple);

                    } else
                    {
                        switch_couple.setClickable(false);
                        showCouples();
                        enableSwitch(duration_expand_couples, switch_couple);
                    }
                    break;
                case R.id.switch_single_women:
                    if (isChecked)
                    {
                        switch_single_women.setClickable(false);
                        showSingleWomen();
                        ObjectAnimator.ofInt(scrollFilter, "scrollY", cardShowOnlyGirls.getTop() + 50).setDuration(duration_scrolls).start();
                        enableSwitch(duration_expand_onlys, switch_single_women);
                    } else
                    {
                        switch_single_women.setClickable(false);
                        showSingleWomen();
                        enableSwitch(duration_expand_onlys, switch_single_women);
                    }
                    break;
                case R.id.switch_single_men:
                    if (isChecked)
                    {
                        switch_single_men.setClickable(false);
                        showSingleMen();
                        ObjectAnimator.ofInt(scrollFilter, "scrollY", cardShowOnlyBoys.getTop() + 50).setDuration(duration_scrolls).start();
                        enableSwitch(duration_expand_onlys, switch_single_men);
                    } else
                    {
                        switch_single_men.setClickable(false);
                        showSingleMen();
                        enableSwitch(duration_expand_onlys, switch_single_men);
                    }
                    break;
            }
        }
    };

    /**
     * Runs after the state change, so the checks see the new state. If the toggled switch left its
     * group empty, the switch is checked again. For example, with only couple-women hetero on,
     * switching it off sets no_couple_women and turns it back on. That setChecked re-enters this
     * listener, finds the group non-empty and stops.
     */
    public CompoundButton.OnCheckedChangeListener listenerSwitchOrientation = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b)
        {
            //Make sure at least one Swinger option is checked for each type of Orientation
            boolean no_couple_women;
            if (!switch_couple_women_hetero.isChecked() && !switch_couple_women_bicurious.isChecked() && !switch_couple_women_bisexual.isChecked())
                no_couple_women = true;
            else
                no_couple_women = false;

            boolean no_couple_men;
            if (!switch_couple_men_hetero.isChecked() && !switch_couple_men_bicurious.isChecked() && !switch_couple_men_bisexual.isChecked())
                no_couple_men = true;
            else
                no_couple_men = false;

            boolean no_single_women;
            if (!switch_single_women_hetero.isChecked() && !switch_single_women_bicurious.isChecked() && !switch_single_women_bisexual.isChecked())
                no_single_women = true;
            else
                no_single_women = false;

            boolean no_single_men;
            if (!switch_single_men_hetero.isChecked() && !switch_single_men_bicurious.isChecked() && !switch_single_men_bisexual.isChecked())
                no_single_men = true;
            else
                no_single_men = false;

            switch (compoundButton.getId())
            {
                case R.id.switch_couple_women_hetero:
                    if (no_couple_women)
                        switch_couple_women_hetero.setChecked(true);
                    break;
                case R.id.switch_couple_women_bicurious:
                    if (no_couple_women)
                        switch_couple_women_bicurious.setChecked(true);
                    break;
                case R.id.switch_couple_women_bisexual:
                    if (no_couple_women)
                        switch_couple_women_bisexual.setChecked(true);
                    break;
                case R.id.switch_couple_men_hetero:
                    if (no_couple_men)
                        switch_couple_men_hetero.setChecked(true);
                    break;
                case R.id.switch_couple_men_bicurious:
                    if (no_couple_men)
                        switch_couple_men_bicurious.setChecked(true);
                    break;
                case R.id.switch_couple_men_bisexual:
                    if (no_couple_men)
                        switch_couple_men_bisexual.setChecked(true);
                    break;
                case R.id.switch_single_women_hetero:
                    if (no_single_women)
                        switch_single_women_hetero.setChecked(true);
                    break;
                case R.id.switch_single_women_bicurious:
                    if (no_single_women)
                        switch_single_women_bicurious.setChecked(true);
                    break;
                case R.id.switch_single_women_bisexual:
                    if (no_single_women)
                        switch_single_women_bisexual.setChecked(true);
                    break;
                case R.id.switch_single_men_hetero:
                    if (no_single_men)
                        switch_single_men_hetero.setChecked(true);
                    break;
                case R.id.switch_single_men_bicurious:
                    if (no_single_men)
                        switch_single_men_bicurious.setChecked(true);
                    break;
                case R.id.switch_single_men_bisexual:
                    if (no_single_men)
                        switch_single_men_bisexual.setChecked(true);
                    break;
            }

        }
    };

    /**
     * Turning a distance switch on unchecks the other two, and those setChecked(false) calls
     * re-enter this listener with isChecked false and do nothing. Turning the checked switch off
     * is allowed and leaves none checked, in which case getFilterValues leaves filter_location
     * unchanged.
     */
    public CompoundButton.OnCheckedChangeListener listenerSwitchDistance = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            switch (buttonView.getId())
            {
                case R.id.switch_distance_5km:
                    if (isChecked)
                    {
                        switch_distance_5km.setChecked(true);
                        switch_distance_50km.setChecked(false);
                        switch_distance_100km.setChecked(false);
                    }
                    break;
                case R.id.switch_distance_50km:
                    if (isChecked)
                    {
                        switch_distance_5km.setChecked(false);
                        switch_distance_50km.setChecked(true);
                        switch_distance_100km.setChecked(false);
                    }
                    break;
                case R.id.switch_distance_100km:
                    if (isChecked)
                    {
                        switch_distance_5km.setChecked(false);
                        switch_distance_50km.setChecked(false);
                        switch_distance_100km.setChecked(true);
                    }
                    break;
            }
        }
    };

    /**
     * Reads the panel into the strings the filtered query sends. A group whose person switch is on
     * gets its checked orientations joined with commas in the fixed order hetero, bicurious,
     * bisexual. For example, bicurious and bisexual give "bicurious,bisexual". A group that is off
     * gives "".
     */
    public void getFilterValues()
    {
        if (switch_couple.isChecked())
        {
            pref_couple_women = "";
            if (switch_couple_women_hetero.isChecked())
                pref_couple_women += "hetero";
            if (switch_couple_women_bicurious.isChecked())
                pref_couple_women += ((pref_couple_women.equals("")) ? "" : ",") + "bicurious";
            if (switch_couple_women_bisexual.isChecked())
                pref_couple_women += ((pref_couple_women.equals("")) ? "" : ",") + "bisexual";

            pref_couple_men = "";
            if (switch_couple_men_hetero.isChecked())
                pref_couple_men += "hetero";
            if (switch_couple_men_bicurious.isChecked())
                pref_couple_men += ((pref_couple_men.equals("")) ? "" : ",") + "bicurious";
            if (switch_couple_men_bisexual.isChecked())
                pref_couple_men += ((pref_couple_men.equals("")) ? "" : ",") + "bisexual";
        } else
        {
            pref_couple_women = "";
            pref_couple_men = "";
        }

        if (switch_single_women.isChecked())
        {
            pref_single_women = "";
            if (switch_single_women_hetero.isChecked())
                pref_single_women += "hetero";
            if (switch_single_women_bicurious.isChecked())
                pref_single_women += ((pref_single_women.equals("")) ? "" : ",") + "bicurious";
            if (switch_single_women_bisexual.isChecked())
                pref_single_women += ((pref_single_women.equals("")) ? "" : ",") + "bisexual";

        } else
            pref_single_women = "";

        if (switch_single_men.isChecked())
        {
            pref_single_men = "";
            if (switch_single_men_hetero.isChecked())
                pref_single_men += "hetero";
            if (switch_single_men_bicurious.isChecked())
                pref_single_men += ((pref_single_men.equals("")) ? "" : ",") + "bicurious";
            if (switch_single_men_bisexual.isChecked())
                pref_single_men += ((pref_single_men.equals("")) ? "" : ",") + "bisexual";
        } else
            pref_single_men = "";

        // Only a checked switch changes filter_location. Since at most one is checked, at most one
        // of these assignments runs.
        if (switch_distance_5km.isChecked())
            filter_location = "5km";
        if (switch_distance_50km.isChecked())
            filter_location = "50km";
        if (switch_distance_100km.isChecked())
            filter_location = "100km";

    }

    /**
     * Binds the cards and collapsible sections, and records each section's height after its first
     * layout, which the expand animations need. Each listener removes itself after one reading.
     * Every onStart registers new ones.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        cardShowCouples = (LinearLayout) findViewById(R.id.cardShowCouples);
        cardShowOnlyBoys = (LinearLayout) findViewById(R.id.filter_card_single_men);
        cardShowOnlyGirls = (LinearLayout) findViewById(R.id.filter_card_single_women);

        filter_couple = (LinearLayout) findViewById(R.id.filter_couple);
        filter_couple.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Measured after layout because getHeight returns 0 before the view has been laid
                // out.
                height_filter_couple = filter_couple.getHeight();
                filter_couple.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        filter_girl_only = (LinearLayout) findViewById(R.id.filter_single_women);
        filter_girl_only.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                height_filter_girl = filter_girl_only.getHeight();
                filter_girl_only.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        filter_boy_only = (LinearLayout) findViewById(R.id.filter_single_men);
        filter_boy_only.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                height_filter_boy = filter_boy_only.getHeight();
                filter_boy_only.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * Request 111 comes from the map picker. Result 123 carries the picked address in
     * "searchLocation" and the point under "latlngLocation" inside the "bundle" extra. Result 321
     * drops the pick and shows the user's own address, or no_location. Request 112 with result 123
     * returns a user id to remove from the grid.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 111:
                if (resultCode == 123)
                {
                    addressSelected = data.getStringExtra("searchLocation");
                    Bundle args = data.getParcelableExtra("bundle");
                    latLngSelected = (LatLng) args.getParcelable("latlngLocation");
                    // Only the label and latLngSelected change here. The new centre is used the
                    // next time the filtered query runs.
                    locationSelected.setText(addressSelected);
                } else if (resultCode == 321)
                {
                    if (addressUser != null && !addressUser.equals(""))
                        locationSelected.setText(addressUser);
                    else
                        locationSelected.setText(getResources().getString(R.string.no_location));
                    latLngSelected = null;

                }
                break;
            case 112:
                if (resultCode == 123)
                {
                    userId = data.getStringExtra("userId");

                    // An empty id removes nothing.
                    if (!userId.equals(""))
                        deleteUserFromList(userId);
                }
                break;
        }
    }

    /**
     * Geocodes the point synchronously and returns the most specific name the first result has,
     * trying sub-locality, then locality, then sub-admin area, then admin area. It returns "" on
     * an IOException or when there is no result, and null when the first result has none of the
     * four.
     */
    public String setAddressLocation(Double latitude, Double longitude)
    {
        String addressUser = "";
        Geocoder geocoder = new Geocoder(this);

        try
        {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0)
            {
                addressUser = addresses.get(0).getSubLocality();
                if(addressUser == null)
                    addressUser = addresses.get(0).getLocality();

                if(addressUser == null)
                    addressUser = addresses.get(0).getSubAdminArea();

                if (addressUser == null)
                    addressUser = addresses.get(0).getAdminArea();
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        return addressUser;
    }

    /**
     * Loads one page of unfiltered users into gridViewAdapter. isPaging true appends the next page
     * and false restarts from page 0 and replaces the grid. For capped accounts, paging is forced
     * off and the page size becomes itemsNonSubscription, so every call reloads the same first
     * page.
     */
    protected void getSwingers(boolean isPaging)
    {
        if (isMan && !App.activePurchaseUser)
        {
            isPaging = false;
            page = 0;
            itemsPerPage = itemsNonSubscription;
        }
        // The adapter is switched back even when an in-flight load makes this call return without
        // requesting anything.
        if (gridView.getAdapter() != gridViewAdapter) gridView.setAdapter(gridViewAdapter);

        if (!loading)
        {
            if (!isPaging)
                page = 0;

            Log.i("SwingersActivity", "getSwingers() page " + (page + 1));

            swipeRefreshLayout.setRefreshing(true);
            loading = true;

            final boolean appending = isPaging;
            // The offset is taken before page increments. For example, page 1 with 200 per page
            // requests offset 200 and leaves page at 2. The callback sees the isPaging value
            // through appending, because the parameter itself is not final.
            ParseImpl.getInstance().getUsersInBackground(page++ * itemsPerPage, itemsPerPage, new FindCallback<ParseUser>()
            {
                @Override
                public void done(List<ParseUser> parseUsers, ParseException e)
                {
                    if (e == null)
                    {
                        //create list of users
                        List<SwingerData> swingers = new ArrayList<>();

                        //Always have current user on list!!
                        if (gridView.getAdapter().getCount() == 0 || !appending)
                            swingers.add(getSwingerData(ParseUser.getCurrentUser()));

                        int max = parseUsers.size();
                        for (int i = 0; i < max; i++)
                        {
                            // The cap counts the prepended current user, so a capped list holds
                            // the current user plus 95 others, 96 items in all.
                            if (isMan && !App.activePurchaseUser && swingers.size() == itemsNonSubscription) break;

                            ParseUser parseUser = parseUsers.get(i);
                            //add to users swinger list
                            swingers.add(getSwingerData(parseUser));
                        }


                        // A capped list is always complete after one page. Otherwise a short page
                        // ends the list, counting the prepended user. For example, 199 users
                        // returned plus the current user makes 200, which is not EOF.
                        if (isMan && !App.activePurchaseUser)
                            eof = true;
                        else
                            eof = swingers.size() < itemsPerPage;

                        Log.i("SwingersActivity", "getSwingers() " + swingers.size() + " items received" + (eof ? " EOF" : ""));

                        // Appending keeps earlier pages. Replacing discards them, which is what a
                        // refresh or reload needs.
                        if (appending)
                            gridViewAdapter.addData(swingers);
                        else
                            gridViewAdapter.replaceData(swingers);
                    } else
                        e.printStackTrace();

                    // Cleared on both success and failure, so that a failed load does not block
                    // later ones.
                    swipeRefreshLayout.setRefreshing(false);
                    loading = false;
                }
            });
        }
    }

    /**
     * Converts a Parse user into a grid item. The distance is in whole metres from myLocation, or
     * from latLngSelected when a filter is active and a point was picked. It is null when there is
     * no reference point or the other user has no "coordenadas" or a zero coordinate. "tipo" and
     * "nick" are read with toString and must be present, while "comentario" and "calle" are
     * optional.
     */
    private SwingerData getSwingerData(ParseUser parseUser)
    {
        SwingerData swinger = new SwingerData();

        // A missing "foto_s" file leaves the photo null. Otherwise the item stores the file's URL.
        if (parseUser.getParseFile("foto_s") == null)
            swinger.setPhoto(null);
        else
        {
            ParseFile image = parseUser.getParseFile("foto_s");
            swinger.setPhoto(image.getUrl());
        }

        if (!swingersFilterActive)
        {
            if (myLocation == null)
            {
                swinger.setdistance(null);
            } else
            {
                ParseGeoPoint userGeoPoint = parseUser.getParseGeoPoint("coordenadas");
                if (userGeoPoint != null && userGeoPoint.getLatitude() != 0 && userGeoPoint.getLongitude() != 0)
                {
                    Location otheruserlocfinal = new Location("");
                    otheruserlocfinal.setLatitude(userGeoPoint.getLatitude());
                    otheruserlocfinal.setLongitude(userGeoPoint.getLongitude());

                    // distanceTo returns metres as a float, and the cast truncates it. For
                    // example, 1234.9 m is stored as 1234.
                    int distance = (int) myLocation.distanceTo(otheruserlocfinal);
                    swinger.setdistance(distance);
                } else
                    swinger.setdistance(null);
            }
        } else
        {  //SWINGER FILTER ACTIVE

            if (latLngSelected != null)
            {
                // Rebuilt from the picked point for every profile converted while the filter is
                // active.
                locationFiltered = new Location("");
                locationFiltered.setLatitude(latLngSelected.latitude);
                locationFiltered.setLongitude(latLngSelected.longitude);

                if (locationFiltered == null)
                {
                    swinger.setdistance(null);
                } else
                {
                    ParseGeoPoint userGeoPoint = parseUser.getParseGeoPoint("coordenadas");
                    if (userGeoPoint != null && userGeoPoint.getLatitude() != 0 && userGeoPoint.getLongitude() != 0)
                    {
                        Location otheruserlocfinal = new Location("");
                        otheruserlocfinal.setLatitude(userGeoPoint.getLatitude());
                        otheruserlocfinal.setLongitude(userGeoPoint.getLongitude());

                        int distance = (int) locationFiltered.distanceTo(otheruserlocfinal);
                        swinger.setdistance(distance);
                    } else
                        swinger.setdistance(null);
                }
            } else
            {  //FILTER WITH LATLNG NULL (USE MY LOCATION)

                // With no picked point, the filtered list measures distances from the user's own
                // location, just as the unfiltered list does.
                if (myLocation == null)
                {
                    swinger.setdistance(null);
                } else
                {
                    ParseGeoPoint userGeoPoint = parseUser.getParseGeoPoint("coordenadas");
                    if (userGeoPoint != null && userGeoPoint.getLatitude() != 0 && userGeoPoint.getLongitude() != 0)
                    {
                        Location otheruserlocfinal = new Location("");
                        otheruserlocfinal.setLatitude(userGeoPoint.getLatitude());
                        otheruserlocfinal.setLongitude(userGeoPoint.getLongitude());

                        int distance = (int) myLocation.distanceTo(otheruserlocfinal);
                        swinger.setdistance(distance);
                    } else
                        swinger.setdistance(null);
                }
            }
        }

        // The object id is kept on each item. deleteUserFromList passes such an id to the adapter
        // to remove a user.
        swinger.setobjid(parseUser.getObjectId());
        swinger.setdateupd(parseUser.getUpdatedAt());
        swinger.setTipo(parseUser.get("tipo").toString());
        swinger.setNick(parseUser.get("nick").toString());

        if (parseUser.get("comentario") != null)
            swinger.setComentario(parseUser.get("comentario").toString());
        if (parseUser.get("calle") != null)
            swinger.setDireccion(parseUser.get("calle").toString());

        // "foto_n" becomes the banner URL, or null when the user has no such file.
        if (parseUser.getParseFile("foto_n") == null)
            swinger.setBanner(null);
        else
        {
            ParseFile image = parseUser.getParseFile("foto_n");
            swinger.setBanner(image.getUrl());
        }

        return swinger;
    }

    /**
     * Loads one page of the filtered query into gridViewAdapterSearch, showing that adapter first.
     * A non-paging call clears the grid and restarts from page 0, but only when no filtered load
     * is in flight. If one is, the call does nothing beyond switching the adapter.
     */
    protected void getSwingersFilter(boolean isPaging)
    {
        if (gridView.getAdapter() != gridViewAdapterSearch) gridView.setAdapter(gridViewAdapterSearch);

        if (!isPaging && !loadingFilter) gridViewAdapterSearch.clearData();
        if (!loadingFilter)
        {
            if (!isPaging) pageFilter = 0;
            Log.i("getSwingersFilter", "page " + (pageFilter + 1));

            swipeRefreshLayout.setRefreshing(true);
            loadingFilter = true;
            // When neither a picked point nor an own location is known, the query is sent with
            // latitude 0.0 and longitude 0.0.
            Double latitude = 0.0;
            Double longitude = 0.0;
            if (latLngSelected != null)
            {
                latitude = latLngSelected.latitude;
                longitude = latLngSelected.longitude;
            } else if (myLocation != null)
            {
                latitude = myLocation.getLatitude();
                longitude = myLocation.getLongitude();
            }

            // The offset is taken before pageFilter increments, as in getSwingers. The pref
            // strings, ages and filter_location are whatever getFilterValues and the seek bar last
            // stored.
            ParseImpl.getInstance().getUsersFilterInBackground(pageFilter++ * itemsPerPage, itemsPerPage, latitude, longitude, ageMin, ageMax, pref_couple_women, pref_couple_men, pref_single_women, pref_single_men, filter_location, new FindCallback<ParseUser>()
            {
                @Override
                public void done(List<ParseUser> parseUsers, ParseException e)
                {
                    if (e == null)
                    {
                        //create list of users
                        List<SwingerData> swingers = new ArrayList<>();

                        int max = parseUsers.size();
                        for (int i = 0; i < max; i++)
                        {
                            ParseUser parseUser = parseUsers.get(i);
                            //add to swinger list
                            swingers.add(getSwingerData(parseUser));
                        }

                        // Unlike the unfiltered list, no current user is prepended here, so the
                        // count compares against itemsPerPage directly.
                        eofFilter = swingers.size() < itemsPerPage;

                        Log.i("getSwingersFilter", swingers.size() + " items received" + (eofFilter ? " EOF FILTER" : ""));

                        if (isPaging)
                            gridViewAdapterSearch.addData(swingers);
                        else
                            gridViewAdapterSearch.replaceData(swingers);
                    } else
                    {
                        e.printStackTrace();
                    }

                    swipeRefreshLayout.setRefreshing(false);
                    loadingFilter = false;

                    // The snackbar shows for any empty page, including a next page requested just
                    // after a page that was exactly full. When the request fails and the list is
                    // null, no snackbar shows.
                    if (parseUsers != null && parseUsers.size() == 0)
                    {
                        Snackbars.SnackbarShow(coordinatorLayout, SwingersActivity.this, getResources().getString(R.string.no_swingers_filter));
                    }
                }
            });
        }
    }

    /**
     * Restores every panel control to its default and closes the sheet. Turning all three person
     * switches on makes the show calls expand any collapsed sections. The page counters and end
     * flags are reset, but nothing is loaded, so the caller must reload, as the reset link does
     * with getSwingers.
     */
    public void clearFilters()
    {
        locationSelected.setText(addressUser);
        ageMin = 18;
        ageMax = 100;
        range_age.resetSelectedValues();
        switch_couple.setChecked(true);
        showCouples();
        switch_single_women.setChecked(true);
        showSingleWomen();
        switch_single_men.setChecked(true);
        showSingleMen();
        switch_distance_5km.setChecked(false);
        switch_distance_50km.setChecked(false);
        // The 100 km switch is shown checked while filter_location is emptied. The next
        // getFilterValues sets filter_location from whichever switch is then checked.
        switch_distance_100km.setChecked(true);
        filter_location = "";
        swingersFilterActive = false;
        swingersFilter = false;
        shadow.setVisibility(View.GONE);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        fab.setImageDrawable(getResources().getDrawable(R.drawable.filters));
        showFilters = false;
        gridViewAdapter.setClickable(true);
        page = 0;
        pageFilter = 0;
        eof = false;
        eofFilter = false;
        eofSearch = false;
    }

    /**
     * Removes the user only from the adapter that is currently shown. The other adapter keeps its
     * copy until it is next reloaded.
     */
    public void deleteUserFromList(String userId)
    {
        if (gridView.getAdapter() == gridViewAdapter)
            gridViewAdapter.deleteItem(userId);
        else
            gridViewAdapterSearch.deleteItem(userId);
    }

    /**
     * Searches by name and shows the results in gridViewAdapterSearch, replacing its contents. A
     * call made while a search is in flight is dropped. A result shorter than itemsPerPage sets
     * eofSearch, and because onScroll requires eofSearch to be false, that also stops paging of
     * the other lists until arrow_back or clear_search_button resets it.
     */
    public void searchSwingers(String token)
    {
        if (!loadingSearch)
        {

            swipeRefreshLayout.setRefreshing(true);
            loadingSearch = true;

            ParseImpl.getInstance().searchSwinger(token, new FindCallback<ParseUser>()
            {
                @Override
                public void done(List<ParseUser> parseUsers, ParseException e)
                {
                    if (e == null)
                    {
                        List<SwingerData> swingers = new ArrayList<>();
                        for (ParseUser parseUser : parseUsers)
                        {
                            swingers.add(getSwingerData(parseUser));
                        }
                        // Results replace the shared adapter's contents, so a filtered list held
                        // there is lost until the filter is applied again.
                        gridViewAdapterSearch.clearData();
                        gridViewAdapterSearch.addData(swingers);
                        gridView.setAdapter(gridViewAdapterSearch);
                        eofSearch = swingers.size() < itemsPerPage;
                    } else
                    {
                        e.printStackTrace();
                        Snackbars.SnackbarShow(coordinatorLayout, SwingersActivity.this, getResources().getString(R.string.no_swingers_filter));
                    }
                    // The keyboard is hidden when the result fits in a single page.
                    if (parseUsers != null && parseUsers.size() < itemsPerPage)
                        SystemHelper.hideKeyboard(SwingersActivity.this);

                    swipeRefreshLayout.setRefreshing(false);
                    loadingSearch = false;
                }
            });
        }
    }

    /**
     * Drops the location receiver if it is still waiting, so that no broadcast reaches this
     * activity while it is paused.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if (locationReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
    }

    /**
     * Back removes the premium popup first, then the user-count popup, then closes the filter
     * sheet without applying it. Only when none of these is showing does it leave the screen.
     */
    @Override
    public void onBackPressed()
    {
        if (statePopup)
        {
            coordinatorLayout.removeView(popupPremium);
            statePopup = false;
        } else if (lastItemState)
        {
            coordinatorLayout.removeView(popupNumberUser);
            lastItemState = false;
        }
        else if (showFilters)
            listenerShadow.onClick(null);
        else
            super.onBackPressed();
    }

    /**
     * Records ACTION_SCROLL events on the grid into scrollUser. It returns false, so the grid
     * still handles every touch itself.
     */
    private class OnTouchListener implements View.OnTouchListener
    {

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (v == gridView && event.getAction() == MotionEvent.ACTION_SCROLL)
                scrollUser = true;

            return false;
        }
    }

    /**
     * Hides or shows the FAB as the grid scrolls, triggers the user-count popup for capped lists
     * and requests the next page near the end.
     */
    private class OnScrollListener implements AbsListView.OnScrollListener
    {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            if (!enableSearch)
            {
                // The FAB hides while a finger scrolls, reappears when idle, and is left as is
                // during a fling. Search mode keeps the FAB hidden throughout.
                if (scrollState == SCROLL_STATE_IDLE)
                    if (fab != null && !showFilters)
                        fab.setVisibility(View.VISIBLE);

                if (scrollState == SCROLL_STATE_TOUCH_SCROLL)
                    if (fab != null && !showFilters)
                        fab.setVisibility(View.GONE);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            // One past the last visible position. For example, the first visible item 90 with 6
            // visible gives 96.
            final int lastItem = firstVisibleItem + visibleItemCount;

            // Approved capped accounts see the popup when the last of exactly itemsNonSubscription
            // items comes into view. With 96 items, lastItem reaching 96 while preLast is 95 opens
            // it. The next callback has preLast at 96 and does not. Pending accounts never see
            // this popup.
            if(isMan && !App.activePurchaseUser &&  !ParseImpl.getInstance().isCurrentUserPending())
            {
                if (lastItem == totalItemCount && totalItemCount == itemsNonSubscription && preLast != lastItem)
                    activePopupNumberUser();

                preLast = lastItem;
            }

            // With swingersFilterActive false this reduces to !eof, and with it true to !eofFilter. The
            // next page is requested once the first visible item is within 100 of the end. For
            // example, with 200 items, first item 100 triggers a load. With fewer than 100 items,
            // any scroll triggers one.
            if (((!eof || swingersFilterActive) && (!eofFilter || !swingersFilterActive)) && !eofSearch && firstVisibleItem >= totalItemCount - 100)
            {
                //Load next page
                if (!swingersFilterActive && !eof)
                    getSwingers(true);
                else if (swingersFilterActive && !eofFilter)
                    getSwingersFilter(true);
            }
        }
    }
}
