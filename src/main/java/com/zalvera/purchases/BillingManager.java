/*
 * Wraps the Play billing client for a Unity game, turning each call from Unity into a request that
 * runs once the service is connected and reporting results either through a per-call UnityAction
 * or as JSON status messages on the BillingStatus channel. Every public operation goes through
 * executeServiceRequest, which runs it at once when connected or queues it and starts one
 * connection attempt. The setup outcome then flushes the whole queue, either running each request
 * or failing each with a code. Product details from queryInventory are cached for
 * initiatePurchase. Purchase updates and the restored purchases that queryPurchases finds after
 * each app start are both sent as purchase_updated messages.
 */
package com.zalvera.purchases;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zalvera.nativeservices.core.CallbackData;
import com.zalvera.nativeservices.core.CoreUtils;
import com.zalvera.nativeservices.core.UnityAction;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    /**
     * Unity message name shared by every status message this class sends: connecting, connected,
     * disconnected and purchase_updated.
     */
    public static final String BillingUnityMessage = "BillingStatus";

    /**
     * BILLING_MANAGER_NOT_INITIALIZED means that no connection attempt
     * was made yet
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    /**
     * BILLING_MANAGER_DISCONNECTED means that the billing service disconnected
     */
    public static final int BILLING_MANAGER_DISCONNECTED = -2;

    /**
     * Holds -1 until the first setup result arrives, then the billing response code of the last
     * setup, or -2 after the service drops.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    /**
     * Requests waiting for a connection, in arrival order; both setup outcomes and a disconnect
     * run or fail every entry and then empty it.
     */
    private final Queue<BillingConnectionRequest> mConnectionRequestQueue = new LinkedList<>();
    /**
     * Filled only by queryInventory, keyed by product id; initiatePurchase refuses any id that is
     * not already present here.
     */
    private final Map<String, ProductDetails> mProductDetailsMap = new HashMap<>();

    /**
     * Registered as lifecycle callbacks in the constructor and removed in destroy, so purchases
     * are re-queried and re-sent to Unity each time onApplicationStarted fires.
     */
    private final BillingActivityListener mActivityListener = new BillingActivityListener() {
        @Override
        public void onApplicationStarted() {
            queryPurchases();
        }
    };

    /**
     * CONNECTING means startConnection has been called and no result has arrived yet; requests
     * made then are only queued, so no second connection is started.
     */
    private enum BillingConnectionState {
        CONNECTING,
        CONNECTED,
        DISCONNECTED;
    }

    private BillingConnectionState mConnectionState;
    private BillingClient mBillingClient;

    /**
     * Requires UnityPlayer.currentActivity and throws NullPointerException without it. It builds
     * the client with this object as the purchase listener and starts connecting at once through a
     * request that only logs the outcome.
     */
    public BillingManager() {
        mConnectionState = BillingConnectionState.DISCONNECTED;

        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            throw new NullPointerException("Unity activity not found");
        }

        Log.d(TAG, "Starting setup.");

        // Pending one-time purchases are enabled here, so purchase updates can carry PENDING
        // purchases, which StatusMessagesBuilder reports as state 4.
        mBillingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        executeServiceRequest(new BillingConnectionRequest() {
            @Override
            public void onBillingConnected() {
                Log.d(TAG, "Setup successful.");
            }

            @Override
            public void onBillingDisconnected(int responseCode) {
                Log.e(TAG, "Failed to connect to billing service due to error " + responseCode);
            }
        });

        // The listener is attached to the Application, not to the activity, so it keeps firing
        // until destroy unregisters it.
        activity.getApplication().registerActivityLifecycleCallbacks(
                mActivityListener
        );
    }

    /**
     * Runs the request on the UI thread once the BillingClient is connected.
     * If it is not connected yet, the request is queued and a connection
     * is started unless one is already in progress.
     *
     * @param connectionRequest
     */
    private void executeServiceRequest(final BillingConnectionRequest connectionRequest) {
        // The state check and the queue change run together on the UI thread, so two calls from
        // other threads cannot both see DISCONNECTED in between and both start a connection.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mConnectionState == BillingConnectionState.CONNECTED) {
                    connectionRequest.onBillingConnected();
                } else {
                    // Queued in both the CONNECTING and DISCONNECTED states, but only DISCONNECTED
                    // starts a connection. For example, three calls made while connecting share
                    // one attempt and are all flushed by its result.
                    mConnectionRequestQueue.add(connectionRequest);

                    if (mConnectionState == BillingConnectionState.DISCONNECTED) {
                        startServiceConnection();
                    }
                }
            }
        });
    }

    private void startServiceConnection() {
        // Set before startConnection so that calls arriving before the result only queue.
        mConnectionState = BillingConnectionState.CONNECTING;
        CoreUtils.sendUnityMessage(BillingUnityMessage,
                new StatusMessagesBuilder("connecting").build());

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Drops back to DISCONNECTED, so the next executeServiceRequest reconnects. Any
                // still-queued requests fail with -2 and are removed.
                mConnectionState = BillingConnectionState.DISCONNECTED;
                CoreUtils.sendUnityMessage(BillingUnityMessage,
                        new StatusMessagesBuilder("disconnected").build());

                mBillingClientResponseCode = BILLING_MANAGER_DISCONNECTED;
                for (BillingConnectionRequest request : mConnectionRequestQueue) {
                    request.onBillingDisconnected(BILLING_MANAGER_DISCONNECTED);
                }
                mConnectionRequestQueue.clear();
            }

            @Override
            public void onBillingSetupFinished(BillingResult result) {
                int responseCode = result.getResponseCode();
                Log.d(TAG, "Setup finished. Response code: " + responseCode);

                // Only OK counts as connected; any other setup code leaves the manager
                // disconnected and is passed on unchanged to Unity and to each queued request.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    mConnectionState = BillingConnectionState.CONNECTED;
                    CoreUtils.sendUnityMessage(BillingUnityMessage,
                            new StatusMessagesBuilder("connected").build());

                    // Queued requests run in the order they were added, and the queue is cleared
                    // only after all have run.
                    for (BillingConnectionRequest request : mConnectionRequestQueue) {
                        request.onBillingConnected();
                    }
                    mConnectionRequestQueue.clear();
                } else {
                    mConnectionState = BillingConnectionState.DISCONNECTED;
                    // BillingResponseCode is sent as it is
                    CoreUtils.sendUnityMessage(BillingUnityMessage,
                            new StatusMessagesBuilder("disconnected")
                            .setCode(responseCode).build());

                    for (BillingConnectionRequest request : mConnectionRequestQueue) {
                        request.onBillingDisconnected(responseCode);
                    }
                    mConnectionRequestQueue.clear();
                }

                // Stored after the queue is flushed, so a request that reads
                // getBillingClientResponseCode while the flush is running still sees the previous
                // value.
                mBillingClientResponseCode = responseCode;
            }
        });
    }

    /**
     * Binds a request to a Unity callback. When connected it calls execute with that callback.
     * When the connection fails it reports "Service disconnected" with the code, or stays silent
     * if the callback is null.
     */
    private abstract class BillingConnectionCallbackRequest implements BillingConnectionRequest {
        private final UnityAction mCallback;

        BillingConnectionCallbackRequest(UnityAction callback) {
            mCallback = callback;
        }

        /**
         * OK gives a plain success. Any other code gives an error that includes the code and the
         * debug message, plus a Code field. For example, code 7 gives "Response code #7. "
         * followed by the debug text, with Code 7.
         */
        JSONObject createCallbackDataFromResult(BillingResult result) {
            JSONObject callbackData;

            int responseCode = result.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                callbackData = CallbackData.createStatusSuccess();
            } else {
                try {
                    callbackData = CallbackData
                            .createStatusError("Response code #" + responseCode + ". "
                                    + result.getDebugMessage())
                            .put("Code", responseCode);
                } catch (JSONException e) {
                    // Used only if adding Code fails; the error then carries the JSON exception
                    // message instead of the response code.
                    callbackData = CallbackData.createStatusError(e.getMessage());
                }
            }

            return callbackData;
        }

        public abstract void execute(UnityAction callback);

        @Override
        public void onBillingConnected() {
            execute(mCallback);
        }

        @Override
        public void onBillingDisconnected(int responseCode) {
            if (mCallback != null) {
                try {
                    CoreUtils.performUnityAction(mCallback,
                            CallbackData.createStatusError("Service disconnected")
                                    .put("Code", responseCode));
                } catch (JSONException e) {
                    CoreUtils.performUnityAction(mCallback,
                            CallbackData.createStatusError(e.getMessage()));
                }
            }
        }
    }

    /**
     * The params are built when the call is made; the acknowledgment itself waits for a
     * connection, and its result reaches the callback through createCallbackDataFromResult.
     */
    public void acknowledgePurchase(String token, UnityAction callback) {
        final AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(token)
                        .build();
        executeServiceRequest(new BillingConnectionCallbackRequest(callback) {
            @Override
            public void execute(final UnityAction callback) {
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(
                            BillingResult result) {
                        if (callback != null) {
                            CoreUtils.performUnityAction(callback,
                                    createCallbackDataFromResult(result));
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the last response code of the billing client connection.
     *
     * @return the billing response code, BILLING_MANAGER_NOT_INITIALIZED
     * or BILLING_MANAGER_DISCONNECTED
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Synchronous and does not wait for a connection; any code other than OK is logged and gives
     * false.
     */
    public boolean areSubscriptionsSupported() {
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);

        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + billingResult);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Same pattern as acknowledgePurchase. The token the listener passes back is ignored, and only
     * the result code reaches Unity.
     */
    public void consumeAsync(String purchaseToken, UnityAction callback) {
        final ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        executeServiceRequest(new BillingConnectionCallbackRequest(callback) {
            @Override
            public void execute(final UnityAction callback) {
                    mBillingClient.consumeAsync(consumeParams,
                            new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult result, String token) {
                            if (callback != null) {
                                CoreUtils.performUnityAction(callback,
                                        createCallbackDataFromResult(result));
                            }
                        }
                    });
            }
        });
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Sent for every update, including error codes and a null purchase list;
        // StatusMessagesBuilder decides how a null list is written.
        CoreUtils.sendUnityMessage(BillingUnityMessage,
                new StatusMessagesBuilder("purchase_updated")
                .setCode(result.getResponseCode())
                .setMessage(result.getDebugMessage())
                .setPurchases(purchases).build());
    }

    /**
     * Safe to call without an activity. The client is ended and dropped only while it reports
     * ready; otherwise the field keeps its client.
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(
                    mActivityListener
            );
        }

        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    public void initiatePurchase(final String sku, final String payload, final UnityAction callback) {
        // Checked before any connection is made. An id that queryInventory has not returned fails
        // at once with ITEM_UNAVAILABLE, and nothing is queued.
        if (!mProductDetailsMap.containsKey(sku)) {
            if (callback != null) {
                try {
                    CoreUtils.performUnityAction(callback, CallbackData
                            .createStatusError("Product not found")
                            .put("Code", BillingClient.BillingResponseCode.ITEM_UNAVAILABLE));
                } catch (JSONException e) {
                    Log.w(TAG, "Failed to serialize status error", e);
                    CoreUtils.performUnityAction(callback, CallbackData
                            .createStatusError("Product not found"));
                }
            }
            return;
        }

        final ProductDetails productDetails = mProductDetailsMap.get(sku);
        executeServiceRequest(new BillingConnectionCallbackRequest(callback) {
            @Override
            public void execute(UnityAction callback) {
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                        new ArrayList<>();
                productDetailsParamsList.add(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build());
                // Buys exactly one product. The payload goes into the flow as its account
                // identifier, and setPurchases reads it back as the Payload field of later
                // purchase messages.
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .setObfuscatedAccountId(payload)
                        .build();

                // The result only says whether the purchase screen opened. The purchase outcome
                // itself arrives later through onPurchasesUpdated as a purchase_updated message.
                BillingResult result = mBillingClient.launchBillingFlow(UnityPlayer.currentActivity,
                        billingFlowParams);
                if (callback != null) {
                    CoreUtils.performUnityAction(callback, createCallbackDataFromResult(result));
                }
            }
        });
    }

    /**
     * Queries details for every id in skuList under the one itemType, caches what comes back, and
     * returns a Products array to the callback.
     */
    public void queryInventory(final String itemType, final ArrayList<String> skuList, final UnityAction callback) {
        executeServiceRequest(new BillingConnectionCallbackRequest(callback) {
            @Override
            public void execute(final UnityAction callback) {
                // Construct the params to initiate the query.
                final QueryProductDetailsParams.Builder paramsBuilder = QueryProductDetailsParams.newBuilder();
                final List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                for (String sku : skuList) {
                    productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(sku)
                                .setProductType(itemType)
                                .build()
                    );
                }
                paramsBuilder.setProductList(productList);

                mBillingClient.queryProductDetailsAsync(paramsBuilder.build(),
                        new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult result,
                                    List<ProductDetails> productDetailsList) {
                                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    JSONArray productsArray = new JSONArray();
                                    for (ProductDetails productDetails : productDetailsList) {
                                        // Cached before serializing, so a product left out of the
                                        // returned array can still be passed to initiatePurchase.
                                        mProductDetailsMap.put(productDetails.getProductId(), productDetails);
                                        try {
                                            ProductDetails.OneTimePurchaseOfferDetails offerDetails =
                                                    productDetails.getOneTimePurchaseOfferDetails();
                                            // Amount is in micros of the currency, so a price of
                                            // 0.99 appears as 990000. Price is the store's
                                            // formatted string.
                                            productsArray.put(new JSONObject()
                                                    .put("Sku", productDetails.getProductId())
                                                    .put("Price", offerDetails.getFormattedPrice())
                                                    .put("Amount", offerDetails.getPriceAmountMicros())
                                                    .put("Currency", offerDetails.getPriceCurrencyCode())
                                                    .put("Type", productDetails.getProductType())
                                                    .put("Title", productDetails.getTitle())
                                                    .put("Description", productDetails.getDescription()));
                                        } catch (NullPointerException e) {
                                            // A product without one-time offer details, such as a
                                            // subscription, throws here and is left out. For
                                            // example, asking for an in-app item and a
                                            // subscription returns only the in-app item in
                                            // Products.
                                            Log.e(TAG, "Failed to get getOneTimePurchaseOfferDetails. It's null", e);
                                        } catch (JSONException e) {
                                            Log.e(TAG, "Failed to serialize sku details", e);
                                        }
                                    }

                                    // A successful query always answers with a Products array,
                                    // which may be empty, and never with a status object.
                                    if (callback != null) {
                                        try {
                                            CoreUtils.performUnityAction(callback,
                                                    CallbackData.createResult(
                                                            new JSONObject()
                                                                    .put("Products", productsArray)
                                                    ));
                                        } catch (JSONException e) {
                                            Log.e(TAG, "Failed to serialize sku details result", e);
                                            CoreUtils.performUnityAction(callback,
                                                    CallbackData.createStatusError(e.getMessage()));
                                        }
                                    }
                                } else {
                                    // A failed query leaves the cache as it was and reports the
                                    // code through createCallbackDataFromResult.
                                    if (callback != null) {
                                        CoreUtils.performUnityAction(callback,
                                                createCallbackDataFromResult(result));
                                    }
                                }
                            }
                        });
            }
        });
    }

    /**
     * Gathers owned in-app purchases and then, when supported, subscriptions, and sends them as
     * one purchase_updated message with no per-call callback.
     */
    public void queryPurchases() {
        executeServiceRequest(new BillingConnectionRequest() {
            @Override
            public void onBillingConnected() {
                final ArrayList<Purchase> purchasesList = new ArrayList<>();
                // Checked once, synchronously, before the async queries, and captured for use in
                // the in-app listener.
                final boolean areSubscriptionsSupported = areSubscriptionsSupported();

                QueryPurchasesParams queryPurchasesParams =
                        QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build();
                mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult purchasesBillingResult, List<Purchase> list) {
                        if (purchasesBillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            for (Purchase purchase : list) {
                                // Only PURCHASED entries are kept, so pending purchases never
                                // appear in this combined list.
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    purchasesList.add(purchase);
                                }
                            }
                        } else {
                            Log.w(TAG, "queryPurchasesAsync() for in-app items got an error response code: " + purchasesBillingResult.getResponseCode());
                        }

                        // Without subscription support, the in-app list is sent straight away
                        // together with the in-app result.
                        if (!areSubscriptionsSupported) {
                            Log.i(TAG, "Skipped subscription purchases query since they are not supported");
                            onPurchasesUpdated(purchasesBillingResult, purchasesList);
                        } else {
                            QueryPurchasesParams queryPurchasesParams =
                                    QueryPurchasesParams.newBuilder()
                                            .setProductType(BillingClient.ProductType.SUBS)
                                            .build();
                            mBillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
                                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        for (Purchase purchase : list) {
                                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                                purchasesList.add(purchase);
                                            }
                                        }
                                    } else {
                                        Log.w(TAG, "queryPurchasesAsync() for subscriptions got an error response code: " + result.getResponseCode());
                                    }

                                    // Sends the combined list with the in-app result code; a
                                    // subscription error only reaches the log.
                                    onPurchasesUpdated(purchasesBillingResult, purchasesList);
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onBillingDisconnected(int responseCode) {

            }
        });
    }

    /**
     * The two outcomes that executeServiceRequest or the connection result delivers to a queued or
     * immediate request; every dequeued request gets exactly one of them.
     */
    private interface BillingConnectionRequest {
        public void onBillingConnected();
        public void onBillingDisconnected(int responseCode);
    }
}
