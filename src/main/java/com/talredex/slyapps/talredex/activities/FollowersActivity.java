/*
 * Shows, in a pull-to-refresh grid, the users who have a "favoritos" row whose "userfav" points at
 * the user named by the "userId" extra. onCreate checks the extra and sets up the views. Loading
 * starts in the base class's onReady hook, which stores the current user's coordinates and calls
 * refresh. refresh looks up the target user through ParseImpl, queries favoritos newest first,
 * then fetches each row's "userid" user separately and adds a SwingerData to the adapter. The
 * refreshes counter keeps fetches from an older refresh from adding items after a newer one has
 * cleared the grid.
 */
package com.talredex.slyapps.talredex.activities;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.widget.GridView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.lvdoc.talredex.R;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.talredex.slyapps.talredex.Adapters.SwingersAdapter;
import com.talredex.slyapps.talredex.Data.SwingerData;
import com.talredex.slyapps.talredex.Parse.ParseImpl;
import com.talredex.slyapps.talredex.Utils.SystemHelper;
import com.talredex.slyapps.talredex.View.BackGradientTitleBar;
import com.talredex.slyapps.talredex.activities.base.NoMenuBaseActivity;

import java.util.List;

public class FollowersActivity extends NoMenuBaseActivity implements
        SwipeRefreshLayout.OnRefreshListener {

    private GridView gridView;
    private SwingersAdapter gridViewAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Object id of the user whose followers are listed; refresh passes it to getUserInBackground.
     */
    private String userId;
    /**
     * Current user's position, set in onReady; while it is null every item gets a null distance.
     */
    Location myLocation = null;
    // Counts refreshes, so that fetches still pending from an earlier one add nothing.
    private int refreshes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BackGradientTitleBar titleBar = new BackGradientTitleBar(this, getString(R.string.followers_activity_title));
        setTitleBar(titleBar);
        setContentView(R.layout.activity_favorites);

        userId = getIntent().getStringExtra("userId");

        // With no id there is nothing to query, so the screen closes, and the return skips all
        // view setup.
        if(userId == null) {
            finish();
            return;
        }

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        // The values are in dp, converted to pixels: the spinner starts 10dp and ends 100dp from
        // the top.
        swipeRefreshLayout.setProgressViewOffset(true,
                SystemHelper.dpToPixels(this, 10f),
                SystemHelper.dpToPixels(this, 100f));
        swipeRefreshLayout.setOnRefreshListener(this);
        // The spinner shows at once; refresh hides it on an error or once the favoritos query
        // returns.
        swipeRefreshLayout.setRefreshing(true);

        Answers.getInstance().logCustom(new CustomEvent("view followers"));


        gridView = (GridView) findViewById(R.id.gridview);
        gridViewAdapter = new SwingersAdapter(this, false);

        gridView.setAdapter(gridViewAdapter);



    }

    @Override
    public void onReady() {
        Log.i("FollowersActivity", "onReady()");

        // Read on every onReady call; if the current user has no "coordenadas", myLocation keeps
        // its previous value, which is null on the first call.
        if(ParseUser.getCurrentUser().getParseGeoPoint("coordenadas")!=null){

            // The empty provider name is enough, since this Location only holds coordinates for
            // distanceTo.
            myLocation = new Location("");
            myLocation.setLatitude(ParseUser.getCurrentUser().getParseGeoPoint("coordenadas").getLatitude());
            myLocation.setLongitude(ParseUser.getCurrentUser().getParseGeoPoint("coordenadas").getLongitude());

        }
        refresh();

    }

    @Override
    public void onRefresh() {
        Log.i("FollowersActivity", "onRefresh()");
        refresh();
    }

    protected void refresh() {
        swipeRefreshLayout.setRefreshing(true);
        // Clearing first makes a pull-to-refresh replace the grid instead of appending to it.
        gridViewAdapter.clearData();
        // Example: refresh 1 starts, then refresh 2 runs before refresh 1's fetches finish; those
        // callbacks see refresh 1 against refreshes 2 and add nothing.
        final int refresh = ++refreshes;

        ParseImpl.getInstance().getUserInBackground(userId, new ParseImpl.GetUserCallback() {
            @Override
            public void done(ParseUser parseUser, Exception e) {

                // If the user lookup fails, the spinner stops and the grid stays empty.
                if( e != null) {
                    e.printStackTrace();
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }

                // Each matching row links a follower, held in its "userid" pointer, to the user
                // shown here.
                ParseQuery<ParseObject> query = new ParseQuery<>("favoritos");
                query.whereEqualTo("userfav", parseUser);
                // Rows come back newest first, but items are added as their fetches complete,
                // which can be in a different order.
                query.addDescendingOrder("createdAt");

                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> parseObjects, ParseException e) {
                        if( e != null) {
                            e.printStackTrace();
                            swipeRefreshLayout.setRefreshing(false);
                            return;
                        }
                        for(ParseObject favorites : parseObjects) {
                            final ParseUser parseUser = favorites.getParseUser("userid");

                            // The follower's fields are loaded only if the pointer is not already
                            // fetched, with one request per row.
                            parseUser.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject object, ParseException e) {
                                    if (e != null) {
                                        // A failed fetch is printed and that follower is left out.
                                        e.printStackTrace();
                                    } else if (refresh == refreshes) {


                                        SwingerData swinger = new SwingerData();


                                        // setPhoto receives the small photo's URL, or null when
                                        // there is no file.
                                        if (parseUser.getParseFile("foto_s") == null) {
                                            swinger.setPhoto(null);
                                        } else {
                                            ParseFile image = parseUser.getParseFile("foto_s");
                                            swinger.setPhoto(image.getUrl());
                                        }

                                        if(myLocation==null){
                                            swinger.setdistance(null);
                                        }else {

                                            ParseGeoPoint userGeoPoint = parseUser.getParseGeoPoint("coordenadas");
                                            // A latitude or longitude of exactly 0 counts as no
                                            // location, giving a null distance.
                                            if (userGeoPoint != null && userGeoPoint.getLatitude() != 0 && userGeoPoint.getLongitude() != 0) {
                                                Location otheruserlocfinal = new Location("");
                                                otheruserlocfinal.setLatitude(userGeoPoint.getLatitude());
                                                otheruserlocfinal.setLongitude(userGeoPoint.getLongitude());
                                                // distanceTo returns metres as a float, and the cast
                                                // truncates; 1234.9 becomes 1234.
                                                Integer distance = (int) myLocation.distanceTo(otheruserlocfinal);
                                                swinger.setdistance(distance);
                                            }else{
                                                swinger.setdistance(null);
                                            }
                                        }

                                        swinger.setobjid(parseUser.getObjectId());
                                        swinger.setdateupd(parseUser.getUpdatedAt());
                                        // Unlike comentario and calle, tipo and nick are read
                                        // without a null check, so each follower record needs
                                        // both.
                                        swinger.setTipo(parseUser.get("tipo").toString());
                                        swinger.setNick(parseUser.get("nick").toString());
                                        if(parseUser.get("comentario")!=null){
                                            swinger.setComentario(parseUser.get("comentario").toString());
                                        }
                                        if(parseUser.get("calle")!=null){
                                            swinger.setDireccion(parseUser.get("calle").toString());
                                        }
                                        // The "foto_n" file URL becomes the banner, or null when
                                        // the follower has no such file.
                                        if (parseUser.getParseFile("foto_n") == null) {
                                            swinger.setBanner(null);
                                        } else {
                                            ParseFile image = parseUser.getParseFile("foto_n");
                                            swinger.setBanner(image.getUrl());
                                        }



                                        gridViewAdapter.addItem(swinger);




                                    }


                                }
                            });



                        }
                        // Runs when the query returns, before the per-follower fetches finish, so
                        // items can still appear after the spinner stops.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }






}
