package com.talredex.slyapps.talredex.View;

import android.content.Context;

import com.lvdoc.talredex.R;

/**
 * Back title bar with a save_button, whose action the screen sets.
 */
public class BackSaveSolidTitleBar extends BackGradientTitleBar {

    public BackSaveSolidTitleBar(Context context, String title) {
        super(context, title, R.layout.title_bar_back_save);
    }
}
