// Stand-in for Google Play services AdMob: the banner view (AdView). A plain empty view group: loading
// a request shows nothing and calls no listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class e extends FrameLayout {
    private d adSize;
    private String adUnitId;
    private a_2 adListener;

    public e(Context context) {
        super(context);
    }

    public void setAdSize(d adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(a_2 adListener) {
        this.adListener = adListener;
    }

    /** Loads an ad: none is ever served here. */
    public void a(c request) {
    }
}
