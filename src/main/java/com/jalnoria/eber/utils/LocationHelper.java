/*
 * Wraps one GoogleApiClient for location, sign-in and place data, and passes its connection events
 * and location fixes to one LocationCallbacks set by the screen. startLocationUpdates records the
 * request in updatesRequested. If the client is not connected yet, it connects, and onConnected
 * calls startLocationUpdates again, which then requests updates with locationRequest. disconnect
 * clears the request and removes the updates before disconnecting. getLastLocation(Activity, ...)
 * works apart from the client, through the settings and fused provider clients, and reports
 * through its own listeners.
 */
package com.jalnoria.eber.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Owns the GoogleApiClient the screens share: fused location (last fix and updates), Google
 * sign-in and Places. Connection events and new fixes go to the LocationCallbacks.
 */
public class LocationHelper implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String TAG = "LocationHelper";

    public GoogleApiClient googleApiClient;
    private final Context context;
    private final LocationRequest locationRequest;
    private LocationCallbacks locationCallbacks;
    /**
     * Set by startLocationUpdates, so updates start once the client has connected.
     */
    private boolean updatesRequested;

    public LocationHelper(Context context) {
        this.context = context;
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                .build();
        // Fixes come every 5 s at high accuracy; the 2 s fastest interval lets fixes requested by
        // other apps arrive sooner, but never more often than that.
        locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(5000)
                .setFastestInterval(2000);
    }

    public void setLocationCallbacks(LocationCallbacks locationCallbacks) {
        // Only one listener is held: setting another replaces it, and null silences every callback
        // without stopping the updates.
        this.locationCallbacks = locationCallbacks;
    }

    public void connect() {
        googleApiClient.connect();
    }

    public void disconnect() {
        // Clearing the flag first keeps a later onConnected from starting the updates again;
        // removal needs a connected client, so it is skipped otherwise.
        updatesRequested = false;
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
        googleApiClient.disconnect();
    }

    /**
     * Connects first when needed; the updates then start on connection. Without a location
     * permission no updates are requested.
     */
    public void startLocationUpdates() {
        updatesRequested = true;
        // While the client is not connected nothing is requested yet, and the flag stays true so
        // onConnected comes back here. Without a permission the flag also stays set, so a call
        // after the grant starts the updates.
        if (!googleApiClient.isConnected()) {
            connect();
        } else if (AppUtils.hasLocationPermission(context)) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                    locationRequest, this);
        }
    }

    /**
     * The last known fix, or null while not connected, without a location permission or before
     * any fix.
     */
    public Location getLastLocation() {
        if (!googleApiClient.isConnected() || !AppUtils.hasLocationPermission(context)) {
            return null;
        }
        return LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
    }

    /**
     * Checks that the location settings suit the updates. If they do, onSuccessListener gets the
     * last known fix (which may be null). If the user can fix them, the system dialog opens and
     * its result comes to the activity's onActivityResult with requestCode. Otherwise
     * onLocationResult is told.
     */
    public void getLastLocation(final Activity activity, final int requestCode,
                                final OnSuccessListener<Location> onSuccessListener,
                                final OnLocationResult onLocationResult) {
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .build();
        // This path does not use googleApiClient, so it works whether or not connect was called.
        LocationServices.getSettingsClient(activity).checkLocationSettings(settingsRequest)
                .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse response) {
                        // onSuccessListener is called only when this task succeeds; a failing
                        // getLastLocation task reaches neither listener.
                        LocationServices.getFusedLocationProviderClient(activity).getLastLocation()
                                .addOnSuccessListener(onSuccessListener);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A resolvable failure returns after opening the dialog, so
                        // onLocationResult is not called. When the dialog cannot be started, or
                        // the failure cannot be resolved, onLocationResult is told instead.
                        if (e instanceof ResolvableApiException) {
                            try {
                                ((ResolvableApiException) e).startResolutionForResult(activity,
                                        requestCode);
                                return;
                            } catch (IntentSender.SendIntentException sendException) {
                                AppLog.handleException(TAG, sendException);
                            }
                        }
                        onLocationResult.onResult();
                    }
                });
    }

    /**
     * Asks for the fine and coarse location permissions; the answer comes to the activity's
     * onRequestPermissionsResult with request code 2.
     */
    public void requestLocationPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // This runs before the screen's onConnected, so updates asked for before the connection
        // are already requested when the screen hears of it.
        if (updatesRequested) {
            startLocationUpdates();
        }
        if (locationCallbacks != null) {
            locationCallbacks.onConnected(bundle);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (locationCallbacks != null) {
            locationCallbacks.onConnectionSuspended(cause);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The failure is logged and passed on; the helper itself neither retries nor resolves it.
        AppLog.log(TAG, "connection failed: " + connectionResult);
        if (locationCallbacks != null) {
            locationCallbacks.onConnectionFailed(connectionResult);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (locationCallbacks != null) {
            locationCallbacks.onLocationChanged(location);
        }
    }

    /**
     * onConnectionSuspended has an empty default, so an implementer may leave it out.
     */
    public interface LocationCallbacks {

        void onLocationChanged(Location location);

        void onConnected(Bundle bundle);

        void onConnectionFailed(ConnectionResult connectionResult);

        default void onConnectionSuspended(int cause) {
        }
    }

    /**
     * Told when getLastLocation(Activity, ...) can give no fix because the location settings
     * cannot be fixed from the app.
     */
    public interface OnLocationResult {

        void onResult();
    }
}
