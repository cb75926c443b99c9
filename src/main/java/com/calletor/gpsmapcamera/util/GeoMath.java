/*
 * Static helpers for coordinates in decimal degrees: rounding, degree-to-radian conversion,
 * degree-minute-second text with a hemisphere letter, and great-circle distance between two
 * points.
 */
package com.calletor.gpsmapcamera.util;

public class GeoMath {
    /**
     * Scales up, rounds half up to a long and scales back, so round(1.23456, 2) goes 123.456 to
     * 123 to 1.23.
     */
    public static double round(double value, int places) {
        double scale = Math.pow(10, places);
        return Math.round(value * scale) / scale;
    }

    public static Double toRadians(Double val) {
        return val * Math.PI / 180;
    }

    public static String formatLatitude(Double val) {
        boolean isSouth = false;
        String result;
        if (val < 0) {
            isSouth = true;
            val = -val;
        }

        // Fractional degrees times 60 give minutes, and the fraction of minutes times 60 gives
        // seconds, all truncated rather than rounded, so 12.5 becomes 12°30′0″ N and -12.5 becomes
        // 12°30′0″ S.
        double minutes = val % 1 * 60;
        int degrees = val.intValue();
        int mins = (int) minutes;
        int seconds = (int) ((minutes % 1) * 60);

        if (isSouth) {
            result = String.format("%d°%d′%d″ S", degrees, mins, seconds);
        } else {
            result = String.format("%d°%d′%d″ N", degrees, mins, seconds);
        }

        return result;
    }

    public static String formatLongitude(double val) {
        boolean isWest = false;
        String result;
        if (val < 0) {
            isWest = true;
            val = -val;
        }

        double minutes = val % 1 * 60;
        int degrees = (int) val;
        int mins = (int) minutes;
        int seconds = (int) ((minutes % 1) * 60);

        if (isWest) {
            result = String.format("%d°%d′%d″ W", degrees, mins, seconds);
        } else {
            result = String.format("%d°%d′%d″ E", degrees, mins, seconds);
        }

        return result;
    }

    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double R = 6378137;
        double dLat = toRadians(lat2 - lat1);
        double dLon = toRadians(lon2 - lon1);

        // Haversine term built from the half-angle sines of the latitude and longitude
        // differences; c is the central angle in radians, which is scaled by the radius R to give
        // meters.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return R * c;
    }
}
