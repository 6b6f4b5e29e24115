package com.talredex.slyapps.talredex.Utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Mode 1 collapses the view from its height to 0 and hides it; mode 0 shows it and grows it to
 * the height given by setHeight.
 */
public class CustomAnimationFilter extends Animation {

    private final View view;
    private final int mode;
    private int height;

    public CustomAnimationFilter(View view, int duration, int mode) {
        this.view = view;
        this.mode = mode;
        this.height = view.getHeight();
        setDuration(duration);
        if (mode == 0) {
            view.getLayoutParams().height = 0;
            view.setVisibility(View.VISIBLE);
        }
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float shown = mode == 1 ? 1 - interpolatedTime : interpolatedTime;
        view.getLayoutParams().height = (int) (height * shown);
        if (mode == 1 && interpolatedTime == 1)
            view.setVisibility(View.GONE);
        view.requestLayout();
    }
}
