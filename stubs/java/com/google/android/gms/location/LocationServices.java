// Stand-in for Play services' LocationServices (play-services-location): hands on to Android's
// LocationManager, which the host feeds with the device's last and new fixes. Updates come from
// the GPS and network providers on the main thread.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>();

    private static final Map<LocationListener, android.location.LocationListener> LISTENERS = new HashMap<>();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            return lastKnownLocation(client.getContext());
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                            final LocationListener listener) {
            // Each of the GPS and network providers forwards its own fixes, so the listener can
            // get fixes from both in turn, where the fused provider delivers a single fused
            // stream.
            removeLocationUpdates(client, listener);
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            LocationManager manager = manager(client.getContext());
            List<String> providers = manager.getAllProviders();
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (providers.contains(provider)) {
                    manager.requestLocationUpdates(provider, request.getInterval(), 0,
                            forward, Looper.getMainLooper());
                }
            }
            LISTENERS.put(listener, forward);
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = LISTENERS.remove(listener);
            if (forward != null) {
                manager(client.getContext()).removeUpdates(forward);
            }
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }
    };

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }

    /** The newest last known fix of the enabled providers, or null when none has one. */
    static Location lastKnownLocation(Context context) {
        LocationManager manager = manager(context);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    private static LocationManager manager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
