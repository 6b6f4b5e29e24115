/*
 * Checks whether device location is switched on, and offers a dialog that leads to the system's
 * location settings.
 */
package com.talredex.slyapps.talredex.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.lvdoc.talredex.R;

public class LocationManagerChecker {

    /**
     * True when a location provider is on.
     */
    public static boolean isLocationServiceAvailable(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True if either GPS or the network provider is on. Other providers, such as passive, are
        // not counted.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The settings button opens the system's location source screen. The cancel button just closes
     * the dialog.
     */
    public static void showLocationErrorDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.location_error)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This opens the system location settings screen, and the user must come
                        // back on their own; nothing here checks the result.
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
