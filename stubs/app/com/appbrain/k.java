// Stand-in for the AppBrain SDK interstitial builder (InterstitialBuilder), under the obfuscated
// names AdManager calls. It never loads an ad, so show reports that nothing was shown.
package com.appbrain;

import android.app.Activity;
import android.content.Context;

public class k {
    private b_2 adId;
    private Activity finishOnExit;

    private k() {
    }

    /** Creates a builder. */
    public static k b() {
        return new k();
    }

    /** Sets the ad id. */
    public k a(b_2 adId) {
        this.adId = adId;
        return this;
    }

    /** Sets the activity to finish when the interstitial is closed on exit. */
    public k a(Activity activity) {
        this.finishOnExit = activity;
        return this;
    }

    /** Preloads the interstitial: no ad is served here. */
    public k a(Context context) {
        return this;
    }

    /** Shows the interstitial; returns whether one was shown. */
    public boolean b(Context context) {
        return false;
    }
}
