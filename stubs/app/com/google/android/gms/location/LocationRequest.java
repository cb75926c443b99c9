// Stand-in for Google Play services' LocationRequest (play-services-location), with the member
// names the app calls: b(long) = setInterval, a(long) = setFastestInterval, a(int) = setPriority.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long interval = 3600000L;
    long fastestInterval = 600000L;
    int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest() {
    }

    /** setInterval */
    public LocationRequest b(long millis) {
        interval = millis;
        return this;
    }

    /** setFastestInterval */
    public LocationRequest a(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** setPriority */
    public LocationRequest a(int priority) {
        this.priority = priority;
        return this;
    }
}
