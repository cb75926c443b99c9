// Stand-in for Google Maps' CameraPosition (play-services-maps), with the field names the app
// reads: b_4 = target, c = zoom.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng b_4;
    public final float c;

    public CameraPosition(LatLng target, float zoom) {
        this.b_4 = target;
        this.c = zoom;
    }
}
