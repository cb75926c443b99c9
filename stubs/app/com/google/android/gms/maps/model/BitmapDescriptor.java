// Stand-in for Google Maps' BitmapDescriptor (play-services-maps): the marker image, here the
// resource id it was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    /**
     * Public here; the library's BitmapDescriptor exposes no resource id.
     */
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
