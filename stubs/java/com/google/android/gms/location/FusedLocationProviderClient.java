// Stand-in for Play services' FusedLocationProviderClient (play-services-location): the newest
// last known fix of Android's providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /**
     * The fix is looked up at once on the calling thread, whereas Play services completes the task
     * later.
     */
    public Task<Location> getLastLocation() {
        return Tasks.forResult(LocationServices.lastKnownLocation(context));
    }
}
