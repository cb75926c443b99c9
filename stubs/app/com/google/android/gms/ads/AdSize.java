// Stand-in for Google Play services AdMob: the ad size (AdSize) with the one constant AdManager uses.
// That constant keeps its obfuscated name h: which real size it is is not known.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize h = new AdSize();

    private AdSize() {
    }
}
