package com.calletor.gpsmapcamera.activity;

/**
 * Image-type codes: which files the viewer lists and the media queries ask for.
 */
public class ActivityCodes {
    /** JPEG and PNG files. */
    public static final int JPEG_AND_PNG = 1;
    /** Every image type. */
    public static final int ALL = 2;
    /** The configured type: 0, neither of the above, is JPEG only, what the camera writes. */
    public static final int CODE = 0;
}
