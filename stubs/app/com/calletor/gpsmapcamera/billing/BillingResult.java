// Stand-in for the in-app billing service's result of a call (response code 0 = OK).
package com.calletor.gpsmapcamera.billing;

public class BillingResult {
    static final int OK = 0;

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public boolean isSuccess() {
        return responseCode == OK;
    }

    public boolean hasError() {
        return !isSuccess();
    }
}
