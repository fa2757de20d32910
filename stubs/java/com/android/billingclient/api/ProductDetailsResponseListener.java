// Stand-in for Play Billing (the Play Store's billing client): given the products found.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetailsList);
}
