package com.talredex.slyapps.talredex.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity que termina en cuanto se crea
 */
public class KillerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Finishes right after creation, so no content is ever shown.
        finish();
    }
}
