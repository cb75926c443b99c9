/*
 * Holds app-wide static values: four integer codes copied from static fields of other classes, and
 * two folder paths built from locations the platform reports for external storage.
 */
package com.calletor.gpsmapcamera;

import android.os.Environment;

import com.calletor.gpsmapcamera.activity.ActivityCodes;
import com.calletor.gpsmapcamera.data.AppConfig;
import com.calletor.gpsmapcamera.map.Counter;
import com.calletor.gpsmapcamera.constants.StateConstants;

public class GpsMapCameraConstants {
    public static final int PRIMARY_CODE = StateConstants.STATE_FIRST;
    public static final int SECONDARY_CODE = Counter.count;
    public static final int TERTIARY_CODE = AppConfig.selectedIndex;
    public static final int QUATERNARY_CODE = ActivityCodes.CODE;
    /**
     * Both paths are computed once, when this class is first loaded, by appending a fixed
     * subfolder to the platform path; one sits under the storage root, the other under the public
     * Pictures directory.
     */
    public static final String STORAGE_DIRECTORY = (Environment.getExternalStorageDirectory().toString() + "/GpsMapCamera");
    public static final String PICTURE_DIRECTORY = (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/Example.Vendor/GpsMapCamera");
}
