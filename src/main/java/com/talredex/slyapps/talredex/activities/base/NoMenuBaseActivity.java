package com.talredex.slyapps.talredex.activities.base;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.talredex.slyapps.talredex.activities.KillerActivity;

/**
 * Base screen: the title bar set by setTitleBar stands above the content, and onReady runs each
 * time the screen comes to the front.
 */
public class NoMenuBaseActivity extends AppCompatActivity {

    private View titleBar;

    public void setTitleBar(View titleBar) {
        this.titleBar = titleBar;
    }

    @Override
    public void setContentView(int layoutResID) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (titleBar != null)
            root.addView(titleBar);
        getLayoutInflater().inflate(layoutResID, root);
        super.setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isFinishing())
            onReady();
    }

    public void onReady() {
    }

    /**
     * Empties the task through KillerActivity, which closes at once.
     */
    public static void restartApp(Context context) {
        Intent intent = new Intent(context, KillerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
