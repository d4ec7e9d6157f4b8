/*
 * A MapView that overrides only onTouchEvent; both constructors pass through, so layouts can
 * declare it.
 */
package com.jalnoria.eber.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.MapView;

/**
 * The map view the screens use. It never consumes a touch, so the FrameLayout around it gets the
 * whole gesture and its touch listener sees the drags (the screens track map drags there).
 */
public class CustomEventMapView extends MapView {

    public CustomEventMapView(Context context) {
        super(context);
    }

    public CustomEventMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false reports every event, including the first down, as not handled by this
        // view.
        return false;
    }
}
