// Stand-in for Play Billing (the Play Store's billing client): whether pending one-time purchases are accepted.
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    boolean oneTimeProducts;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final PendingPurchasesParams params = new PendingPurchasesParams();

        public Builder enableOneTimeProducts() {
            params.oneTimeProducts = true;
            return this;
        }

        public PendingPurchasesParams build() {
            return params;
        }
    }
}
