package com.calletor.gpsmapcamera.data;

/**
 * Static fields shared by the whole process. They return to these initial values when the process
 * restarts.
 */
public class AppConfig {

    public static int defaultValue = 1;

    public static int selectedIndex = 0;
}
