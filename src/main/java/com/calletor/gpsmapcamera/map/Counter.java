/*
 * Holds one process-wide static int counter that starts at zero.
 */
package com.calletor.gpsmapcamera.map;

public class Counter {
    static public  int count = 0;
}
