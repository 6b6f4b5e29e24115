/*
 * Holds the app's Parse queries and writes in one process-wide instance returned by getInstance.
 * Most queries run in the background and report back through Parse callbacks or this class's own
 * callback interfaces. Several methods read ParseUser.getCurrentUser() without a null check, so
 * they need a signed-in user. The instance also remembers whether the rate dialog was shown during
 * this process.
 */
package com.talredex.slyapps.talredex.Parse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;

import com.lvdoc.talredex.R;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.talredex.slyapps.talredex.activities.base.NoMenuBaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The app's queries and writes on the Parse backend.
 */
public class ParseImpl {

    /**
     * Reports completion of a write or check; e is null on success.
     */
    public interface ParseQueryVoidCallback {
        void done(Exception e);
    }

    /**
     * Hides ParseException behind plain Exception, so callers don't need Parse's exception type.
     */
    public interface GetUserCallback {
        void done(ParseUser parseUser, Exception e);
    }

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ParseImpl instance;
    /**
     * This flag is kept only in memory, so it resets to false when the process restarts.
     */
    private boolean rateDialogShown = false;

    public static ParseImpl getInstance() {
        if (instance == null)
            instance = new ParseImpl();
        return instance;
    }

    /**
     * Pages through every user except the current one, newest first. For example, skip 20 with
     * limit 20 returns the 21st to 40th newest.
     */
    public void getUsersInBackground(int skip, int limit, FindCallback<ParseUser> callback) {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereNotEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
        query.orderByDescending("createdAt");
        query.setSkip(skip);
        query.setLimit(limit);
        query.findInBackground(callback);
    }

    public void searchSwinger(String text, FindCallback<ParseUser> callback) {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        // Pattern.quote makes the text match literally, with no regex meaning, and "i" makes it
        // case-insensitive. The nick matches if the text appears anywhere in it.
        query.whereMatches("nick", Pattern.quote(text), "i");
        query.findInBackground(callback);
    }

    /**
     * Couples, single women and single men whose orientations are in the comma-joined lists; an
     * empty list leaves its group out. filterLocation is "5km", "50km", "100km" or "" (no bound).
     */
    public void getUsersFilterInBackground(int skip, int limit, Double latitude, Double longitude, int ageMin, int ageMax,
                                           String prefCoupleWomen, String prefCoupleMen, String prefSingleWomen, String prefSingleMen,
                                           String filterLocation, FindCallback<ParseUser> callback) {
        // Each group is a separate query, and they are ORed together, so a user matches if they
        // fit any one group.
        List<ParseQuery<ParseUser>> groups = new ArrayList<>();
        // Couples need both preference lists. If either list is empty, couples are left out
        // entirely.
        if (!prefCoupleWomen.equals("") && !prefCoupleMen.equals(""))
            groups.add(group("couple", "prefWoman", prefCoupleWomen).whereContainedIn("prefMan", Arrays.asList(prefCoupleMen.split(","))));
        if (!prefSingleWomen.equals(""))
            groups.add(group("woman", "prefWoman", prefSingleWomen));
        if (!prefSingleMen.equals(""))
            groups.add(group("man", "prefMan", prefSingleMen));
        // With no groups there is nothing to OR, so the callback gets an empty list at once on the
        // calling thread, without a server call.
        if (groups.isEmpty()) {
            callback.done(new ArrayList<ParseUser>(), null);
            return;
        }
        // The shared conditions below are added to the combined query, so they apply to every
        // group.
        ParseQuery<ParseUser> query = ParseQuery.or(groups);
        query.whereNotEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
        query.whereGreaterThanOrEqualTo("age", ageMin);
        query.whereLessThanOrEqualTo("age", ageMax);
        if (!filterLocation.equals(""))
            query.whereWithinKilometers("coordenadas", new ParseGeoPoint(latitude, longitude), Integer.parseInt(filterLocation.replace("km", "")));
        query.setSkip(skip);
        query.setLimit(limit);
        query.findInBackground(callback);
    }

    /**
     * Builds one OR branch: the type must match, and prefField must hold one of the
     * comma-separated values, so "a,b" gives the list [a, b].
     */
    private ParseQuery<ParseUser> group(String type, String prefField, String prefs) {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("type", type);
        query.whereContainedIn(prefField, Arrays.asList(prefs.split(",")));
        return query;
    }

    public void getUserInBackground(String userId, final GetUserCallback callback) {
        ParseUser.getQuery().getInBackground(userId, new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                callback.done(parseUser, e);
            }
        });
    }

    public boolean isCurrentUserPending() {
        // Reads the signed-in user's "pending" field from the locally held user object.
        return ParseUser.getCurrentUser().getBoolean("pending");
    }

    /**
     * Returns the shown dialog so the caller can dismiss it later.
     */
    public AlertDialog showUserPendingDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.user_pending)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Its OK signs the user out and restarts the app.
     */
    public void showUserDeletedDialog(final Activity activity) {
        // The dialog can't be cancelled, so OK is the only way out and it always leads to sign-out
        // and restart.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.user_deleted)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Signing out before the restart makes the new task start with no current
                        // user.
                        ParseUser.logOut();
                        NoMenuBaseActivity.restartApp(activity);
                    }
                })
                .show();
    }

    public boolean isRateDialogShown() {
        return rateDialogShown;
    }

    public void setRateDialogShown(boolean rateDialogShown) {
        this.rateDialogShown = rateDialogShown;
    }

    /**
     * Makes the role "gallery_" + user id once, readable by all and writable by the user.
     */
    public void createGalleryRole(final ParseQueryVoidCallback callback) {
        // Each user gets one role, named after their own object id.
        final ParseUser user = ParseUser.getCurrentUser();
        final String name = "gallery_" + user.getObjectId();
        ParseQuery<ParseRole> query = ParseRole.getQuery();
        query.whereEqualTo("name", name);
        query.findInBackground(new FindCallback<ParseRole>() {
            @Override
            public void done(List<ParseRole> roles, ParseException e) {
                // An error, or a role that already exists, ends the process here, so repeated
                // calls never create a duplicate. In the second case the callback gets null.
                if (e != null || !roles.isEmpty()) {
                    callback.done(e);
                    return;
                }
                // The ACL grants the user read and write access, and setPublicReadAccess lets
                // everyone read.
                ParseACL acl = new ParseACL(user);
                acl.setPublicReadAccess(true);
                new ParseRole(name, acl).saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        callback.done(e);
                    }
                });
            }
        });
    }

    /**
     * Saves a "swingerbook" post of the current user with the comment and the image file.
     */
    public void postSwingerBookItem(String text, String imagePath, final ParseQueryVoidCallback callback) {
        // The whole image is loaded into memory for the ParseFile, with the buffer sized to the
        // file's length.
        File file = new File(imagePath);
        byte[] bytes = new byte[(int) file.length()];
        try {
            FileInputStream in = new FileInputStream(file);
            in.read(bytes);
            in.close();
        } catch (IOException e) {
            callback.done(e);
            return;
        }
        // inJustDecodeBounds reads only the width and height, without building a bitmap.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, size);

        ParseObject swbobj = new ParseObject("swingerbook");
        swbobj.put("comentario", text);
        // Both counters start at zero for a new post.
        swbobj.put("coments", 0);
        swbobj.put("likes", 0);
        swbobj.put("tipopost", 1);
        swbobj.put("user", ParseUser.getCurrentUser());
        // The ratio is computed as a double to keep the fraction: 1080 by 720 gives 1.5.
        swbobj.put("imageRatio", (double) size.outWidth / size.outHeight);
        // The uploaded file keeps the local file's name.
        swbobj.put("imagen", new ParseFile(file.getName(), bytes));
        swbobj.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                callback.done(e);
            }
        });
    }
}
