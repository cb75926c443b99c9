// Stand-in for Google Play services AdMob: the banner view (AdView). A plain empty view group: loading
// a request shows nothing and calls no listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        // Can be set again here; the AdMob AdView throws IllegalStateException on a second call.
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Loads an ad: none is ever served here. */
    public void loadAd(AdRequest request) {
    }
}
