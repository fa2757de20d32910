/*
 * Tests BillingManager against an in-memory BillingClient whose state is static. setUp clears that
 * state, stocks one in-app product and one subscription, starts the Unity activity and builds the
 * manager. tearDown destroys the manager and clears the store again. Each test reads two channels:
 * per-request results passed to callback, in call order, and BillingStatus messages sent to Unity,
 * parsed by statuses. BillingClient posts its callbacks to the main looper, so tests call
 * UnityHost.idle before asserting.
 */
package com.zalvera.purchases;

import static com.android.billingclient.api.BillingClient.ProductType.INAPP;
import static com.android.billingclient.api.BillingClient.ProductType.SUBS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayerActivity;
import com.zalvera.UnityHost;
import com.zalvera.nativeservices.core.UnityAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * Results in the order the callbacks fired; tests read them by index.
     */
    private final List<JSONObject> results = new ArrayList<>();
    private final UnityAction callback = new UnityAction() {
        @Override
        public void invoke() {
        }

        @Override
        public void invoke(JSONObject data) {
            results.add(data);
        }
    };
    private ActivityController<UnityPlayerActivity> controller;
    private BillingManager manager;

    @Before
    public void setUp() {
        BillingClient.reset();
        BillingClient.addProduct("gem", INAPP, "Gem", "A gem", 990000, "USD");
        BillingClient.addProduct("vip", SUBS, "VIP", "Monthly", 4990000, "USD");
        UnityHost.messages.clear();
        controller = UnityHost.start();
        manager = new BillingManager();
        // Lets the posted setup callback run, so the connection is up before each test starts.
        UnityHost.idle();
    }

    @After
    public void tearDown() {
        manager.destroy();
        BillingClient.reset();
    }

    private List<JSONObject> statuses() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (String message : UnityHost.messages) {
            if (message.startsWith("BillingStatus:")) {
                // 14 is the length of "BillingStatus:".
                list.add(new JSONObject(message.substring(14)));
            }
        }
        return list;
    }

    private String names() throws Exception {
        List<String> names = new ArrayList<>();
        for (JSONObject status : statuses()) {
            names.add(status.getString("Status"));
        }
        return names.toString();
    }

    private JSONObject last() throws Exception {
        List<JSONObject> list = statuses();
        return list.get(list.size() - 1);
    }

    /**
     * The inventory query caches the product, which initiatePurchase needs. Returns the first
     * purchase of the latest status, or null when that status carries none, as after an unpaid
     * flow.
     */
    private JSONObject buy(String sku, String type) throws Exception {
        manager.queryInventory(type, new ArrayList<>(Arrays.asList(sku)), null);
        UnityHost.idle();
        manager.initiatePurchase(sku, "acc", callback);
        UnityHost.idle();
        JSONArray purchases = last().optJSONArray("Purchases");
        return purchases == null ? null : purchases.getJSONObject(0);
    }

    private void restartUnity() {
        // Sends the activity through pause, stop, restart and resume, as when Unity goes to the
        // background and back.
        controller.pause().stop().restart().resume();
        UnityHost.idle();
    }

    @Test
    public void connects() throws Exception {
        assertEquals("[connecting, connected]", names());
        assertEquals(0, manager.getBillingClientResponseCode());
        assertTrue(manager.areSubscriptionsSupported());
    }

    @Test
    public void lostOrFailedConnectionFailsRequestsAndRetries() throws Exception {
        // A dropped connection sends disconnected without a Code. With setup then failing with
        // code 3, the query triggers a reconnect that also fails, and the query itself fails with
        // Service disconnected and code 3.
        BillingClient.dropConnection();
        UnityHost.idle();
        assertFalse(last().has("Code"));
        assertEquals(BillingManager.BILLING_MANAGER_DISCONNECTED, manager.getBillingClientResponseCode());
        assertFalse(manager.areSubscriptionsSupported());

        BillingClient.setSetupResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        manager.queryInventory(INAPP, new ArrayList<>(Arrays.asList("gem")), callback);
        UnityHost.idle();
        assertEquals("[connecting, connected, disconnected, connecting, disconnected]", names());
        assertEquals(3, last().getInt("Code"));
        assertEquals("Service disconnected", results.get(0).getString("Error"));
        assertEquals(3, results.get(0).getInt("Code"));
        assertEquals(3, manager.getBillingClientResponseCode());

        // Once setup succeeds again, the next query reconnects and gets its product.
        BillingClient.setSetupResponseCode(BillingClient.BillingResponseCode.OK);
        manager.queryInventory(INAPP, new ArrayList<>(Arrays.asList("gem")), callback);
        UnityHost.idle();
        assertEquals("connected", last().getString("Status"));
        assertEquals(1, results.get(1).getJSONObject("Result").getJSONArray("Products").length());
    }

    @Test
    public void queryInventoryReturnsAndCachesProducts() throws Exception {
        // gem is the only match: vip is a subscription, not inapp, and "none" is not in the
        // catalogue. 990000 micros show as $0.99. The subs query lists nothing for vip, which has
        // no one-time offer. Yet vip is cached, since its purchase below starts.
        manager.queryInventory(INAPP, new ArrayList<>(Arrays.asList("gem", "vip", "none")), callback);
        manager.queryInventory(SUBS, new ArrayList<>(Arrays.asList("vip")), callback);
        UnityHost.idle();
        JSONArray products = results.get(0).getJSONObject("Result").getJSONArray("Products");
        assertEquals(1, products.length());
        assertEquals("{\"Sku\":\"gem\",\"Price\":\"$0.99\",\"Amount\":990000,\"Currency\":\"USD\","
                + "\"Type\":\"inapp\",\"Title\":\"Gem\",\"Description\":\"A gem\"}", products.getString(0));
        assertEquals(0, results.get(1).getJSONObject("Result").getJSONArray("Products").length());

        manager.initiatePurchase("vip", null, callback);
        UnityHost.idle();
        assertTrue(results.get(2).getBoolean("Success"));
    }

    @Test
    public void initiatePurchaseNeedsCachedProductAndEndsUnpaid() throws Exception {
        // Without an earlier query the product is not cached, so the request gets code 4 and no
        // new status is sent.
        manager.initiatePurchase("gem", null, callback);
        UnityHost.idle();
        assertEquals("{\"Error\":\"Product not found\",\"Code\":4}", results.get(0).toString());
        assertEquals("[connecting, connected]", names());

        // BillingClient answers an unpaid flow with a cancel. The launch still counts as success,
        // and the status carries code 1 without purchases.
        buy("gem", INAPP);
        assertTrue(results.get(1).getBoolean("Success"));
        assertEquals("purchase_updated", last().getString("Status"));
        assertEquals(1, last().getInt("Code"));
        assertFalse(last().has("Purchases"));
    }

    @Test
    public void paidPurchaseReportsItsFields() throws Exception {
        BillingClient.setPaying(true);
        JSONObject purchase = buy("gem", INAPP);
        assertEquals(0, last().getInt("Code"));
        // Quantity 1, state 1, neither acknowledged nor auto-renewing, and the account id passed
        // to initiatePurchase comes back as Payload.
        assertEquals("GooglePlay|gem|1|1|false|false|acc", purchase.getString("Store") + "|" + purchase.getString("Sku")
                + "|" + purchase.getInt("Quantity") + "|" + purchase.getInt("PurchaseState") + "|"
                + purchase.getBoolean("IsAcknowledged") + "|" + purchase.getBoolean("IsAutoRenewing") + "|"
                + purchase.getString("Payload"));
        // Token, order id and time must match the signed JSON the store sent.
        JSONObject json = new JSONObject(purchase.getString("OriginalJson"));
        assertEquals(purchase.getString("Token"), json.getString("purchaseToken"));
        assertEquals(purchase.getString("OrderId"), json.getString("orderId"));
        assertEquals(purchase.getLong("Time"), json.getLong("purchaseTime"));
        assertFalse(purchase.getString("Signature").isEmpty());
    }

    @Test
    public void acknowledgeConsumeAndQueryPurchases() throws Exception {
        // Results 0 to 2 are the three purchase launches, and 3 and 4 are the acknowledges, with
        // the unknown token giving code 8. Three purchases are owned, but the pending gem is left
        // out of the two listed.
        BillingClient.setPaying(true);
        String gem = buy("gem", INAPP).getString("Token");
        buy("vip", SUBS);
        BillingClient.setPaymentPending(true);
        buy("gem", INAPP);
        manager.acknowledgePurchase(gem, callback);
        manager.acknowledgePurchase("unknown", callback);
        manager.queryPurchases();
        UnityHost.idle();
        assertTrue(results.get(3).getBoolean("Success"));
        assertEquals("{\"Error\":\"Response code #8. \",\"Code\":8}", results.get(4).toString());
        JSONArray purchases = last().getJSONArray("Purchases");
        assertEquals(2, purchases.length());
        assertTrue(purchases.getJSONObject(0).getBoolean("IsAcknowledged"));
        assertEquals("vip", purchases.getJSONObject(1).getString("Sku"));
        assertTrue(purchases.getJSONObject(1).getBoolean("IsAutoRenewing"));

        // Consuming the same token twice: the first succeeds, the second gets code 8, and one
        // purchase remains listed.
        manager.consumeAsync(gem, callback);
        manager.consumeAsync(gem, callback);
        manager.queryPurchases();
        UnityHost.idle();
        assertTrue(results.get(5).getBoolean("Success"));
        assertEquals(8, results.get(6).getInt("Code"));
        assertEquals(1, last().getJSONArray("Purchases").length());
    }

    @Test
    public void unityRestartQueriesPurchasesUntilDestroyed() throws Exception {
        BillingClient.setPaying(true);
        buy("gem", INAPP);
        UnityHost.messages.clear();
        // After a restart the manager reports the owned gem in a purchase_updated status. Once the
        // manager is destroyed, neither a restart nor a dropped connection sends any status.
        restartUnity();
        assertEquals("[purchase_updated]", names());
        assertEquals("gem", last().getJSONArray("Purchases").getJSONObject(0).getString("Sku"));

        manager.destroy();
        UnityHost.messages.clear();
        restartUnity();
        BillingClient.dropConnection();
        UnityHost.idle();
        assertEquals("[]", names());
    }

    @Test
    public void statusMessagesMapPurchaseStates() throws Exception {
        List<Purchase> purchases = Arrays.asList(new Purchase("{\"productId\":\"a\",\"purchaseState\":1}", ""),
                new Purchase("{\"productId\":\"b\",\"purchaseState\":2}", ""));
        // Purchase state 1 stays 1 and state 2 becomes 4 in the message. With null purchases, the
        // key is left out.
        JSONArray array = new JSONObject(new StatusMessagesBuilder("s").setPurchases(purchases).build())
                .getJSONArray("Purchases");
        assertEquals(1, array.getJSONObject(0).getInt("PurchaseState"));
        assertEquals(4, array.getJSONObject(1).getInt("PurchaseState"));
        assertEquals("{\"Status\":\"s\"}", new StatusMessagesBuilder("s").setPurchases(null).build());
    }
}
