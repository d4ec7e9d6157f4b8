/*
 * Adds no behaviour to ProgressBar: the plain constructor serves code, and the AttributeSet one
 * lets layouts declare it with their own style and size.
 */
package com.jalnoria.eber.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The round progress indicator over the profile picture: the platform's endless spinner.
 */
public class CustomCircularProgressView extends ProgressBar {

    public CustomCircularProgressView(Context context) {
        super(context);
    }

    public CustomCircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
