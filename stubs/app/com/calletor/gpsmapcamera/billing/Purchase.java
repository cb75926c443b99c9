// Stand-in for the in-app billing service's record of one owned item.
package com.calletor.gpsmapcamera.billing;

public class Purchase {
    final String sku;
    private boolean acknowledged;

    Purchase(String sku) {
        this.sku = sku;
    }

    public void acknowledge() {
        acknowledged = true;
    }
}
