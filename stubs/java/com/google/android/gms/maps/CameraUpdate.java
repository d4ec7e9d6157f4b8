// Stand-in for Google Maps' CameraUpdate (play-services-maps): a camera move, applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLngBounds bounds;

    CameraUpdate(CameraPosition position, LatLngBounds bounds) {
        this.position = position;
        this.bounds = bounds;
    }

    /** A bounds update centres the camera on the bounds, level and north up; nothing is drawn,
     *  so the zoom is left as it is. */
    CameraPosition apply(CameraPosition current) {
        return position != null ? position
                : new CameraPosition(bounds.getCenter(), current.zoom, 0, 0);
    }
}
