/*
 * Overrides nothing in AppCompatTextView; the code constructor and the XML attribute constructor
 * pass straight through, which is all layouts need to inflate it.
 */
package com.jalnoria.eber.components;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The app's text view for labels and emphasised values. The app names no font file, so it keeps the theme's font.
 */
public class MyFontTextViewMedium extends AppCompatTextView {

    public MyFontTextViewMedium(Context context) {
        super(context);
    }

    public MyFontTextViewMedium(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
