package com.talredex.slyapps.talredex.View;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lvdoc.talredex.R;

/**
 * Title bar with the menu button, the title and the search field with its buttons.
 */
public class MenuGradientTitleBar extends LinearLayout {

    public MenuGradientTitleBar(Context context, String title) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.title_bar_menu, this);
        ((TextView) findViewById(R.id.title)).setText(title);
    }
}
