// Stand-in for Play services' ApiException (play-services-base): a failed call's status.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    /**
     * Keeps no status: there is no getStatusCode here.
     */
    public ApiException(Status status) {
        super(status.toString());
    }
}
