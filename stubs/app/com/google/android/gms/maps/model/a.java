// Stand-in for Google Maps' BitmapDescriptor (play-services-maps): the marker image, here the
// resource id it was made from.
package com.google.android.gms.maps.model;

public final class a {
    public final int resourceId;

    a(int resourceId) {
        this.resourceId = resourceId;
    }
}
