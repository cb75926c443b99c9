package com.calletor.gpsmapcamera.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class PlayStoreChecker {
    /**
     * Returns true if either Play Store package name is found among the installed packages.
     */
    public static boolean isGooglePlayInstalled(Activity activity) {
        PackageManager pm = activity.getApplication().getPackageManager();
        // This flag also lists packages that were uninstalled but kept their data.
        List<PackageInfo> packInfos = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo info : packInfos) {
            if(info.packageName.equals("com.google.market")
                    || info.packageName.equals("com.android.vending")) {
                return true;
            }
        }
        return false;
    }
}
