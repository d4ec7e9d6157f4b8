// Stand-in for Play services' PendingResult (play-services-basement): await() works out the result
// on the calling thread; setResultCallback works it out on a thread of its own and answers on the
// main thread, as published.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public abstract class PendingResult<R extends Result> {
    public abstract R await();

    public R await(long time, TimeUnit units) {
        // The timeout is ignored; the published await gives up with a timeout status once it
        // passes.
        return await();
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final R result = await();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }
}
