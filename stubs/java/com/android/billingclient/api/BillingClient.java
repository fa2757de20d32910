// Stand-in for Play Billing's client (the Play Store's billing service): one store in memory for
// the process, whose catalogue the caller sets up with addProduct as a store console would. It
// answers unpaid (the user cancels) unless a test's own call to setPaying(true) makes it pay, or
// setPaymentPending(true) leaves the payment pending.
// Listeners are called on the main thread. The static setters are for tests; reset() clears all.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final Map<String, ProductDetails> catalogue = new HashMap<>();
    // Owned purchases by token: their JSON fields, and their product type.
    private static final Map<String, Map<String, Object>> owned = new LinkedHashMap<>();
    private static final Map<String, String> ownedTypes = new HashMap<>();
    private static final List<BillingClient> connected = new ArrayList<>();
    private static int setupResponseCode = BillingResponseCode.OK;
    private static boolean paying;
    private static boolean paymentPending;
    private static int orders;
    private static KeyPair storeKey;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private BillingClientStateListener stateListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** In-app products get a one-time offer at this price; subscriptions get none. */
    public static void addProduct(String productId, String productType, String title, String description,
            long priceAmountMicros, String currencyCode) {
        catalogue.put(productId, new ProductDetails(productId, productType, title, description,
                ProductType.INAPP.equals(productType)
                        ? new ProductDetails.OneTimePurchaseOfferDetails(priceAmountMicros, currencyCode) : null));
    }

    public static void setSetupResponseCode(int responseCode) {
        setupResponseCode = responseCode;
    }

    public static void setPaying(boolean pay) {
        paying = pay;
    }

    public static void setPaymentPending(boolean pending) {
        paymentPending = pending;
    }

    /** The service drops every open connection. */
    public static void dropConnection() {
        for (BillingClient client : connected) {
            client.ready = false;
            post(client.stateListener::onBillingServiceDisconnected);
        }
        connected.clear();
    }

    public static void reset() {
        catalogue.clear();
        owned.clear();
        ownedTypes.clear();
        connected.clear();
        setupResponseCode = BillingResponseCode.OK;
        paying = false;
        paymentPending = false;
    }

    /**
     * The context is ignored in this stub; the real builder keeps it to bind to the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The params are ignored in this stub, and pending purchases come only from
         * setPaymentPending; in the real library this call is what enables pending purchases.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        final int responseCode = setupResponseCode;
        stateListener = listener;
        ready = responseCode == BillingResponseCode.OK;
        if (ready && !connected.contains(this)) {
            connected.add(this);
        }
        post(() -> listener.onBillingSetupFinished(new BillingResult(responseCode)));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
        connected.remove(this);
    }

    /**
     * Only the subscriptions feature is reported as supported in this stub. The real client
     * answers each feature according to the Play Store on the device.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(!ready ? BillingResponseCode.SERVICE_DISCONNECTED
                : FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponseCode.OK
                : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            final ProductDetailsResponseListener listener) {
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = catalogue.get(product.productId);
            if (ready && details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        final BillingResult result = result(BillingResponseCode.OK);
        post(() -> listener.onProductDetailsResponse(result, found));
    }

    /**
     * No purchase screen is shown and the activity is ignored in this stub: the static flags
     * decide the outcome, which goes straight to the listener. The real client opens the Google
     * Play purchase screen.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        if (!paying && !paymentPending) {
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED), null));
            return new BillingResult(BillingResponseCode.OK);
        }
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        String token = UUID.randomUUID().toString();
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("orderId", String.format("GPA.0000-0000-0000-%05d", ++orders));
        fields.put("productId", details.getProductId());
        fields.put("purchaseTime", System.currentTimeMillis());
        fields.put("purchaseState", paymentPending ? Purchase.PurchaseState.PENDING : Purchase.PurchaseState.PURCHASED);
        fields.put("purchaseToken", token);
        fields.put("quantity", 1);
        fields.put("acknowledged", false);
        fields.put("autoRenewing", ProductType.SUBS.equals(details.getProductType()));
        if (params.obfuscatedAccountId != null) {
            fields.put("obfuscatedAccountId", params.obfuscatedAccountId);
        }
        owned.put(token, fields);
        ownedTypes.put(token, details.getProductType());
        final List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase(fields));
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> purchases = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : owned.entrySet()) {
            if (ready && ownedTypes.get(entry.getKey()).equals(params.productType)) {
                purchases.add(purchase(entry.getValue()));
            }
        }
        final BillingResult result = result(BillingResponseCode.OK);
        post(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            final AcknowledgePurchaseResponseListener listener) {
        final BillingResult result = result(owned.containsKey(params.purchaseToken)
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            owned.get(params.purchaseToken).put("acknowledged", true);
        }
        post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final BillingResult result = result(owned.containsKey(params.purchaseToken)
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            owned.remove(params.purchaseToken);
            ownedTypes.remove(params.purchaseToken);
        }
        post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    /** The given code while connected, SERVICE_DISCONNECTED otherwise. */
    private BillingResult result(int responseCode) {
        return new BillingResult(ready ? responseCode : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    /** The purchase as the store sends it: its JSON, signed with the store's key. */
    private static Purchase purchase(Map<String, Object> fields) {
        try {
            String json = new JSONObject(fields).toString();
            if (storeKey == null) {
                // Purchases are signed with a key pair made once per process, not with the app's
                // Play licensing key that signs real purchases, so these signatures verify only
                // against this key.
                storeKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            }
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(storeKey.getPrivate());
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            return new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));
        } catch (GeneralSecurityException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
