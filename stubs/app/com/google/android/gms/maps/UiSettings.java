// Stand-in for Google Maps' UiSettings (play-services-maps): six on/off switches for the map's
// controls and gestures (under letters whose real names are unknown), kept here; the stand-in map
// view draws no controls.
package com.google.android.gms.maps;

public final class UiSettings {
    final boolean[] flags = {true, true, true, true, true, true};

    UiSettings() {
    }

    public void a(boolean on) { flags[0] = on; }

    public void b(boolean on) { flags[1] = on; }

    public void c(boolean on) { flags[2] = on; }

    public void d(boolean on) { flags[3] = on; }

    public void e(boolean on) { flags[4] = on; }

    public void f(boolean on) { flags[5] = on; }
}
