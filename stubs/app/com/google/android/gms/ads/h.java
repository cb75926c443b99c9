// Stand-in for Google Play services AdMob: the interstitial ad (InterstitialAd), under the obfuscated
// member letters AdManager calls. It never loads, so its listener gets no call and show does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class h {
    private final Context context;
    private String adUnitId;
    private a_2 adListener;

    public h(Context context) {
        this.context = context;
    }

    /** Sets the ad unit id. */
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Sets the ad listener. */
    public void a(a_2 adListener) {
        this.adListener = adListener;
    }

    /** Loads an ad: none is ever served here. */
    public void a(c request) {
    }

    /** Shows the ad: nothing is loaded, so nothing is shown. */
    public void b() {
    }
}
