// Stand-in for Play services' ConnectionResult (play-services-basement).
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrorMessage() {
        // Nonzero codes get text here; the published class returns null without a message.
        return statusCode == SUCCESS ? null : "connection error " + statusCode;
    }
}
