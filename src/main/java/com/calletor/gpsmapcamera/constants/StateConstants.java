/*
 * Four integer state codes, 0 to 3, held as static fields.
 */
package com.calletor.gpsmapcamera.constants;

public class StateConstants
{
    public static int STATE_INITIAL = 0;
    public static int STATE_FIRST = 1;
    public static int STATE_SECOND = 2;
    public static int STATE_THIRD = 3;
}
