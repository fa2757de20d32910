// Stand-in for Play Billing (the Play Store's billing client): a response code; its debug message is empty.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return "";
    }

    @Override
    public String toString() {
        return "Response Code: " + responseCode;
    }
}
