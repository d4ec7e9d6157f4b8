/*
 * Overrides nothing in AppCompatTextView; both constructors pass through, so layouts can declare
 * it and dialogs can cast message views to it before setting text.
 */
package com.jalnoria.eber.components;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The app's body text view. The app names no font file, so it keeps the theme's font.
 */
public class MyFontTextView extends AppCompatTextView {

    public MyFontTextView(Context context) {
        super(context);
    }

    public MyFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
