// Stand-in for Play services' GoogleApiAvailability (play-services-base): the stand-ins provide
// the services, so they are always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** As published: missing (1), out of date (2), disabled (3) or invalid (9) can be resolved. */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // Builds a plain dialog for any code, even SUCCESS; the published method returns null when
        // the error cannot be resolved by the user.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode).create();
    }
}
