// Stand-in for Google Maps' Marker (play-services-maps): a marker the map keeps; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> map;
    private LatLng position;
    private BitmapDescriptor icon;
    private final float rotation;

    /** Stand-in only: made by GoogleMap.addMarker, which passes the markers it keeps. */
    public Marker(MarkerOptions options, Collection<Marker> map) {
        this.map = map;
        position = options.getPosition();
        icon = options.getIcon();
        rotation = options.getRotation();
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        position = latlng;
    }

    public void setIcon(BitmapDescriptor iconDescriptor) {
        icon = iconDescriptor;
    }

    /** Nothing is drawn, so the anchor has no effect. */
    public void setAnchor(float anchorU, float anchorV) {
    }

    public float getRotation() {
        return rotation;
    }
}
