// Stand-in for Google Maps' GoogleMapOptions (play-services-maps): mapType(int) and, under letters
// whose real names are unknown, on/off options of the real renderer, kept here but not drawn.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    int mapType = 1;
    final java.util.Map<Character, Boolean> flags = new java.util.HashMap<>();

    public GoogleMapOptions() {
    }

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }

    public GoogleMapOptions b(boolean on) { flags.put('b', on); return this; }

    public GoogleMapOptions c(boolean on) { flags.put('c', on); return this; }

    public GoogleMapOptions e(boolean on) { flags.put('e', on); return this; }

    public GoogleMapOptions f(boolean on) { flags.put('f', on); return this; }

    public GoogleMapOptions g(boolean on) { flags.put('g', on); return this; }

    public GoogleMapOptions h(boolean on) { flags.put('h', on); return this; }

    public GoogleMapOptions j(boolean on) { flags.put('j', on); return this; }

    public GoogleMapOptions k(boolean on) { flags.put('k', on); return this; }
}
