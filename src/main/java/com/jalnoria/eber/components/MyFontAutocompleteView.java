/*
 * Overrides nothing in AppCompatAutoCompleteTextView; its constructors only pass through, one for
 * code and one for layout inflation with attributes.
 */
package com.jalnoria.eber.components;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

/**
 * The app's text input with suggestions (addresses). The app names no font file, so it keeps the theme's font.
 */
public class MyFontAutocompleteView extends AppCompatAutoCompleteTextView {

    public MyFontAutocompleteView(Context context) {
        super(context);
    }

    public MyFontAutocompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
