/*
 * Drives the SDK's purchase flows end to end through the ws facade, with TestStore as the billing
 * store and AppHarness.SERVER answering verify and query requests. It checks what reaches the
 * game's IapListener, what ThinkingData tracks and what Settings stores. Each test registers the
 * recording listener, arranges owned or paid purchases in TestStore, calls a ws method, then pumps
 * the main looper through AppHarness until the expected callback arrives. setUp requires an
 * activated app with billing connected, and tearDown clears queued server answers and TestStore
 * between tests. The helpers filter callbacks, tracked events and server requests by a fresh order
 * id, so leftovers from earlier tests are ignored.
 */
package com.bribetec.wssdk.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import cn.thinkingdata.analytics.TDAnalytics;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestStore;
import com.bribetec.wssdk.base.AppManager;
import com.bribetec.wssdk.base.Settings;
import com.bribetec.wssdk.ws;
import com.obsalia.merge.fashion.romance.story.AppHarness;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Purchases through ws on the billing stand-in (unpaid unless the test pays) and the refusing server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Product type codes passed to startPurchase and expected in each good's productType: in the
     * queried catalogue gems_100 is INAPP and vip_weekly is SUBS.
     */
    private static final int INAPP = 0, SUBS = 1;
    /**
     * verifyState values in purchase callbacks, which await matches on. A paid order is reported
     * NOT_START first, then FAILED when the server refuses it, or REQUEST_ERROR when the verify
     * call itself fails.
     */
    private static final int NOT_START = 0, VERIFIED = 1, FAILED = 2, REQUEST_ERROR = 3;
    /**
     * Server paths whose recorded request bodies the tests search for order ids and tokens;
     * answerNext also queues replies on VERIFY.
     */
    private static final String VERIFY = "/purchase/google/transaction/verify";
    private static final String QUERY = "/purchase/google/transaction/query";
    /**
     * Counter in every order id, so two order() calls with the same nanoTime still differ.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /**
     * Each listener callback as {kind, code, json}; copy-on-write so helpers can iterate it while
     * callbacks are still being added.
     */
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();
    /**
     * onInitialized is stored with code 0 and an empty array, so count, lastJson and items handle
     * every kind the same way.
     */
    private final IapListener game = new IapListener() {
        @Override public void onInitialized() { calls.add(new Object[] {"init", 0, "[]"}); }
        @Override public void onQueryGoods(int code, String json) { calls.add(new Object[] {"goods", code, json}); }
        @Override public void onPurchase(int code, String json) { calls.add(new Object[] {"purchase", code, json}); }
        @Override public void onSubsStatus(int code, String json) { calls.add(new Object[] {"subs", code, json}); }
    };
    private Application app;

    @BeforeClass
    public static void startServer() {
        // Starts the shared server once per class; setUp then asserts it exists.
        AppHarness.ensureServer();
    }

    @Before
    public void setUp() {
        assertNotNull("server stand-in started in this loader", AppHarness.SERVER);
        TestStore.reset();
        app = RuntimeEnvironment.getApplication();
        // Waits up to 10 s for a non-empty activation token and then up to 5 s for billing to
        // connect, because every test drives the store through ws.
        assertTrue("activated", AppHarness.waitFor(() ->
                !Settings.INSTANCE.getString(Settings.ID.ACTIVATION_TOKEN.toString(), "").isEmpty(), 10_000));
        assertTrue("billing connected", AppHarness.waitFor(IAPManager.INSTANCE::isInitialized, 5_000));
    }

    @After
    public void tearDown() {
        // Drops any answer a test queued but did not use, so the next test gets the server's
        // default refusal.
        AppHarness.SERVER.clearAnswers();
        TestStore.reset();
        AppHarness.idle();
    }

    // ---- one test per job, through ws ----

    @Test
    public void listenerHearsInitializedAndRestoreRuns() throws Exception {
        String id = order();
        TestStore.own(false, purchase(id, "gems_100", false));
        // Setting the listener starts the restore here: the owned, unacknowledged purchase is
        // reported as a restore and verified until the server refuses it.
        ws.INSTANCE.setIapListener(game);
        JSONObject restored = await("purchase", id, FAILED);
        // One setIapListener call gives exactly one init callback.
        assertEquals(1, count("init"));
        assertTrue(restored.getBoolean("isRestore"));
    }

    @Test
    public void queryGoodsReportsCatalogueProductsOnly() throws Exception {
        listen();
        // gems_missing is not in the catalogue and drops out without an error; the callback still
        // carries code 0.
        ws.INSTANCE.queryGoods("[\"gems_100\",\"gems_missing\"]", "[\"vip_weekly\"]");
        AppHarness.idle();
        JSONArray goods = lastJson("goods", 0);
        assertEquals(Set.of("gems_100", "vip_weekly"), ids(goods, "productId"));
        for (int i = 0; i < goods.length(); i++) {
            JSONObject p = goods.getJSONObject(i);
            boolean gems = p.getString("productId").equals("gems_100");
            assertEquals(gems ? INAPP : SUBS, p.getInt("productType"));
            assertEquals(gems ? 0.99 : 2.99, p.getDouble("price"), 1e-9);
            assertEquals("USD", p.getString("currencyCode"));
        }

        // A non-array inapp argument is skipped while the subs array is still queried, so only
        // vip_weekly comes back.
        ws.INSTANCE.queryGoods("gems_100", "[\"vip_weekly\"]");
        AppHarness.idle();
        assertEquals(Set.of("vip_weekly"), ids(lastJson("goods", 0), "productId"));
        // Bad JSON in both arguments still gives a code 0 callback, with an empty list.
        ws.INSTANCE.queryGoods("{}", "nope");
        AppHarness.idle();
        assertEquals(0, lastJson("goods", 0).length());
    }

    @Test
    public void startPurchaseUnpaidReportsCanceledAndTracksFailure() throws Exception {
        listen();
        activity();
        // An unpaid flow has no order id, so its failure events carry an empty transaction_id; the
        // test expects exactly one more of them than before.
        int failedBefore = td("ws_app_iap_purchase_callback", "").size();
        // No payNext precedes this call, so TestStore leaves the flow unpaid.
        ws.INSTANCE.startPurchase("gems_100", INAPP, "{\"vid\":\"v1\"}");
        AppHarness.idle();
        assertEquals(0, lastJson("purchase", 1).length()); // USER_CANCELED, no purchases
        List<JSONObject> failed = td("ws_app_iap_purchase_callback", "");
        assertEquals(failedBefore + 1, failed.size());
        JSONObject f = failed.get(failed.size() - 1);
        assertEquals(FAILED, f.getInt("state"));
        // The tracked error_code equals the code of the purchase callback just checked.
        assertEquals(1, f.getInt("error_code"));
        assertFalse(f.getBoolean("is_restore"));

        // A product the store lacks is reported ITEM_UNAVAILABLE.
        ws.INSTANCE.startPurchase("gems_missing", INAPP, null);
        AppHarness.idle();
        assertEquals(0, lastJson("purchase", 4).length());
    }

    @Test
    public void paidPurchaseIsReportedThenRefusedAndRememberedInvalid() throws Exception {
        listen();
        activity();
        // buy returns only after the FAILED report, so both reports for this order are already in
        // calls.
        String id = buy("gems_100", INAPP);
        JSONObject first = items("purchase", id).get(0);
        // The first report goes out before verification and carries the vid from the payload that
        // buy passed.
        assertEquals(NOT_START, first.getInt("verifyState"));
        assertEquals(ws.PurchaseState.Companion.getPURCHASED(), first.getInt("purchaseState"));
        assertFalse(first.getBoolean("isRestore"));
        assertEquals("v-" + id, first.getString("vid"));
        assertEquals(FAILED, items("purchase", id).get(1).getInt("verifyState"));
        // A refusal adds the order id to IAP_ORDERS_HAS_VERIFIED_INVALID, which invalid() reads.
        assertTrue(invalid(id));
        // ws_app_iap_purchase is tracked once for the order, not once per report.
        assertEquals(1, td("ws_app_iap_purchase", id).size());
        assertEquals(74003, td("ws_app_iap_verify_fail", id).get(0).getInt("err_code"));
        // The verify body carries the product id, the vid and the catalogue price.
        JSONObject body = new JSONObject(verifyRequests(id).get(0));
        assertEquals("gems_100", body.getString("productId"));
        assertEquals("v-" + id, body.getString("vid"));
        assertEquals(0.99, body.getDouble("price"), 1e-9);
    }

    @Test
    public void queryCurrentPurchaseReportsOwnedPurchasesUnverified() throws Exception {
        listen();
        String id = order(), pending = order();
        TestStore.own(false, purchase(id, "gems_100", false));
        // purchaseState 2 in the store JSON comes back as ws's PENDING.
        TestStore.own(false, new JSONObject(purchase(pending, "no_ads_once", false)).put("purchaseState", 2).toString());
        // queryCurrentPurchase only reports owned purchases, so the server sees no verify request
        // for id.
        ws.INSTANCE.queryCurrentPurchase();
        AppHarness.idle();
        JSONObject item = items("purchase", id).get(0);
        assertTrue(item.getBoolean("isRestore"));
        assertEquals(NOT_START, item.getInt("verifyState"));
        assertEquals(ws.PurchaseState.Companion.getPURCHASED(), item.getInt("purchaseState"));
        assertEquals(ws.PurchaseState.Companion.getPENDING(), items("purchase", pending).get(0).getInt("purchaseState"));
        assertTrue(verifyRequests(id).isEmpty());
    }

    @Test
    public void finishPurchaseAutoConsumesConsumable() throws Exception {
        listen();
        activity();
        String id = buy("gems_100", INAPP);
        assertNotNull(TestStore.owned(id));
        // AUTO on gems_100 consumes it, which removes it from TestStore's owned purchases.
        ws.INSTANCE.finishPurchase(id, ws.PurchaseResponseAction.AUTO.getNumber());
        AppHarness.idle();
        assertNull(TestStore.owned(id));
        assertEquals("consume", td("ws_app_iap_purchase_ack", id).get(0).getString("action"));
    }

    @Test
    public void subscriptionStatusReportsServerExpiry() throws Exception {
        listen();
        String id = order();
        // An acknowledged subscription is checked through QUERY with its token; the reply leaves
        // it VERIFIED but expired.
        TestStore.own(true, purchase(id, "vip_weekly", true));
        ws.INSTANCE.restorePurchase();
        JSONObject sub = await("subs", id, VERIFIED);
        assertEquals(SUBS, sub.getInt("productType"));
        assertTrue(sub.getBoolean("isExpired"));
        assertTrue(AppHarness.SERVER.requests(QUERY).stream().anyMatch(r -> r.body.contains("tok-" + id)));
    }

    // ---- rules the jobs rest on ----

    @Test
    public void restoreVerifiesOpenPurchasesAndSkipsRefusedOrders() throws Exception {
        listen();
        // open is unacknowledged and gets verified on restore; acked is already acknowledged and
        // is neither reported nor verified.
        String open = order(), acked = order();
        TestStore.own(false, purchase(open, "gems_100", false));
        TestStore.own(false, purchase(acked, "no_ads_once", true));
        ws.INSTANCE.restorePurchase();
        assertTrue(await("purchase", open, FAILED).getBoolean("isRestore"));
        assertTrue(invalid(open));
        assertTrue(items("purchase", acked).isEmpty());

        // Refused orders: later reports carry FAILED; a new restore neither verifies nor reports them.
        ws.INSTANCE.queryCurrentPurchase();
        AppHarness.idle();
        List<JSONObject> reports = items("purchase", open);
        assertEquals(FAILED, reports.get(reports.size() - 1).getInt("verifyState"));
        calls.clear();
        ws.INSTANCE.restorePurchase();
        // Gives the second restore time on the main looper before checking that it reported
        // nothing.
        AppHarness.runMainLooper(500);
        assertTrue(items("purchase", open).isEmpty());
        // Still one verify request for open, the one sent by the first restore.
        assertEquals(1, verifyRequests(open).size());
        assertTrue(verifyRequests(acked).isEmpty());
    }

    @Test
    public void finishActionByActionThenProduct() throws Exception {
        listen();
        activity();
        String once = buy("no_ads_once", INAPP);
        ws.INSTANCE.finishPurchase(once, 0); // AUTO: "_once" is acknowledged
        String gems = buy("gems_100", INAPP);
        ws.INSTANCE.finishPurchase(gems, 1); // ACK
        String vip = buy("vip_weekly", SUBS);
        ws.INSTANCE.finishPurchase(vip, 2); // CONSUME, but subscriptions are acknowledged
        ws.INSTANCE.finishPurchase("GPA.unknown", 2);
        AppHarness.idle();
        for (String id : new String[] {once, gems, vip}) {
            // Each of the three ends acknowledged and still owned, with exactly one acknowledge
            // event tracked.
            assertTrue(id, TestStore.owned(id).isAcknowledged());
            assertEquals("acknowledge", td("ws_app_iap_purchase_ack", id).get(0).getString("action"));
        }
        ws.INSTANCE.finishPurchase(once, 1); // already acknowledged: not sent again
        AppHarness.idle();
        assertEquals(1, td("ws_app_iap_purchase_ack", once).size());

        // Empties the store so the consume checks below start with no owned purchases.
        TestStore.reset();
        String once2 = buy("no_ads_once", INAPP);
        ws.INSTANCE.finishPurchase(once2, 2); // CONSUME
        String gems2 = buy("gems_100", INAPP);
        ws.INSTANCE.finishPurchase(gems2, 7); // unknown action: AUTO, consumed
        AppHarness.idle();
        assertNull(TestStore.owned(once2));
        assertNull(TestStore.owned(gems2));
    }

    @Test
    public void storedOrdersAreVerifiedAgainAfterBillingStarts() throws Exception {
        listen();
        String stored = order(), pending = order();
        // Writes two records straight into IAP_PURCHASE_INFO in the SDK's stored format, as a
        // previous launch would have left them.
        JSONArray records = new JSONArray()
                .put(record(stored, 1))
                .put(record(pending, 2)); // Google's PENDING
        String key = Settings.ID.IAP_PURCHASE_INFO.toString();
        Settings.INSTANCE.edit().putString(key, records.toString()).commit();
        try {
            // Running init again makes billing load the stored records.
            IAPManager.INSTANCE.init(app);
            AppHarness.idle();
            assertTrue(verifyRequests(stored).isEmpty()); // waits 20 s
            // Advances the main looper's clock past the 20 s wait so the stored order gets
            // verified.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
            // A stored record is reported as a new purchase, not as a restore.
            assertFalse(await("purchase", stored, FAILED).getBoolean("isRestore"));
            assertTrue(invalid(stored));
            // After the refusal the stored order's record is removed, while the PENDING record
            // stays.
            String left = Settings.INSTANCE.getString(key, "");
            assertFalse(left.contains(stored));
            assertTrue(left.contains(pending));

            // An hour later nothing repeats: stored was verified once and pending was never sent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
            AppHarness.runMainLooper(300);
            assertEquals(1, items("purchase", stored).size());
            assertTrue(items("purchase", pending).isEmpty());
            assertEquals(1, verifyRequests(stored).size());
            assertTrue(verifyRequests(pending).isEmpty());
        } finally {
            // Clears IAP_PURCHASE_INFO and restarts billing so the pending record does not reach
            // later tests.
            restartBilling(key);
        }
    }

    @Test
    public void verifyIsRetriedUntilTheServerAnswersForGood() throws Exception {
        listen();
        activity();
        // Queues two answers that are not final, an HTTP 500 and then a 200 carrying an error
        // code; later calls get the default refusal.
        AppHarness.SERVER.answerNext(VERIFY, 500, "{}");
        AppHarness.SERVER.answerNext(VERIFY, 200, "{\"err_code\":77001,\"err_msg\":\"busy\"}");
        String id = order();
        TestStore.payNext(purchase(id, "gems_100", false));
        ws.INSTANCE.startPurchase("gems_100", INAPP, null);
        // Waits for the third report; by then two verify requests have gone out.
        assertTrue(AppHarness.waitFor(() -> items("purchase", id).size() == 3, 10_000));
        AppHarness.runMainLooper(200);
        assertEquals(2, verifyRequests(id).size()); // the next try waits 10 s
        // Neither answer so far is final, so the order is not yet marked invalid.
        assertFalse(invalid(id));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        await("purchase", id, FAILED);
        List<Integer> states = new ArrayList<>();
        for (JSONObject o : items("purchase", id)) states.add(o.getInt("verifyState"));
        assertEquals(List.of(NOT_START, REQUEST_ERROR, NOT_START, FAILED), states);
        assertEquals(3, verifyRequests(id).size());
    }

    @Test
    public void verifiedSubscriptionKeepsItsExpiryUntilTheStoreDropsIt() throws Exception {
        listen();
        activity();
        String whitelist = Settings.ID.DATA_SAMPLING_WHITELIST.toString();
        String tracked = Settings.ID.DATA_SAMPLING_WHITELIST_ADD_EVENT_TRACKED.toString();
        // Saves both sampling whitelist flags so the finally block can put them back for later
        // tests.
        boolean w = Settings.INSTANCE.getBoolean(whitelist, false), t = Settings.INSTANCE.getBoolean(tracked, false);
        // Accepts the subscription with an expiryTime that ws later reports as expiredTime in
        // epoch seconds.
        AppHarness.SERVER.answerNext(VERIFY, 200, "{\"err_code\":2000,\"data\":{\"subscriptionState\":"
                + "\"SUBSCRIPTION_STATE_ACTIVE\",\"lineItems\":[{\"expiryTime\":\"2099-01-01T00:00:00Z\"}]}}");
        try {
            String id = order();
            TestStore.payNext(purchase(id, "vip_weekly", false));
            ws.INSTANCE.startPurchase("vip_weekly", SUBS, null);
            await("purchase", id, VERIFIED);
            // Action 0 is AUTO, which acknowledges the subscription, so the next restore finds it
            // acknowledged.
            ws.INSTANCE.finishPurchase(id, 0);
            AppHarness.idle();
            calls.clear();
            ws.INSTANCE.restorePurchase();
            AppHarness.idle();
            JSONObject live = items("subs", id).get(0); // expiry from the verify reply: no server check
            assertFalse(live.getBoolean("isExpired"));
            assertEquals(4070908800L, live.getLong("expiredTime"));
            assertEquals(VERIFIED, live.getInt("verifyState"));
            assertTrue(AppHarness.SERVER.requests(QUERY).stream().noneMatch(r -> r.body.contains("tok-" + id)));

            TestStore.reset(); // the store no longer has it
            calls.clear();
            ws.INSTANCE.restorePurchase();
            AppHarness.idle();
            // With the store empty, the subscription is still reported under its order id, with
            // quantity 0, a FAILED purchaseState and NOT_START.
            JSONObject gone = items("subs", id).get(0);
            assertTrue(gone.getBoolean("isExpired"));
            assertEquals(0, gone.getInt("quantity"));
            assertEquals(ws.PurchaseState.Companion.getFAILED(), gone.getInt("purchaseState"));
            assertEquals(NOT_START, gone.getInt("verifyState"));
        } finally {
            Settings.INSTANCE.edit().putBoolean(whitelist, w).putBoolean(tracked, t).commit();
            // Clears the stored subscription record and restarts billing so its saved expiry does
            // not reach later tests.
            restartBilling(Settings.ID.IAP_PURCHASE_INFO_SUBS.toString());
        }
    }

    // ---- helpers ----

    private void listen() {
        // Registering the listener fires init and may start a restore; idling and then clearing
        // calls leaves only the test's own callbacks.
        ws.INSTANCE.setIapListener(game);
        AppHarness.idle();
        calls.clear();
    }

    private void activity() {
        // Launches the main activity only when none is current, so the tests that start purchase
        // flows have an activity.
        if (AppManager.INSTANCE.getCurrentActivity() == null) AppHarness.launchMainActivity(app);
        assertNotNull("current activity", AppManager.INSTANCE.getCurrentActivity());
    }

    /** Pays the next flow, buys through ws and waits for the server's refusal. */
    private String buy(String productId, int type) throws Exception {
        String id = order();
        TestStore.payNext(purchase(id, productId, false));
        // The vid is v- plus the order id, so reports and the verify body can be matched to the
        // order.
        ws.INSTANCE.startPurchase(productId, type, "{\"vid\":\"v-" + id + "\"}");
        await("purchase", id, FAILED);
        return id;
    }

    /** Clears a stored record and lets billing start again, as the next launch would. */
    private void restartBilling(String key) {
        Settings.INSTANCE.edit().putString(key, "").commit();
        IAPManager.INSTANCE.init(app);
        AppHarness.idle();
    }

    private static String order() {
        // For example GPA.t11-3-123456789: the counter separates ids created in the same
        // nanosecond.
        return "GPA.t11-" + SEQ.incrementAndGet() + "-" + System.nanoTime();
    }

    private static String purchase(String orderId, String productId, boolean acknowledged) {
        // Builds the store's purchase JSON with the token tok- plus the order id, which the
        // subscription tests look for in QUERY bodies. It sets no purchaseState; callers add one
        // when they need PENDING or a stored state.
        return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + productId + "\",\"purchaseToken\":\"tok-" + orderId
                + "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"acknowledged\":" + acknowledged + "}";
    }

    /** A stored record of an order waiting for verification, as the SDK saves it. */
    private static String record(String orderId, int state) throws JSONException {
        // Wraps a store Purchase with an empty signature in InternalPurchaseInfo and serializes
        // it, with state written straight into purchaseState.
        return new InternalPurchaseInfo("s", new Purchase(
                new JSONObject(purchase(orderId, "gems_100", false)).put("purchaseState", state).toString(), ""), null)
                .toJSONString();
    }

    private int count(String kind) {
        int n = 0;
        for (Object[] c : calls) if (c[0].equals(kind)) n++;
        return n;
    }

    /**
     * Returns the JSON of the last callback of a kind, after asserting that one exists and that
     * its code matches.
     */
    private JSONArray lastJson(String kind, int code) throws JSONException {
        Object[] last = null;
        for (Object[] c : calls) if (c[0].equals(kind)) last = c;
        assertNotNull("no " + kind, last);
        assertEquals(code, last[1]);
        return new JSONArray((String) last[2]);
    }

    /**
     * Collects, across every callback of a kind, the array entries whose orderId matches;
     * JSONException is rethrown unchecked so callers need no throws clause.
     */
    private List<JSONObject> items(String kind, String orderId) {
        List<JSONObject> out = new ArrayList<>();
        for (Object[] c : calls) {
            if (!c[0].equals(kind)) continue;
            try {
                JSONArray a = new JSONArray((String) c[2]);
                for (int i = 0; i < a.length(); i++) {
                    if (orderId.equals(a.getJSONObject(i).optString("orderId"))) out.add(a.getJSONObject(i));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return out;
    }

    /**
     * Polls for up to 10 s and returns the last entry of the order with the wanted verifyState;
     * the one-element array lets the lambda hand back the match.
     */
    private JSONObject await(String kind, String orderId, int verifyState) {
        JSONObject[] found = new JSONObject[1];
        assertTrue(kind + " " + orderId + " verifyState " + verifyState, AppHarness.waitFor(() -> {
            for (JSONObject o : items(kind, orderId)) if (o.optInt("verifyState") == verifyState) found[0] = o;
            return found[0] != null;
        }, 10_000));
        return found[0];
    }

    private static Set<String> ids(JSONArray a, String key) throws JSONException {
        // A TreeSet, so the comparison with Set.of ignores order and duplicates.
        Set<String> out = new TreeSet<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i).getString(key));
        return out;
    }

    private static boolean invalid(String orderId) {
        return Settings.INSTANCE.getString(Settings.ID.IAP_ORDERS_HAS_VERIFIED_INVALID.toString(), "").contains(orderId);
    }

    private static List<JSONObject> td(String name, String orderId) {
        List<JSONObject> out = new ArrayList<>();
        for (TDAnalytics.TrackedEvent e : TDAnalytics.standInEvents()) {
            // Matches by name and transaction_id; an empty orderId selects events without a
            // transaction_id, as tracked for the unpaid flow.
            if (e.name.equals(name) && orderId.equals(e.properties.optString("transaction_id"))) out.add(e.properties);
        }
        return out;
    }

    private static List<String> verifyRequests(String orderId) {
        List<String> out = new ArrayList<>();
        // Every VERIFY request body that mentions the order id.
        for (var r : AppHarness.SERVER.requests(VERIFY)) if (r.body.contains(orderId)) out.add(r.body);
        return out;
    }
}
