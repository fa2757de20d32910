/*
 * Builds the JSON strings that BillingManager sends to Unity as billing status messages. It starts
 * from a Status field and adds Code, Message and a Purchases array through chained setters, and
 * build serializes the result. Serialization errors are logged and the field is skipped, so a
 * message is always produced.
 */
package com.zalvera.purchases;

import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.Purchase;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusMessagesBuilder {
    private static final String TAG = "BillingStatus";

    private JSONObject mMessage;

    public StatusMessagesBuilder(String status) {
        try {
            mMessage = new JSONObject()
                    .put("Status", status);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to serialize status", e);
            // Falls back to an empty object so that the later setters and build still work.
            mMessage = new JSONObject();
        }
    }

    public String build() {
        return mMessage.toString();
    }

    public StatusMessagesBuilder setCode(int code) {
        try {
            mMessage.put("Code", code);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to serialize status code", e);
        }

        return this;
    }

    public StatusMessagesBuilder setMessage(String message) {
        try {
            mMessage.put("Message", message);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to serialize status message", e);
        }

        return this;
    }

    /**
     * Maps the library's purchase states to the numbers used in the message: PURCHASED becomes 1,
     * PENDING becomes 4, and any other state becomes -1.
     */
    private int convertPurchaseState(int state)
    {
        switch (state) {
            case Purchase.PurchaseState.PURCHASED:
                return 1;
            case Purchase.PurchaseState.PENDING:
                return 4;
        }
        return -1;
    }

    public StatusMessagesBuilder setPurchases(List<Purchase> purchases) {
        try {
            if (purchases == null) {
                // With org.json, putting null removes the key, so a null list leaves no Purchases
                // field in the message.
                mMessage.put("Purchases", null);
            } else {
                JSONArray purchasesArray = new JSONArray();

                for (Purchase purchase : purchases) {
                    AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                    // Sku takes only the first product id of the purchase. Payload is null, and
                    // therefore absent, when the purchase has no account identifiers.
                    JSONObject purchaseJson = new JSONObject()
                            .put("Store", "GooglePlay")
                            .put("Sku", purchase.getProducts().get(0))
                            .put("Quantity", purchase.getQuantity())
                            .put("OrderId", purchase.getOrderId())
                            .put("PurchaseState", convertPurchaseState(purchase.getPurchaseState()))
                            .put("Time", purchase.getPurchaseTime())
                            .put("OriginalJson", purchase.getOriginalJson())
                            .put("Token", purchase.getPurchaseToken())
                            .put("Signature", purchase.getSignature())
                            .put("IsAcknowledged", purchase.isAcknowledged())
                            .put("IsAutoRenewing", purchase.isAutoRenewing())
                            .put("Payload", accountIdentifiers == null ? null : accountIdentifiers.getObfuscatedAccountId());
                    purchasesArray.put(purchaseJson);
                }

                mMessage.put("Purchases", purchasesArray);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to serialize purchases list", e);
        }

        return this;
    }

    @Override
    public String toString() {
        return mMessage.toString();
    }
}
