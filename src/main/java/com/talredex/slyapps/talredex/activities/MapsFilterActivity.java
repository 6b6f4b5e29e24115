/*
 * Asks for a place name and geocodes it when the keyboard's search action fires. A match returns
 * result 123 with the typed name and its coordinates. Leaving in any other way returns 321. A
 * failed lookup keeps the screen open and shows an error on the field.
 */
package com.talredex.slyapps.talredex.activities;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.lvdoc.talredex.R;
import com.talredex.slyapps.talredex.activities.base.NoMenuBaseActivity;
import com.talredex.slyapps.talredex.View.BackGradientTitleBar;

import java.io.IOException;
import java.util.List;

/**
 * The user types a place; result 123 returns its name and LatLng, back returns 321.
 */
public class MapsFilterActivity extends NoMenuBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBar(new BackGradientTitleBar(this, getString(R.string.place_hint)));
        setContentView(R.layout.activity_maps_filter);
        // The default result is set first, so back or the title bar arrow returns 321.
        setResult(321);

        final EditText searchPlace = (EditText) findViewById(R.id.searchPlace);
        searchPlace.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false so the system handles them as usual.
                if (actionId != EditorInfo.IME_ACTION_SEARCH)
                    return false;
                String place = searchPlace.getText().toString();
                try {
                    // Asks the Geocoder for at most one address matching the text.
                    List<Address> addresses = new Geocoder(MapsFilterActivity.this).getFromLocationName(place, 1);
                    if (addresses != null && addresses.size() > 0) {
                        Bundle args = new Bundle();
                        // The LatLng is wrapped in a Bundle under "latlngLocation", which is
                        // passed as the "bundle" extra beside the place text.
                        args.putParcelable("latlngLocation", new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude()));
                        setResult(123, new Intent().putExtra("searchLocation", place).putExtra("bundle", args));
                        finish();
                        return true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reached when nothing matched or the lookup failed.
                searchPlace.setError(getString(R.string.no_location));
                // Returning true marks the search action as handled, even when it failed.
                return true;
            }
        });
    }
}
