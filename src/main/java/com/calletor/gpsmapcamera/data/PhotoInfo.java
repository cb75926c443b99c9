/*
 * Weather text and a thumbnail for one photo, each null until set.
 */
package com.calletor.gpsmapcamera.data;

import android.graphics.Bitmap;

public class PhotoInfo {
    public String icon = null;
    public String temperature = null;
    public Bitmap thumbnail = null;
}
