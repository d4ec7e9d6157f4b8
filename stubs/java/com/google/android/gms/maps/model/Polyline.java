// Stand-in for Google Maps' Polyline (play-services-maps): a line the map keeps; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Polyline {
    private final Collection<Polyline> map;

    /** Stand-in only: made by GoogleMap.addPolyline, which passes the polylines it keeps. */
    public Polyline(PolylineOptions options, Collection<Polyline> map) {
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }
}
