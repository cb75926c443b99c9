/*
 * Robolectric tests of the camera screen: leaving it with back, the exit overlay, the photo count
 * that triggers the ad path, and how billing state decides whether ads show. PhoneCamera and
 * PhoneSurfaceView are registered as shadows so the screen can start without camera hardware.
 * BillingClient keeps its purchased SKUs across tests, so tearDown resets them after each one. The
 * billing tests register the billing service before startCamera, so it is present when the
 * activity starts.
 */
package com.calletor.gpsmapcamera.monetization;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.calletor.gpsmapcamera.Launcher;
import com.calletor.gpsmapcamera.R;
import com.calletor.gpsmapcamera.activity.ImageSaveActivity;
import com.calletor.gpsmapcamera.activity.MainActivity;
import com.calletor.gpsmapcamera.billing.BillingClient;
import com.calletor.gpsmapcamera.phone.PhoneCamera;
import com.calletor.gpsmapcamera.phone.PhoneSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneCamera.class, PhoneSurfaceView.class})
public class AdsAndExitTest {

    @Before
    public void setUp() {
        Launcher.preparePhone();
    }

    @After
    public void tearDown() {
        BillingClient.setPurchasedSkus();
    }

    /** The phone has the store's billing service. */
    private static void installBillingService() {
        // A service with an intent filter for the bind action makes an intent with that action
        // resolve on this fake phone.
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.Service");
        IntentFilter filter = new IntentFilter("com.android.vending.billing.InAppBillingService.BIND");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(service, filter);
    }

    private static MainActivity startCamera() {
        // setup runs the activity through create, start, resume and visible; idling the main
        // looper then runs the callbacks it posted before any state is read.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // This fails fast if starting the screen already closed it, which would make the later
        // finishing checks meaningless.
        assertFalse(controller.get().isFinishing());
        return controller.get();
    }

    @Test
    public void backLeavesTheCameraScreen() {
        MainActivity activity = startCamera();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // also when no ad network was drawn
        activity = startCamera();
        // Back must still finish the screen with adType set to 9 after start.
        activity.adController.adType = 9;
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitOverlayYesLeavesAndNoHidesIt() {
        MainActivity activity = startCamera();
        View overlay = activity.findViewById(R.id.ll_alert_top_window);
        assertEquals(View.GONE, overlay.getVisibility());

        // The overlay starts hidden. No hides it again and leaves the screen open, while yes on a
        // freshly shown overlay closes the screen.
        activity.adController.showExitDialog();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        activity.findViewById(R.id.bt_alert_no).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(activity.isFinishing());

        activity.adController.showExitDialog();
        activity.findViewById(R.id.bt_alert_yes).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photoReachingShowAdWhenRunsTheInterstitialPathWithoutShowingAnAd() throws Exception {
        MainActivity activity = startCamera();
        int showAdWhen = activity.adController.showAdWhen;
        // The count is set one below the threshold so that a single capture reaches it; for
        // example, with showAdWhen 5 the count goes from 4 to 5.
        activity.settings.photoCount = showAdWhen - 1;

        activity.findViewById(R.id.btn_capture).performClick();
        Launcher.run(300);

        // The photo is counted and goes on to its review.
        assertEquals(showAdWhen, activity.settings.photoCount);
        // The review screen is started for a result, so it is read from the for-result queue and
        // not with getNextStartedActivity.
        assertEquals(ImageSaveActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void billingEndsUnpaidAndAdsResume() {
        installBillingService();
        MainActivity activity = startCamera();
        // With the service present but nothing bought, the state is free, the ad layout shows and
        // AppBrain is ready.
        assertEquals(BillingManager.BILLING_FREE, activity.purchaseManager.billingState);
        assertEquals(View.VISIBLE, activity.adLayout.getVisibility());
        assertTrue(activity.adController.appbrainReady);
    }

    @Test
    public void subscriberGetsNoAds() {
        installBillingService();
        // Owning the subscription SKU gives the pro state. The ad layout is INVISIBLE, so it keeps
        // its space, not GONE, and AppBrain is never readied.
        BillingClient.setPurchasedSkus("subs_professional");
        MainActivity activity = startCamera();
        assertEquals(BillingManager.BILLING_PRO, activity.purchaseManager.billingState);
        assertEquals(View.INVISIBLE, activity.adLayout.getVisibility());
        assertFalse(activity.adController.appbrainReady);
    }
}
