/*
 * Reports whether a Play Store app is present and enabled by scanning every installed package the
 * application's PackageManager returns; the first exact package-name match whose application is
 * enabled ends the scan early with true.
 */
package com.calletor.gpsmapcamera.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class PlayStoreChecker {
    /**
     * Returns true if either Play Store package name is found among the installed, enabled
     * packages.
     */
    public static boolean isGooglePlayInstalled(Activity activity) {
        PackageManager pm = activity.getApplication().getPackageManager();
        // Flags 0 asks for basic package info only.
        List<PackageInfo> packInfos = pm.getInstalledPackages(0);
        for (PackageInfo info : packInfos) {
            if((info.packageName.equals("com.google.market")
                    || info.packageName.equals("com.android.vending")) && info.applicationInfo.enabled) {
                return true;
            }
        }
        return false;
    }
}
