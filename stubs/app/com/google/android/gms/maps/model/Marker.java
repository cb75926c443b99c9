// Stand-in for Google Maps' Marker (play-services-maps): a marker placed on the map from its options.
package com.google.android.gms.maps.model;

public final class Marker {
    /**
     * Fixed at creation here; the library's markers can be moved and retitled.
     */
    public final LatLng position;
    public final String title;
    public final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        icon = options.icon;
    }
}
