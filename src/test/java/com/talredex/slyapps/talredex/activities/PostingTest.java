/*
 * Covers two posting screens. SwingerBookNewItemActivity sends the user through CropActivity,
 * which picks and crops an image, and then saves a "swingerbook" row with the comment.
 * newswbpartnerActivity picks an image itself, shows how many users are in each of four lists and,
 * on save, writes the post plus one "notificaciones" row per user in the widest list switched on.
 * Images are PNGs registered on the shadow content resolver; results are checked with Parse
 * queries against the local backend, and the reach tests place users at random positions with
 * city, province and country names unique to each test.
 */
package com.talredex.slyapps.talredex.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.lvdoc.talredex.R;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import static com.talredex.slyapps.talredex.Backend.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostingTest {

    /** A gallery image of the given size behind a content URI. */
    private static Uri galleryImage(int width, int height) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An all-black PNG of the exact size asked for; only its proportions matter, as they
        // become the post's imageRatio.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri uri = Uri.parse("content://gallery/images/" + width + "x" + height);
        // The supplier builds a new stream on each open, so the image can be read more than once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    @Test
    public void newItemCropsThePickedImageAndPostsItWithTheComment() throws Exception {
        ParseUser me = signUp("me" + RUN, 40.0, -3.1);
        SwingerBookNewItemActivity activity = Robolectric.buildActivity(SwingerBookNewItemActivity.class).setup().get();
        // The screen asks for the crop as soon as it is set up, before any user action.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        assertTrue(crop.getBooleanExtra("crop", false));
        assertFalse(crop.getBooleanExtra("force_aspect_ratio", true));

        // CropActivity is built from the same intent, so it sees the extras just checked.
        CropActivity cropActivity = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        Intent pick = shadowOf(cropActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A 40 by 20 image gives the ratio of 2.0 asserted on the saved post.
        shadowOf(cropActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryImage(40, 20)));
        assertTrue(cropActivity.isFinishing());
        Intent cropped = shadowOf(cropActivity).getResultIntent();
        File file = new File(cropped.getStringExtra("imagefile"));
        // The cropped image must be written into the app's cache directory and must not be empty.
        assertTrue(file.getPath().startsWith(cropActivity.getCacheDir().getPath()) && file.length() > 0);

        // Hands the crop result back to the first screen, which loads it into its image view.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, cropped);
        assertNotNull(((ImageView) activity.findViewById(R.id.image)).getDrawable());

        EditText comment = activity.findViewById(R.id.comment);
        TextView counter = activity.findViewById(R.id.comment_counter);
        // Three spaces count as three characters out of 120, yet saving them is refused.
        comment.setText("   ");
        assertEquals("3/120", counter.getText().toString());
        // Focus is moved away first, so hasFocus after the click proves the save put it back on
        // the comment.
        activity.findViewById(R.id.comment_counter).requestFocus();
        activity.findViewById(R.id.save_button).performClick();
        assertFalse(activity.isFinishing());
        assertTrue(comment.hasFocus());

        comment.setText("hola " + RUN);
        // "hola " is five characters and the run suffix eight, giving 13.
        assertEquals("13/120", counter.getText().toString());
        activity.findViewById(R.id.save_button).performClick();
        waitFor(activity::isFinishing);

        ParseObject post = ParseQuery.getQuery("swingerbook").whereEqualTo("user", me).getFirst();
        assertEquals("hola " + RUN, post.getString("comentario"));
        // A new post starts with zero comments and likes and tipopost 1.
        assertEquals(0, post.getInt("coments"));
        assertEquals(0, post.getInt("likes"));
        assertEquals(1, post.getInt("tipopost"));
        assertEquals(2.0, post.getDouble("imageRatio"), 0.001);
        // The uploaded image has the same byte length as the cropped file.
        assertEquals(file.length(), post.getParseFile("imagen").getData().length);
    }

    @Test
    public void cancelledPickClosesTheNewItemScreen() throws Exception {
        signUp("me" + RUN, 40.0, -3.1);
        SwingerBookNewItemActivity activity = Robolectric.buildActivity(SwingerBookNewItemActivity.class).setup().get();
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        CropActivity cropActivity = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        Intent pick = shadowOf(cropActivity).getNextStartedActivityForResult().intent;
        // A cancelled pick makes CropActivity finish without a result intent, and the cancel
        // passed back closes the new-item screen too.
        shadowOf(cropActivity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(cropActivity.isFinishing());
        assertNull(shadowOf(cropActivity).getResultIntent());

        shadowOf(activity).receiveResult(crop, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedNewItemPostKeepsTheScreenOpenWithTheComment() throws Exception {
        ParseUser me = signUp("me" + RUN, 40.0, -3.1);
        SwingerBookNewItemActivity activity = Robolectric.buildActivity(SwingerBookNewItemActivity.class).setup().get();
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The cropped file is gone by the time the post is saved.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("imagefile", new File(activity.getCacheDir(), "gone.jpg").getPath()));
        EditText comment = activity.findViewById(R.id.comment);
        comment.setText("hola " + RUN);
        activity.findViewById(R.id.save_button).performClick();
        // The failed save keeps the screen open, keeps the typed comment and writes no post.
        assertFalse(activity.isFinishing());
        assertEquals("hola " + RUN, comment.getText().toString());
        assertEquals(0, ParseQuery.getQuery("swingerbook").whereEqualTo("user", me).count());
    }

    /** City, province and country names of this test's own. */
    private final String place = UUID.randomUUID().toString();

    /** Signs up the poster at a place of this test's own, with a photo, city, province and country. */
    private ParseUser poster(double latitude, double longitude, Object... fields) throws Exception {
        // All of the poster's place names carry this test's unique value, so only users of this
        // test share them.
        ParseUser me = signUp("me" + RUN, latitude, longitude, "ciudad", "city" + place, "provincia", "prov" + place, "pais", "pais" + place);
        for (int i = 0; i < fields.length; i += 2)
            me.put((String) fields[i], fields[i + 1]);
        // The one-byte foto_s file gives the poster a photo.
        me.put("foto_s", new ParseFile("avatar.png", new byte[]{1}));
        me.save();
        return me;
    }

    private static newswbpartnerActivity postWithImage(Uri image) throws Exception {
        newswbpartnerActivity activity = Robolectric.buildActivity(newswbpartnerActivity.class).setup().get();
        // This screen starts the gallery pick itself as soon as it is set up.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        ImageView shown = activity.findViewById(R.id.swbpimg);
        // The picked image is shown only after background loading, so the helper waits for a
        // bitmap in the view.
        waitFor(() -> shown.getDrawable() instanceof BitmapDrawable);
        return activity;
    }

    private static List<ParseObject> notifications(ParseUser poster) throws Exception {
        ParseObject post = ParseQuery.getQuery("swingerbook").whereEqualTo("user", poster).getFirst();
        // Notifications point to their post through swbid, the post's objectId.
        return ParseQuery.getQuery("notificaciones").whereEqualTo("swbid", post.getObjectId()).find();
    }

    @Test
    public void postWithReachCountsRecipientsAndNotifiesTheWidestChosenListOnly() throws Exception {
        // A random latitude in [-50, 50) and longitude in [-150, 150) keeps earlier runs' users
        // far from this test's users.
        double latitude = Math.random() * 100 - 50, longitude = Math.random() * 300 - 150;
        Set<String> province = new HashSet<>();
        // near is 0.01° north, about 1.1 km, and shares city, province and country with the
        // poster.
        ParseUser near = signUp("near" + RUN, latitude + 0.01, longitude, "ciudad", "city" + place, "provincia", "prov" + place, "pais", "pais" + place);
        province.add(near.getObjectId());
        ParseInstallation device = ParseInstallation.getCurrentInstallation();
        // Linking the current installation to near lets a push aimed at near reach this
        // installation.
        device.put("user", near);
        device.save();
        // The token a push service would give this device; the app has no push registration here.
        master("PUT", "installations/" + device.getObjectId(), "{\"deviceToken\":\"" + UUID.randomUUID() + "\"}");
        // city is 0.5° north, about 56 km, in the same city; prov is in another city of the same
        // province; pais shares only the country.
        province.add(signUp("city" + RUN, latitude + 0.5, longitude, "ciudad", "city" + place, "provincia", "prov" + place, "pais", "pais" + place).getObjectId());
        province.add(signUp("prov" + RUN, latitude + 0.6, longitude, "ciudad", "c2" + place, "provincia", "prov" + place, "pais", "pais" + place).getObjectId());
        signUp("pais" + RUN, latitude + 0.7, longitude, "ciudad", "c3" + place, "provincia", "p3" + place, "pais", "pais" + place);
        ParseUser me = poster(latitude, longitude);
        // The poster is in its own province list, so it is also among the notified users.
        province.add(me.getObjectId());

        newswbpartnerActivity activity = postWithImage(galleryImage(30, 10));
        assertEquals("me" + RUN + "\nAhora", ((TextView) activity.findViewById(R.id.swbpnick)).getText().toString());
        // The counts load in the background; txt1 to txt4 read 2, 3, 4 and 5, each list adding one
        // user: near and the poster, then city, then prov, then pais.
        waitFor(() -> "5".contentEquals(((TextView) activity.findViewById(R.id.txt4)).getText()));
        assertEquals("2", ((TextView) activity.findViewById(R.id.txt1)).getText().toString());
        assertEquals("3", ((TextView) activity.findViewById(R.id.txt2)).getText().toString());
        assertEquals("4", ((TextView) activity.findViewById(R.id.txt3)).getText().toString());

        ((Switch) activity.findViewById(R.id.switch3)).setChecked(true);
        assertTrue(((Switch) activity.findViewById(R.id.switch1)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.switch2)).isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.switch4)).isChecked());

        ((EditText) activity.findViewById(R.id.comment)).setText("fiesta " + RUN);
        shadowOf(activity).clickMenuItem(R.id.action_guardar);
        waitFor(activity::isFinishing);
        // Four rows match the province list of switch3 alone: each user is notified once, not once
        // per switch on.
        waitFor(() -> notifications(me).size() == 4);
        Set<String> targets = new HashSet<>();
        for (ParseObject notification : notifications(me)) {
            targets.add(notification.getString("targetId"));
            assertEquals(me.getObjectId(), notification.getString("swbUser"));
            assertEquals(4, notification.getInt("notitipo"));
        }
        assertEquals(province, targets);
        // Looks for push status rows whose query names near's id; numSent 1 means one
        // installation, the one given a device token, was sent the push.
        String pushes = "classes/_PushStatus?where=" + URLEncoder.encode("{\"query\":{\"$regex\":\"" + near.getObjectId() + "\"}}", "UTF-8");
        waitFor(() -> master("GET", pushes, null).contains("\"numSent\":1"));
        ParseObject post = ParseQuery.getQuery("swingerbook").whereEqualTo("user", me).getFirst();
        assertEquals("fiesta " + RUN, post.getString("comentario"));
        // A 30 by 10 image gives imageRatio 3.0.
        assertEquals(3.0, post.getDouble("imageRatio"), 0.001);
        assertNotNull(post.getParseFile("imagen"));
    }

    @Test
    public void postWithNoSwitchOnNotifiesNobodyAndCloses() throws Exception {
        ParseUser me = poster(Math.random() * 100 - 50, Math.random() * 300 - 150);
        newswbpartnerActivity activity = postWithImage(galleryImage(10, 10));
        // At a random spot only the poster is in the country list, so the count reads 1.
        waitFor(() -> "1".contentEquals(((TextView) activity.findViewById(R.id.txt4)).getText()));
        shadowOf(activity).clickMenuItem(R.id.action_guardar);
        waitFor(activity::isFinishing);
        // The pause gives any stray notification time to be written before the count of zero is
        // checked.
        Thread.sleep(500);
        assertEquals(0, notifications(me).size());
    }

    @Test
    public void countryPostWithNoUsersThereIsSavedAndCloses() throws Exception {
        // A couple is no "user", so nobody is in the poster's lists.
        ParseUser me = poster(Math.random() * 100 - 50, Math.random() * 300 - 150, "tipo", "pareja");
        newswbpartnerActivity activity = postWithImage(galleryImage(10, 10));
        // The country count of 0 shows nobody is in the poster's lists.
        waitFor(() -> "0".contentEquals(((TextView) activity.findViewById(R.id.txt4)).getText()));
        ((Switch) activity.findViewById(R.id.switch4)).setChecked(true);
        shadowOf(activity).clickMenuItem(R.id.action_guardar);
        waitFor(activity::isFinishing);
        assertEquals(0, notifications(me).size());
    }

    @Test
    public void postWithoutAPictureStaysOpen() throws Exception {
        ParseUser me = poster(Math.random() * 100 - 50, Math.random() * 300 - 150);
        newswbpartnerActivity activity = Robolectric.buildActivity(newswbpartnerActivity.class).setup().get();
        // The pick is cancelled, so the screen has no image when save is tapped: it stays open and
        // writes no post.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(activity).clickMenuItem(R.id.action_guardar);
        assertFalse(activity.isFinishing());
        assertEquals(0, ParseQuery.getQuery("swingerbook").whereEqualTo("user", me).count());
    }
}
