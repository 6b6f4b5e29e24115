/*
 * Inflates the Premium overlay, fills its title and two description lines, and exposes its action,
 * content and cancel views.
 */
package com.talredex.slyapps.talredex.View;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lvdoc.talredex.R;

/**
 * Overlay offering Premium: a title, two lines, an action and a cancel button.
 */
public class PopupPremium extends FrameLayout {

    /**
     * These are public so the screen that shows the popup can attach its own click handlers and
     * animations.
     */
    public View popup_action, popup_content, popup_cancel_action;

    public PopupPremium(Context context, String title, String desc1, String desc2) {
        super(context);
        // The layout is inflated into this FrameLayout, so the popup is one view the caller adds.
        LayoutInflater.from(context).inflate(R.layout.popup_premium, this);
        ((TextView) findViewById(R.id.popup_title)).setText(title);
        ((TextView) findViewById(R.id.popup_desc1)).setText(desc1);
        ((TextView) findViewById(R.id.popup_desc2)).setText(desc2);
        popup_action = findViewById(R.id.popup_action);
        popup_content = findViewById(R.id.popup_content);
        popup_cancel_action = findViewById(R.id.popup_cancel_action);
    }
}
