/*
 * Re-checks the current state on each broadcast instead of reading it from the intent: a
 * connectivity change asks AppUtils.isInternetConnected, and a providers change asks the
 * LocationManager whether the GPS provider is enabled. Only one static listener is told, and with
 * none set the broadcast is ignored.
 */
package com.jalnoria.eber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.jalnoria.eber.utils.AppUtils;

/**
 * Tells the listener that the screen in front set through BaseActivity.setConnectivityListener
 * whether the device is online after a connectivity change, and whether GPS is on after a
 * location-provider change.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    public static ConnectivityListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null) {
            return;
        }
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            listener.onNetworkConnectionChanged(AppUtils.isInternetConnected(context));
        } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
            LocationManager locationManager =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // A missing LocationManager is reported as GPS off, not as an error.
            listener.onGpsConnectionChanged(locationManager != null
                    && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        }
    }

    public interface ConnectivityListener {

        void onNetworkConnectionChanged(boolean isConnected);

        void onGpsConnectionChanged(boolean isGpsOn);
    }
}
