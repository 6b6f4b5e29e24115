/*
 * Inflates a title bar with a title and a back arrow that finishes the hosting screen. Subclasses
 * can pass their own layout.
 */
package com.talredex.slyapps.talredex.View;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lvdoc.talredex.R;

/**
 * Title bar with the title and a back arrow that closes the screen.
 */
public class BackGradientTitleBar extends LinearLayout {

    public BackGradientTitleBar(final Context context, String title) {
        this(context, title, R.layout.title_bar_back);
    }

    /**
     * Any layout given here must contain the title and arrow_back ids.
     */
    protected BackGradientTitleBar(final Context context, String title, int layout) {
        super(context);
        LayoutInflater.from(context).inflate(layout, this);
        ((TextView) findViewById(R.id.title)).setText(title);
        // The context is cast to Activity on click, so the bar must be built with an Activity.
        findViewById(R.id.arrow_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).finish();
            }
        });
    }
}
