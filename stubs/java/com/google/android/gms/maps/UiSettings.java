// Stand-in for Google Maps' UiSettings (play-services-maps): nothing is drawn, so the map's
// controls have nothing to show or hide.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
