/*
 * Pairs a latitude and longitude as public doubles set by the constructor.
 */
package com.calletor.gpsmapcamera.exif;

public class LatLng2
{
	public double latitude = 0;
    public double longitude = 0;
    
    public LatLng2(double latitude, double longitude)
    {
    	this.latitude = latitude;
    	this.longitude = longitude;
    }
}
