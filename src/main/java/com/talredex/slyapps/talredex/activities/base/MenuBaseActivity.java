/*
 * Adds a popup menu to screens whose content has a menu_button. It links to the filter, new item,
 * new post, followers and Premium screens.
 */
package com.talredex.slyapps.talredex.activities.base;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.lvdoc.talredex.R;
import com.parse.ParseUser;
import com.talredex.slyapps.talredex.activities.FiltroActivity;
import com.talredex.slyapps.talredex.activities.FollowersActivity;
import com.talredex.slyapps.talredex.activities.PremiumActivity;
import com.talredex.slyapps.talredex.activities.SwingerBookNewItemActivity;
import com.talredex.slyapps.talredex.activities.newswbpartnerActivity;

/**
 * Base screen whose title bar's menu_button opens the menu of the program's other screens.
 */
public class MenuBaseActivity extends NoMenuBaseActivity {

    @Override
    public void setContentView(int layoutResID) {
        // The parent builds the title bar and content first, so the lookup below can find a button
        // inside the title bar.
        super.setContentView(layoutResID);
        final View menuButton = findViewById(R.id.menu_button);
        // Layouts without menu_button get no menu, and nothing fails.
        if (menuButton != null)
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new popup is built on each click.
                    PopupMenu popup = new PopupMenu(MenuBaseActivity.this, menuButton);
                    Menu menu = popup.getMenu();
                    // Each item carries an Intent, and tapping it starts that screen.
                    menu.add(R.string.menu_filtro).setIntent(new Intent(MenuBaseActivity.this, FiltroActivity.class));
                    menu.add(R.string.menu_new_item).setIntent(new Intent(MenuBaseActivity.this, SwingerBookNewItemActivity.class));
                    menu.add(R.string.menu_new_post).setIntent(new Intent(MenuBaseActivity.this, newswbpartnerActivity.class));
                    menu.add(R.string.menu_followers).setIntent(new Intent(MenuBaseActivity.this, FollowersActivity.class)
                            .putExtra("userId", ParseUser.getCurrentUser().getObjectId()));
                    menu.add(R.string.premium).setIntent(new Intent(MenuBaseActivity.this, PremiumActivity.class));
                    popup.show();
                }
            });
    }
}
