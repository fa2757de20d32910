// Stand-in for Play Billing (the Play Store's billing client): a purchase, read from its JSON as
// the store sent it (fields productId, quantity, orderId, purchaseTime, purchaseState,
// purchaseToken, acknowledged, autoRenewing, obfuscatedAccountId) with the store's signature.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        json = new JSONObject(originalJson);
    }

    public List<String> getProducts() {
        return Collections.singletonList(json.optString("productId"));
    }

    public int getQuantity() {
        return json.optInt("quantity", 1);
    }

    public String getOrderId() {
        return json.optString("orderId", null);
    }

    /**
     * The JSON value is returned as it is, with UNSPECIFIED_STATE when absent; Play Billing
     * instead maps JSON state 4 to PENDING and any other value, or none, to PURCHASED.
     */
    public int getPurchaseState() {
        return json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getSignature() {
        return signature;
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    public boolean isAutoRenewing() {
        return json.optBoolean("autoRenewing");
    }

    public AccountIdentifiers getAccountIdentifiers() {
        String accountId = json.optString("obfuscatedAccountId", null);
        return accountId == null ? null : new AccountIdentifiers(accountId);
    }
}
