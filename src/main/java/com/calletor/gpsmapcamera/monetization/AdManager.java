/*
 * Chooses one ad network per launch and runs interstitials, a banner-backed exit dialog and
 * reward-video prompts around MainActivity's lifecycle. setup() must run first: it stores the
 * activity, reads remote AppBrain settings into the weights and thresholds, then sets adType by a
 * weighted random draw. onResumeAds() prepares the chosen network (an AppBrain interstitial for
 * type 0, an AdMob banner for type 3). preloadInterstitial() and showInterstitialIfReady() drive
 * the AdMob interstitial that is due after a number of photos, sharing the interstitialLoaded and
 * showPending flags with the load callback. showExitAd() decides whether MainActivity may close,
 * and the interstitial and exit paths do nothing for users whose billingState is BILLING_PRO.
 */
package com.calletor.gpsmapcamera.monetization;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.appbrain.InterstitialBuilder;
import com.appbrain.RemoteSettings;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.activity.MainActivity;
import com.calletor.gpsmapcamera.activity.RewardVideoActivity;
import com.calletor.gpsmapcamera.util.AdGate;

import java.util.Random;

public class AdManager {
    MainActivity activity;
    /**
     * Network chosen in setup(): 0 is the AppBrain interstitial, 3 is the AdMob banner with exit
     * dialog, and 9 shows no ad; the rest of the class compares only against these three values.
     */
    public int adType = 0;
    /**
     * Relative weights rather than percentages: setup() overwrites them from remote settings and
     * divides each by their sum, so 50/50/0 splits launches evenly between types 0 and 3.
     */
    int appbrainWeight = 50;
    int admobWeight = 50;
    int noAdWeight = 0;
    /**
     * Photo count at which the AdMob interstitial becomes due, compared with >= against
     * activity.settings.photoCount; showInterstitial() resets that count to 0.
     */
    public int showAdWhen = 10;

    /**
     * Nonzero means no exit ad once an interstitial has already been shown; 0 runs the exit-ad
     * logic every time.
     */
    int skipExitAd = 1;
    /**
     * Set by showInterstitial() and never cleared in this class, so each AdManager instance shows
     * at most one photo-count interstitial.
     */
    boolean interstitialShown = false;
    /**
     * Filled from the wi_ow_cache_time remote setting in setup(), default 10.
     */
    public int owCacheTime = 10;
    // Exit ads (Admob) //
    private boolean bannerAdded = false;
    /**
     * Guards onResumeAds() so the banner is built and requested only on the first resume with
     * adType 3.
     */
    private boolean bannerLoaded = false;
    /**
     * Set true by the banner's onAdLoaded(); showExitAd() opens the exit dialog only after this
     * happens.
     */
    private boolean bannerDismissed = false;

    // AppBrain ads //
    boolean appbrainReady = false;
    /**
     * Preloaded AppBrain interstitial; it stays null until initAppBrain() runs, and until then
     * showExitAd() lets the activity exit without an ad.
     */
    private InterstitialBuilder interstitialAds;

    // AdMob ads //
    private InterstitialAd admobInterstitial = null;
    /**
     * True from onAdLoaded() until the next loadInterstitial() call.
     */
    private boolean interstitialLoaded = false;
    /**
     * Records a show request made before loading finished, so onAdLoaded() can show the ad as soon
     * as it arrives.
     */
    private boolean showPending = false;

    /**
     * Flags are reset first so a loaded state from an earlier ad never carries over. onAdLoaded() marks the
     * load done and shows at once if a show was requested while loading.
     */
    private void loadInterstitial() {
        interstitialLoaded = false;
        showPending = false;
        // A new InterstitialAd is created on every load and replaces the previous instance.
        admobInterstitial = new InterstitialAd(activity);
        admobInterstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        admobInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialLoaded = true;
                if (showPending) {
                    showInterstitial();
                    showPending = false;
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {

            }
        });
        // Devices listed on the builder receive AdMob test ads instead of live ones.
        AdRequest.Builder adRequestB = new AdRequest.Builder();
        adRequestB.addTestDevice("3502548D131C16F2F5E9D839321B04F3");
        adRequestB.addTestDevice("4BBCD5EF1E562A5E1F250D2704E810F4");
        adRequestB.addTestDevice("4A0CE5E34EA3ADA2C8CC9FFA962A6E0C");
        adRequestB.addTestDevice("63D93F46B6E8BCFA8AB53EF78684A0CB");
        adRequestB.addTestDevice("8CA2A61B8B53B5C0E82B2C7877886172");
        adRequestB.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);

        adRequestB.addTestDevice("INSERT_YOUR_HASHED_DEVICE_ID_HERE");

        AdRequest adRequest = adRequestB.build();
        admobInterstitial.loadAd(adRequest);
    }

    /**
     * Precondition: the interstitial has loaded. Resetting photoCount to 0 restarts the count
     * toward showAdWhen.
     */
    private void showInterstitial() {

        admobInterstitial.show();
        interstitialShown = true;
        activity.settings.photoCount = 0;
    }


    /**
     * Zero and negative credit balances both count as empty.
     */
    public void checkRewardVideo() {
        // Show rewarded video when the user has no credits left
        if( activity.settings.rewardCredits <= 0 ) {
            showRewardVideo();
        }
    }

    /**
     * With ads allowed, fewer than 10 credits always prompts the reward video, 10 to 19 prompts
     * only when AdGate allows it, and 20 or more never does; 15 credits, for example, depends on
     * AdGate. The chosen network is then prepared whatever the credit balance.
     */
    public void onResumeAds() {

        if(isAdAllowed()) {
            int rewardCredits = activity.settings.rewardCredits;

            if( rewardCredits < 20 ) {
                if( rewardCredits < 10 ) {
                    showRewardVideo();
                } else {
                    if (AdGate.allows(activity)) {
                        showRewardVideo();
                    }
                }

            }
        }

        // initAppBrain() checks appbrainReady, so repeated resumes preload only once.
        if(adType ==0) {
            initAppBrain();
        }
        if(adType ==3) {
            if(!bannerLoaded) {
                showBannerAd();
                bannerLoaded = true;
            }
        }
    }

    /**
     * Checks isAdAllowed() itself, so callers need not check before calling.
     */
    public void showRewardVideo() {
        if( isAdAllowed() ) {
            Intent rewardIntent = new Intent(activity, RewardVideoActivity.class);
            activity.startActivity(rewardIntent);
        }
    }

    /**
     * Each call made once photoCount reaches showAdWhen starts a fresh load, and that load resets
     * interstitialLoaded and showPending. With showAdWhen 10, calls at 10 or more photos load and
     * calls before that do nothing.
     */
    public void preloadInterstitial() {
        // Disabled from paid versions
        if(activity.purchaseManager.billingState == BillingManager.BILLING_PRO) {
            return;
        }

        if (!interstitialShown && activity.settings.photoCount >= showAdWhen) {
            loadInterstitial();
        }
    }

    /**
     * Uses the same gate as preloadInterstitial(); if the ad is still loading, the request is kept
     * in showPending instead of being dropped.
     */
    public void showInterstitialIfReady() {
        // Disabled from paid versions
        if(activity.purchaseManager.billingState == BillingManager.BILLING_PRO) {
            return;
        }

        if (!interstitialShown && activity.settings.photoCount >= showAdWhen) {
            if (interstitialLoaded) {
                showInterstitial();
            } else {
                showPending = true;
            }
        }
    }

    /**
     * Decides whether MainActivity may exit now. exitAllowed stays unchanged while an ad is on
     * screen.
     */
    public void showExitAd() {
        // With skipExitAd 1 and an interstitial already shown, the user leaves without a second
        // ad.
        if (interstitialShown && skipExitAd != 0) {
            activity.exitAllowed = true;
        } else {

            // Disabled from paid versions
            if(activity.purchaseManager.billingState == BillingManager.BILLING_PRO) {
                activity.exitAllowed = true;
                return;
            }

            if (adType == 0) {
                if (interstitialAds != null) {
                    // A false result means AppBrain displayed nothing, so exit is allowed at once.
                    boolean showing = interstitialAds.show(activity);
                    if (!showing) {
                        // True exit when AppBrain is bypassed
                        activity.exitAllowed = true;
                    }
                } else {
                    activity.exitAllowed = true;
                }
            }
            if (adType == 3) {
                // The exit dialog appears only after the banner in layout_exit_ad has loaded;
                // before that, the app exits without it.
                if (bannerDismissed) {
                    showExitDialog();
                } else {
                    activity.exitAllowed = true;
                }
            }
            // Type 9 is the no-ad share of the weighted draw.
            if (adType == 9) {
                activity.exitAllowed = true;
            }
        }
    }

    /**
     * appbrainReady is set before building, so any later call does nothing.
     */
    void initAppBrain() {
        if (!appbrainReady) {
            appbrainReady = true;

            InterstitialBuilder appbrain = InterstitialBuilder.create();
            appbrain.setAdId(com.appbrain.AdId.i);
            appbrain.setFinishOnExit(activity);
            appbrain.preload(activity);

            interstitialAds = appbrain;
        }
    }

    public void onStart() {

    }

    public boolean isAdAllowed() {
        return  false;
    }

    public void onStop() {

    }

    public void refresh() {

    }

    /**
     * Must be called before any other method, because every other path dereferences activity.
     */
    public void setup(MainActivity activity, Bundle savedInstanceState) {
        this.activity = activity;

        // Integer.valueOf throws on a non-numeric remote value, which skips the remaining reads
        // and leaves fields already assigned, and the defaults, as they are.
        try {
            com.appbrain.AppBrain.init(activity);
            RemoteSettings appBrainSettings = com.appbrain.AppBrain.getSettings();

            String ad_noad_weight = appBrainSettings.get("ad_noad_weight", "0");
            String ad_admob_weight = appBrainSettings.get("ad_admob_weight", "0");
            String ad_appbrain_weight = appBrainSettings.get("ad_appbrain_weight", "50");

            appbrainWeight = Integer.valueOf(ad_appbrain_weight);
            admobWeight = Integer.valueOf(ad_admob_weight);
            noAdWeight = Integer.valueOf(ad_noad_weight);

            showAdWhen = Integer.valueOf(appBrainSettings.get("rsm_show_ad_when", "10"));
            skipExitAd = Integer.valueOf(appBrainSettings.get("rsm_skip_exit_ad", "1"));

            Integer.valueOf(appBrainSettings.get("wi_cache_time", "10")).intValue();
            owCacheTime = Integer.valueOf(appBrainSettings.get("wi_ow_cache_time", "10"));
            Integer.valueOf(appBrainSettings.get("gs_4xx_pass", "0")).intValue();
            Integer.valueOf(appBrainSettings.get("gs_5xx_pass", "0")).intValue();

            Integer.valueOf(appBrainSettings.get("subs_enable_reward", "0")).intValue();
        } catch(Exception e) {

        }

        // Pick the ad network by weighted random choice
        double all = (appbrainWeight + admobWeight + noAdWeight);


        Random rand = new Random();
        double chance = rand.nextDouble();

        // l1 and l2 are cumulative thresholds in [0,1]. With weights 50/30/20, l1 = 0.5 and l2 =
        // 0.8, so a draw of 0.65 gives type 3 and 0.9 gives type 9. If all three weights are 0,
        // both thresholds are NaN, every comparison fails, and adType becomes 9.
        double l1 = (appbrainWeight/all);
        double l2 = ((appbrainWeight + admobWeight ) / all);


        if( chance >= 0.0 && chance <= l1 ) {
            adType = 0;
        } else if( chance > l1 && chance <= l2 ) {
            adType = 3;
        } else {
            adType = 9;
        }
    }

    public void onBackPressed() {
    }

    public void onDestroy() {

    }

    public void onRestart() {

    }

    /**
     * Reuses alert views already in the activity layout: Yes finishes the activity and No hides
     * the window again. The listeners are attached again on each call.
     */
    void showExitDialog() {
        final LinearLayout topWindow = (LinearLayout)activity.findViewById(R.id.ll_alert_top_window);

        Button btYes = (Button)activity.findViewById(R.id.bt_alert_yes);
        Button btNo = (Button)activity.findViewById(R.id.bt_alert_no);

        btYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        btNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topWindow.setVisibility(View.GONE);
            }
        });

        topWindow.setVisibility(View.VISIBLE);
        topWindow.bringToFront();
    }

    @SuppressLint("NewApi")
    void showBannerAd() {

        // smallestScreenWidthDp exists only from API 13 (HONEYCOMB_MR2), so older devices are
        // treated as phones.
        boolean tabletSize = false;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ) {
            if( activity.getResources().getConfiguration().smallestScreenWidthDp >= 600 ) {
                // Check if the device is a tablet. If yes, load the tablet ad layout
                tabletSize = true;
            }
        }

        // Create an ad
        AdView bannerAdView = new AdView(activity);

        // Only the ad unit ID differs between tablet and phone; both branches set the same size.
        if(tabletSize) {
            bannerAdView.setAdSize(AdSize.h);
            bannerAdView.setAdUnitId("YOUR_TABLET_BANNER_AD_UNIT_ID"); // tablet
        } else {
            bannerAdView.setAdSize(AdSize.h);
            bannerAdView.setAdUnitId("YOUR_PHONE_BANNER_AD_UNIT_ID"); // phone
        }

        // Add the AdView to the view hierarchy. The view will have no size until the ad is loaded.
        if (!bannerAdded) {
            // bannerAdded stops a second call from adding another view to layout_exit_ad.
            LinearLayout.LayoutParams refParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            LinearLayout refLayout = (LinearLayout) activity.findViewById(R.id.layout_exit_ad);
            refLayout.addView(bannerAdView, refParams);
            bannerAdded = true;
        }

        AdRequest.Builder adRequestB = new AdRequest.Builder();
        adRequestB.addTestDevice("3502548D131C16F2F5E9D839321B04F3");
        adRequestB.addTestDevice("4BBCD5EF1E562A5E1F250D2704E810F4");
        adRequestB.addTestDevice("4A0CE5E34EA3ADA2C8CC9FFA962A6E0C");
        adRequestB.addTestDevice("63D93F46B6E8BCFA8AB53EF78684A0CB");
        adRequestB.addTestDevice("8CA2A61B8B53B5C0E82B2C7877886172");
        adRequestB.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);

        adRequestB.addTestDevice("INSERT_YOUR_HASHED_DEVICE_ID_HERE");

        AdRequest adRequest = adRequestB.build();

        bannerAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                bannerDismissed = true;
            }

            @Override
            public void onAdFailedToLoad(int i) {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void c() {
            }

            @Override
            public void e() {
            }
        });

        // Start loading the ad in the background.
        bannerAdView.loadAd(adRequest);
    }
}
