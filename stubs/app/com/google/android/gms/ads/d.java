// Stand-in for Google Play services AdMob: the ad size (AdSize) with the one constant AdManager uses.
package com.google.android.gms.ads;

public class d {
    public static final d h = new d();

    private d() {
    }
}
