/*
 * Keeps one running position estimate: process folds each fix into it, and the getters read the
 * current estimate and its accuracy.
 */
package com.jalnoria.eber.utils;

/**
 * Smooths a stream of location fixes with a one-state Kalman filter. The uncertainty of the
 * estimate grows with the time since the last fix (by the given speed in metres per second) and
 * shrinks with each fix, weighted by that fix's accuracy.
 */
public class LocationFilter {

    private static final float MIN_ACCURACY = 1;
    private final float metresPerSecond;
    private double latitude;
    private double longitude;
    private long timeMs;
    /**
     * Variance of the estimate in square metres; negative until the first fix.
     */
    private float variance = -1;

    public LocationFilter(float metresPerSecond) {
        this.metresPerSecond = metresPerSecond;
    }

    public void process(double newLatitude, double newLongitude, float accuracy, long newTimeMs) {
        // Clamping to at least 1 m keeps the denominator of gain above zero; with accuracy 0 and
        // variance 0 it would be 0/0.
        accuracy = Math.max(accuracy, MIN_ACCURACY);
        if (variance < 0) {
            latitude = newLatitude;
            longitude = newLongitude;
            timeMs = newTimeMs;
            variance = accuracy * accuracy;
            return;
        }
        long elapsedMs = newTimeMs - timeMs;
        // A fix that is no newer than the last one adds no uncertainty and leaves timeMs
        // unchanged.
        if (elapsedMs > 0) {
            variance += elapsedMs * metresPerSecond * metresPerSecond / 1000;
            timeMs = newTimeMs;
        }
        // Worked example at 3 m/s. A first fix of accuracy 10 gives variance 100. A fix 2000 ms
        // later, also with accuracy 10, adds 2000*9/1000 = 18, so the variance is 118 and gain is
        // 118/(118+100), about 0.54. The estimate moves 54% of the way toward the new fix, and the
        // variance falls to about 54, an accuracy of about 7.4 m.
        float gain = variance / (variance + accuracy * accuracy);
        latitude += gain * (newLatitude - latitude);
        longitude += gain * (newLongitude - longitude);
        variance = (1 - gain) * variance;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * The estimate's accuracy in metres.
     */
    public float getAccuracy() {
        return (float) Math.sqrt(variance);
    }
}
