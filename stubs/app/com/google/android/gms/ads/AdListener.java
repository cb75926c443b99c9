// Stand-in for Google Play services AdMob: the ad listener (AdListener), with the methods AdManager
// overrides. c() and e() keep their obfuscated letters: they are onAdOpened and onAdClicked, in an
// order not known. No ad is ever loaded here, so nothing calls these.
package com.google.android.gms.ads;

public abstract class AdListener {
    public AdListener() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void c() {
    }

    public void onAdLoaded() {
    }

    public void e() {
    }
}
