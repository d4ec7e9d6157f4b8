/*
 * Steps a view's layout height linearly between two pixel values as the animation runs. Each frame
 * writes its height into the view's layout params and asks for a new layout.
 */
package com.jalnoria.eber.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout height from one value to another, in pixels.
 */
public class ResizeAnimation extends Animation {

    private final View view;
    private final int toHeight;
    private final int fromHeight;

    /**
     * The target height comes before the start height.
     */
    public ResizeAnimation(View view, int toHeight, int fromHeight) {
        this.view = view;
        this.toHeight = toHeight;
        this.fromHeight = fromHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        view.getLayoutParams().height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
