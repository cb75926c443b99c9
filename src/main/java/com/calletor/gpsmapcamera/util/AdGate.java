/*
 * Every gate reduces to isNetworkAvailable, so ads and lookups are allowed exactly when a
 * connected active network exists.
 */
package com.calletor.gpsmapcamera.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network gates: whether a network connection is up, and so whether network lookups and network
 * ads may run.
 */
public class AdGate {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null with no default network, which counts as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Network geocoding and weather need a connection.
     */
    public static boolean isAdAllowed(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * A reward video needs a connection.
     */
    public static boolean allows(Context context) {
        // The same test as isAdAllowed; the two differ only in name.
        return isNetworkAvailable(context);
    }
}
