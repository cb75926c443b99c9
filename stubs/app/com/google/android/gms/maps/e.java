// Stand-in for Google Maps' OnMapReadyCallback (play-services-maps): a(map) = onMapReady.
package com.google.android.gms.maps;

public interface e {
    void a(c map);
}
