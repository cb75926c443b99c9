/*
 * Holds one map cache entry as public mutable fields with no logic or checks, so whoever loads or
 * reads it sets and reads every value directly.
 */
package com.calletor.gpsmapcamera.map;

/**
 * One cached map record as MapCacheStore loads it: map settings, centre, hit bounds and the time it
 * was stored.
 */
public class MapCacheSlot {
    public boolean cached;
    public int mapType;
    public int resolution;
    public int zoomScale;
    public int size;
    public String language;
    public double latitude;
    public double longitude;
    public double hitLeftLongitude;
    public double hitRightLongitude;
    public double hitTopLatitude;
    public double hitBottomLatitude;
    public long lastTimeMillis;
}
