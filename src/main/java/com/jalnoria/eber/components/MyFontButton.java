/*
 * Overrides nothing in AppCompatButton; the constructors pass straight through, so layouts can
 * declare it and dialogs can cast findViewById results to it.
 */
package com.jalnoria.eber.components;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * The app's button. The app names no font file, so it keeps the theme's font.
 */
public class MyFontButton extends AppCompatButton {

    public MyFontButton(Context context) {
        super(context);
    }

    public MyFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
