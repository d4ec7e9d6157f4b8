/*
 * Interpolation strategies for moving a map marker between two positions: a caller picks Linear or
 * LinearFixed and calls interpolate with fractions rising from 0 to 1.
 */
package com.jalnoria.eber.utils;

import com.google.android.gms.maps.model.LatLng;

/**
 * A position between a and b for an animation fraction from 0 (a) to 1 (b).
 */
public interface LatLngInterpolator {

    LatLng interpolate(float fraction, LatLng a, LatLng b);

    /**
     * Straight interpolation of latitude and longitude.
     */
    class Linear implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            return new LatLng((b.latitude - a.latitude) * fraction + a.latitude,
                    (b.longitude - a.longitude) * fraction + a.longitude);
        }
    }

    /**
     * Like Linear, but crosses the 180th meridian the short way.
     */
    class LinearFixed implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lngDelta = b.longitude - a.longitude;
            if (Math.abs(lngDelta) > 180) {
                // For example, a at 170 and b at -170 give a delta of -340, which becomes +20, so
                // the path runs 20 degrees east across the 180th meridian instead of 340 degrees
                // west.
                lngDelta -= Math.signum(lngDelta) * 360;
            }
            double lng = lngDelta * fraction + a.longitude;
            // With that delta, fraction 0.75 gives 185, which wraps to -175, keeping the longitude
            // between -180 and 180.
            if (lng > 180) {
                lng -= 360;
            } else if (lng < -180) {
                lng += 360;
            }
            return new LatLng((b.latitude - a.latitude) * fraction + a.latitude, lng);
        }
    }
}
