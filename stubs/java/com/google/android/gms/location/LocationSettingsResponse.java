// Stand-in for Play services' LocationSettingsResponse (play-services-location): the settings
// allow location.
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
