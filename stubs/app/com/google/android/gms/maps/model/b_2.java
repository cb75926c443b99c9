// Stand-in for Google Maps' BitmapDescriptorFactory (play-services-maps): a(int) = fromResource.
package com.google.android.gms.maps.model;

public final class b_2 {
    private b_2() {
    }

    /** fromResource */
    public static a a(int resourceId) {
        return new a(resourceId);
    }
}
