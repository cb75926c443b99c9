// Stand-in for Google Maps' MarkerOptions (play-services-maps), with the member names the app calls:
// a(LatLng) = position, a(String) = title, a(float, float) = anchor, a(BitmapDescriptor) = icon.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;
    float anchorU = 0.5f;
    float anchorV = 1.0f;
    a icon;

    public MarkerOptions() {
    }

    public MarkerOptions a(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions a(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions a(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions a(a icon) {
        this.icon = icon;
        return this;
    }
}
