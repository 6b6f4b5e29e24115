/*
 * Shows the dialog asking the user to rate the app, and records on the current Parse user when
 * they answered.
 */
package com.talredex.slyapps.talredex.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lvdoc.talredex.R;
import com.parse.ParseUser;

import java.util.Date;

public class GooglePlayHelper {

    /**
     * Asks for a rating; rate opens the app's store page. Either answer stores rateDate.
     */
    public static void showRateAppDialog(final Activity activity) {
        // The dialog offers two buttons, and both of them save the date.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.rate_app)
                .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The date is saved before leaving for the store, so it is recorded even
                        // if the user doesn't rate.
                        saveRateDate();
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveRateDate();
                    }
                })
                .show();
    }

    /**
     * Stamps the signed-in user with the current time and saves without a callback, so a failed
     * save goes unnoticed. Callers need a current user.
     */
    private static void saveRateDate() {
        ParseUser.getCurrentUser().put("rateDate", new Date());
        ParseUser.getCurrentUser().saveInBackground();
    }
}
