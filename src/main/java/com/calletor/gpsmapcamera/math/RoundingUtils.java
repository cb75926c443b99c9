/*
 * Rounds by scaling by 10^n, rounding to a long with Math.round and scaling back, e.g.
 * round(1.2345678, 6) gives 1.234568.
 */
package com.calletor.gpsmapcamera.math;

public class RoundingUtils {

    public static double round(double value, int decimal_places) {
        double p = Math.pow(10, decimal_places);
        long a = Math.round(value * p);
        return (double) a / p;
    }
}
