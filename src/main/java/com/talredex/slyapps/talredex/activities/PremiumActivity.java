/*
 * Shows the Premium offer. The subscribe button calls StoreBilling.purchase and stores its answer
 * in the shared App.activePurchaseUser flag.
 */
package com.talredex.slyapps.talredex.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lvdoc.talredex.R;
import com.talredex.slyapps.talredex.App;
import com.talredex.slyapps.talredex.View.BackGradientTitleBar;
import com.talredex.slyapps.talredex.activities.base.NoMenuBaseActivity;

import billing.StoreBilling;

/**
 * The Premium offer; subscribing asks the store.
 */
public class PremiumActivity extends NoMenuBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBar(new BackGradientTitleBar(this, getString(R.string.premium)));
        setContentView(R.layout.activity_premium);

        findViewById(R.id.subscribe_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static flag is overwritten with the returned value, so a false answer also
                // clears an earlier true.
                App.activePurchaseUser = StoreBilling.purchase(PremiumActivity.this, "premium");
                // On false, the screen stays open and the text says Premium is not available. On
                // true, it closes.
                if (!App.activePurchaseUser)
                    ((TextView) findViewById(R.id.premium_text)).setText(R.string.premium_not_available);
                else
                    finish();
            }
        });
    }
}
