/*
 * Determines whether the user holds the subs_professional subscription and passes the result to
 * MainActivity's ad controller. checkBillingService() first checks that a Play Store billing
 * service resolves, then startBillingSetup() connects the BillingClient, whose setup callback
 * calls queryPurchases(). purchaseListener turns the response into a BILLING_* state.
 * updateState() hides the ad layout for pro users or resumes ads otherwise, and records
 * billingState, which AdManager reads to suppress ads. attach() must come first because every path
 * uses activity.
 */
package com.calletor.gpsmapcamera.monetization;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.calletor.gpsmapcamera.activity.MainActivity;
import com.calletor.gpsmapcamera.billing.BillingClient;
import com.calletor.gpsmapcamera.billing.BillingResult;
import com.calletor.gpsmapcamera.billing.Purchase;
import com.calletor.gpsmapcamera.billing.PurchaseInventory;

import java.util.ArrayList;
import java.util.List;

public class BillingManager {


    MainActivity activity;
    public BillingClient billingClient;

    boolean setupDone = false; // For checking if service is available for e.g purchases
    /**
     * Holds one of the BILLING_* constants and is written only in updateState(), after that
     * method's side effects have run.
     */
    public int billingState = BILLING_UNKNOWN;


    public static final int BILLING_UNKNOWN = 0;
    public static final int BILLING_PRO = 1;
    public static final int BILLING_FREE = 3;
    public static final int BILLING_ERROR = 4;
    public static final int BILLING_LOOKUP_FAIL = 5;


    /**
     * Recomputed on every successful purchase response.
     */
    boolean isProSubscriber = false;
    /**
     * Neither flag is written in this class; only the two together matter, in purchaseListener.
     */
    public boolean hasProFlag = false;
    public boolean hasSubsFlag = false;


    public void attach(MainActivity activity) {
        this.activity = activity;
    }

    public void startBillingSetup() {

        // UNKNOWN triggers no ad changes while the asynchronous connection is pending.
        updateState(BILLING_UNKNOWN);
        billingClient = new BillingClient(activity,
                "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        billingClient.setCacheEnabled(false);

        billingClient.startConnection(new BillingClient.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult billingResult) {
                if (!billingResult.isSuccess()) {
                    // Oh noes, there was a problem.
                    updateState(BILLING_ERROR);
                    return;
                }

                // setupDone gates queryPurchases(), so any query made before this callback returns
                // without effect.
                setupDone = true;

                if( billingClient == null ) {
                    return;
                }

                // The BillingClient is ready. You can query purchases here.
                queryPurchases();
            }
        });
    }

    /**
     * Asks the PackageManager whether any service answers the Play billing bind intent. If the
     * result is null or empty, the state goes straight to BILLING_ERROR, which still resumes ads.
     */
    public void checkBillingService() {
        final PackageManager pm = activity.getPackageManager();
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");

        serviceIntent.setPackage("com.android.vending");

        List<ResolveInfo> intentServices = pm.queryIntentServices(serviceIntent, 0);

        if( intentServices != null ) {

            if(!intentServices.isEmpty()) {
                startBillingSetup();
            } else {
               // Should not be able to purchase
                updateState(BILLING_ERROR);
            }

        } else {
            // Should not be able to purchase
            updateState(BILLING_ERROR);
        }

    }

    /**
     * Maps a purchase query result to a state: a query error becomes BILLING_LOOKUP_FAIL, and a
     * successful query becomes BILLING_PRO or BILLING_FREE.
     */
    BillingClient.PurchaseResponseListener purchaseListener = new BillingClient.PurchaseResponseListener() {
        @Override
        public void onPurchasesResponse(BillingResult result, PurchaseInventory inv) {
            if( billingClient == null ) {
                return;
            }

            // A failed lookup stays distinct from BILLING_ERROR in billingState but produces the
            // same ad behavior.
            if( result.hasError() ) {
                updateState(BILLING_LOOKUP_FAIL);

            } else {
                Purchase proPurchase = inv.getPurchase("subs_professional");

                if(proPurchase != null ) {
                    // A purchase that is found gets acknowledged and counts as pro, since
                    // acknowledgePurchase() returns true.
                    isProSubscriber = acknowledgePurchase(proPurchase);
                } else {
                    isProSubscriber = false;
                }

                // Both flags together make the user pro even without a subs_professional purchase.
                if(hasProFlag && hasSubsFlag) {
                    isProSubscriber = true;
                }

                if(isProSubscriber) {
                    updateState(BILLING_PRO);
                } else {
                    updateState(BILLING_FREE);
                }


            }
        }
    };

    public void queryPurchases() {
        if( !setupDone ) {
            return; // Not yet initiated
        }

        if( billingClient == null ) {
            return;
        }

        List<String> purchaseList = new ArrayList<String>();
        purchaseList.add("subs_professional");

        billingClient.queryPurchases(false, purchaseList, purchaseListener );
    }

    /**
     * billingState is assigned after the switch, so AdManager calls made inside it still see the
     * previous state.
     */
    public void updateState(int newState) {

        switch(newState) {
            case BILLING_UNKNOWN:
                // Do nothing, wait for pending ops
                break;
            case BILLING_PRO:
                activity.adController.onStart();
                // INVISIBLE hides the ad layout but keeps the space it takes in the layout.
                activity.adLayout.setVisibility(View.INVISIBLE);
                break;
            case BILLING_FREE:
                activity.adController.onStart();
                activity.adController.onResumeAds();
                break;
            case BILLING_LOOKUP_FAIL:
            case BILLING_ERROR:
                // Show ads if enabled
                activity.adController.onStart();
                activity.adController.onResumeAds();
                break;
        }

        billingState = newState;
    }

    /**
     * Calls acknowledge() on the purchase and reports success without checking any result.
     */
    boolean acknowledgePurchase(Purchase purchase) {

        purchase.acknowledge();
        return true;
    }

}
