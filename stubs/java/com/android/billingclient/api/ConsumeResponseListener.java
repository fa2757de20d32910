// Stand-in for Play Billing (the Play Store's billing client): told the outcome of a consume.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
