// Stand-in for Play Billing (the Play Store's billing client): what a purchase flow buys and for which account.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    List<ProductDetailsParams> productDetailsParamsList;
    String obfuscatedAccountId;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            params.productDetailsParamsList = productDetailsParamsList;
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            params.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        /**
         * Play Billing's build() throws IllegalArgumentException when no product details were set;
         * this one checks nothing and returns the builder's single instance, so later setter calls
         * change it.
         */
        public BillingFlowParams build() {
            return params;
        }
    }

    public static final class ProductDetailsParams {
        ProductDetails productDetails;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private final ProductDetailsParams params = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails productDetails) {
                params.productDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build() {
                return params;
            }
        }
    }
}
