/*
 * Overrides nothing in AppCompatEditText; the constructors pass through, so layouts can declare it
 * and dialogs can cast inputs to it before setting hints and input types.
 */
package com.jalnoria.eber.components;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The app's text input. The app names no font file, so it keeps the theme's font.
 */
public class MyFontEdittextView extends AppCompatEditText {

    public MyFontEdittextView(Context context) {
        super(context);
    }

    public MyFontEdittextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
