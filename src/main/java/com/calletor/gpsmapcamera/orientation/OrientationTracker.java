/*
 * Turns raw device-angle readings into coarse bands and asks the activity to rotate its UI only
 * when the band changes. setActivity must run before initListener, because the listener is built
 * from the stored context. initListener must run before startListening or stopListening, because
 * both act on that listener. The listener callback shares currentRegion and lastRegion with
 * startListening, which resets them.
 */
package com.calletor.gpsmapcamera.orientation;

import android.content.Context;
import android.hardware.SensorManager;
import android.support.media.ExifInterface;
import android.view.OrientationEventListener;

import com.calletor.gpsmapcamera.activity.MainActivity;

public class OrientationTracker {
    MainActivity activity;
    Context context;
    private OrientationEventListener listener;

    OrientationRegion currentRegion = OrientationRegion._NOT_IN_REGION;
    OrientationRegion lastRegion = OrientationRegion._NOT_IN_REGION;

    public void setActivity(MainActivity a) {
        activity = a;
        context = activity;
    }

    public void stopListening() {
        listener.disable();
    }

    public void startListening() {
        // Resetting both fields to _NOT_IN_REGION makes the first reading inside a band after
        // enabling differ from lastRegion, so the current rotation is always applied again.
        currentRegion = OrientationRegion._NOT_IN_REGION;
        lastRegion = OrientationRegion._NOT_IN_REGION;
        listener.enable();
    }

    public void initListener() {
        listener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Angles in the gaps, such as 45, and the -1 that OrientationEventListener reports
                // when the device lies flat match no branch. The previous band is then kept and
                // rotateUi is not called.
                if ((orientation >= 0 && orientation <= 30) || ((orientation <= 359) && (orientation >= 329))) {
                    currentRegion = OrientationRegion._329_to_30;
                } else if (orientation >= 60 && orientation <= 120) {
                    currentRegion = OrientationRegion._60_to_120;
                } else if (orientation >= 150 && orientation <= 210) {
                    currentRegion = OrientationRegion._150_to_210;
                } else if (orientation >= 240 && orientation <= 300) {
                    currentRegion = OrientationRegion._240_to_300;
                }

                if (currentRegion != lastRegion) {
                    // Angle bands 0, 90, 180 and 270 map to the EXIF orientations 6, 3, 8 and 1.
                    if (currentRegion == OrientationRegion._329_to_30) {
                        activity.rotateUi(ExifInterface.ORIENTATION_ROTATE_90);
                    } else if (currentRegion == OrientationRegion._60_to_120) {
                        activity.rotateUi(ExifInterface.ORIENTATION_ROTATE_180);
                    } else if (currentRegion == OrientationRegion._150_to_210) {
                        activity.rotateUi(ExifInterface.ORIENTATION_ROTATE_270);
                    } else if (currentRegion == OrientationRegion._240_to_300) {
                        activity.rotateUi(ExifInterface.ORIENTATION_NORMAL);
                    }
                }

                lastRegion = currentRegion;
            }
        };
    }
}
