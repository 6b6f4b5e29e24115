/*
 * Gets a single position fix from the best enabled provider, sends it through
 * LocalBroadcastManager, and stops itself.
 */
package com.talredex.slyapps.talredex;

import android.app.Service;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Takes the device's current position once, broadcasts it locally as "LocationServiceUpdates"
 * with a Bundle extra "location", then stops.
 */
public class LocationService extends Service implements LocationListener {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Passing true limits the choice to enabled providers, so the result is null when all
        // location providers are off.
        String provider = lm.getBestProvider(new Criteria(), true);
        // With no provider the service stops without broadcasting, so receivers get nothing and
        // must not wait forever.
        if (provider == null)
            stopSelf();
        else
            lm.requestSingleUpdate(provider, this, Looper.getMainLooper());
        // If the system kills the service, it is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        Bundle args = new Bundle();
        // The Location is wrapped in a Bundle that is itself the "location" extra. Receivers must
        // call getBundleExtra("location") and then getParcelable("location").
        args.putParcelable("location", location);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("LocationServiceUpdates").putExtra("location", args));
        // Stopping after the first fix makes each start of the service produce at most one
        // broadcast.
        stopSelf();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
