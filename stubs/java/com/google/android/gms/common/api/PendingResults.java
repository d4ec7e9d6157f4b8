// Stand-in for Play services' PendingResults (play-services-base).
package com.google.android.gms.common.api;

public final class PendingResults {
    private PendingResults() {
    }

    public static <R extends Result> PendingResult<R> immediatePendingResult(final R result) {
        return new PendingResult<R>() {
            @Override
            public R await() {
                return result;
            }
        };
    }
}
