// Stand-in for Play Billing (the Play Store's billing client): told the outcome of an acknowledge.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
