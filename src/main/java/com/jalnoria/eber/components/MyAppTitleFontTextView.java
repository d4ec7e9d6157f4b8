/*
 * Extends AppCompatTextView without overriding anything; the two constructors cover creation in
 * code and inflation from layout XML, where titles are declared as this type.
 */
package com.jalnoria.eber.components;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The app's text view for screen and dialog titles. The app names no font file, so it keeps the theme's font.
 */
public class MyAppTitleFontTextView extends AppCompatTextView {

    public MyAppTitleFontTextView(Context context) {
        super(context);
    }

    public MyAppTitleFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
