// Stand-in for the AppBrain SDK interstitial builder (InterstitialBuilder), with the methods
// AdManager calls. It never loads an ad, so show reports that nothing was shown.
package com.appbrain;

import android.app.Activity;
import android.content.Context;

public class InterstitialBuilder {
    private AdId adId;
    private Activity finishOnExit;

    private InterstitialBuilder() {
    }

    public static InterstitialBuilder create() {
        return new InterstitialBuilder();
    }

    public InterstitialBuilder setAdId(AdId adId) {
        this.adId = adId;
        return this;
    }

    /** Sets the activity to finish when the interstitial is closed on exit. */
    public InterstitialBuilder setFinishOnExit(Activity activity) {
        // Only stored: no interstitial ever shows here, so this activity is never finished, unlike
        // AppBrain.
        this.finishOnExit = activity;
        return this;
    }

    /** Preloads the interstitial: no ad is served here. */
    public InterstitialBuilder preload(Context context) {
        return this;
    }

    /** Shows the interstitial; returns whether one was shown. */
    public boolean show(Context context) {
        return false;
    }
}
