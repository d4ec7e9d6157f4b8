/*
 * Overrides nothing in AppCompatTextView; both constructors pass their arguments straight on,
 * which is enough for creation in code or inflation from a layout.
 */
package com.jalnoria.eber.components;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The app's text view for section titles. The app names no font file, so it keeps the theme's font.
 */
public class MyTitleFontTextView extends AppCompatTextView {

    public MyTitleFontTextView(Context context) {
        super(context);
    }

    public MyTitleFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
