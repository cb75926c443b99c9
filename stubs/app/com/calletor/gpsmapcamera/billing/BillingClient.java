// Stand-in for the in-app billing service the app reaches through this helper (connect, then query
// the owned items). Setup succeeds and, unless a test calls setPurchasedSkus, the inventory holds no
// purchase, so the app stays unpaid. Answers come on the main thread, as a service callback would.
package com.calletor.gpsmapcamera.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingClient {
    private static final List<String> purchasedSkus = new ArrayList<String>();

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult billingResult);
    }

    public interface PurchaseResponseListener {
        void onPurchasesResponse(BillingResult result, PurchaseInventory inventory);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String base64PublicKey;
    private boolean cacheEnabled = true;

    public BillingClient(Context context, String base64PublicKey) {
        this.context = context;
        this.base64PublicKey = base64PublicKey;
    }

    /** Test hook: the items the user owns from now on (none by default). */
    public static void setPurchasedSkus(String... skus) {
        synchronized (purchasedSkus) {
            purchasedSkus.clear();
            purchasedSkus.addAll(Arrays.asList(skus));
        }
    }

    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    public void startConnection(final SetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new BillingResult(BillingResult.OK));
            }
        });
    }

    public void queryPurchases(boolean querySkuDetails, List<String> skus,
                               final PurchaseResponseListener listener) {
        final PurchaseInventory inventory = new PurchaseInventory();
        synchronized (purchasedSkus) {
            for (String sku : skus) {
                if (purchasedSkus.contains(sku)) {
                    inventory.add(new Purchase(sku));
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesResponse(new BillingResult(BillingResult.OK), inventory);
            }
        });
    }
}
