// Stand-in for Google Play services AdMob: the interstitial ad (InterstitialAd), with the methods
// AdManager calls. It never loads, so its listener gets no call and show does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        // Can be set again here; the AdMob InterstitialAd throws IllegalStateException on a second
        // call.
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Loads an ad: none is ever served here. */
    public void loadAd(AdRequest request) {
    }

    /** Shows the ad: nothing is loaded, so nothing is shown. */
    public void show() {
    }
}
