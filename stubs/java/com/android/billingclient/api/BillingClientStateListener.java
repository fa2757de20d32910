// Stand-in for Play Billing (the Play Store's billing client): told when setup finishes and when the service drops.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
