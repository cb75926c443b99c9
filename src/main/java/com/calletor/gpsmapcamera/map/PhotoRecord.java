/*
 * Plain holder that groups a photo bitmap with its location, address and PhotoInfo settings.
 */
package com.calletor.gpsmapcamera.map;

import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;

import com.calletor.gpsmapcamera.data.PhotoInfo;

public class PhotoRecord {
    public Location location;
    public Address address;
    public Bitmap bitmap;
    public PhotoInfo settings;
}
