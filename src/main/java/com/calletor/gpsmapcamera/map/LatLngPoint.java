/*
 * Mutable coordinate holder: the constructor sets latitude and longitude, while altitude stays 0
 * and valid stays false.
 */
package com.calletor.gpsmapcamera.map;

public class LatLngPoint {
    public double latitude = 0;
    public double longitude = 0;
    public double altitude = 0;
    public boolean valid = false;

    public LatLngPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

}
