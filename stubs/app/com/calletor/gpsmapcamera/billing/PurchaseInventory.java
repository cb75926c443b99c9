// Stand-in for the in-app billing service's inventory: the purchases the user owns, by item id.
package com.calletor.gpsmapcamera.billing;

import java.util.HashMap;
import java.util.Map;

public class PurchaseInventory {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    void add(Purchase purchase) {
        purchases.put(purchase.sku, purchase);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
