// Stand-in for Google Maps' CameraUpdateFactory (play-services-maps): a(LatLng, float) = newLatLngZoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class b_2 {
    private b_2() {
    }

    public static a a(LatLng target, float zoom) {
        return new a(target, zoom);
    }
}
