/*
 * Runs Activator, AccountManager and UserPropertyManager against the WsServerStandIn that
 * AppHarness serves. Tests assert on the requests it records and on the values written to
 * Settings. Each test first waits up to 10 s for an activation token, and answers queued with
 * answerNext are cleared after each test. Server replies arrive in real time, so tests poll with
 * AppHarness.waitFor, while delayed work on the main looper is moved forward with advance or
 * advanceUntil. Tests that change ids or flags restore them in finally blocks.
 */
package com.bribetec.wssdk.base;

import static com.bribetec.wssdk.base.Settings.ID.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import cn.thinkingdata.analytics.TDAnalytics;
import com.bribetec.wssdk.UserPropertyChangedListener;
import com.bribetec.wssdk.ws;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obsalia.merge.fashion.romance.story.AppHarness;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WsServerStandIn;

/** Activator, AccountManager and UserPropertyManager against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * These are the request paths the server records under; requests(path) and last(path) read
     * them back.
     */
    private static final String ACTIVATE = "/app/activate";
    private static final String UPGRADE = "/app/upgrade";
    private static final String BIND = "/app/account/bind";
    private static final String ATTRIBUTION = "/app/get_attribution";

    private Application app;

    @BeforeClass
    public static void startServer() {
        AppHarness.ensureServer();
    }

    @Before
    public void activated() {
        app = RuntimeEnvironment.getApplication();
        assertNotNull("server stand-in started in this loader", AppHarness.SERVER);
        // Polls in real time, for up to 10 s, until a non-empty activation token is stored.
        assertTrue("activation stored", AppHarness.waitFor(() -> !s(ACTIVATION_TOKEN).isEmpty(), 10_000));
    }

    @After
    public void clearAnswers() {
        // @After runs even when the @Before assertion failed, so SERVER may be null here.
        if (AppHarness.SERVER != null) AppHarness.SERVER.clearAnswers();
    }

    // ---- Activator

    @Test
    public void activatesOnFirstStart() throws Exception {
        String userId = s(USER_ID);
        assertTrue(userId, userId.startsWith("standin-user-"));
        long firstTs = Settings.INSTANCE.getLong(ACTIVATION_FIRST_TIMESTAMP.toString(), 0);
        // The first activation time is stored in seconds and must fall within the last hour. For
        // example, at now = 1000000 s it must lie in (996400, 1000000].
        assertTrue(firstTs > System.currentTimeMillis() / 1000 - 3600 && firstTs <= System.currentTimeMillis() / 1000);
        // On first start, both the first and last stored version codes equal the installed
        // versionCode.
        assertEquals(versionCode(), i(ACTIVATION_FIRST_VERSION_CODE));
        assertEquals(versionCode(), i(ACTIVATION_LAST_VERSION_CODE));

        // The earliest recorded activate request is the one sent at startup.
        WsServerStandIn.Received first = requests(ACTIVATE).get(0);
        assertNull("activate carries no token", first.authToken);
        JSONObject body = new JSONObject(first.body);
        assertEquals(s(ACTIVATION_IDENTIFIER), body.getString("identifier"));
        assertEquals(String.valueOf(versionCode()), body.getString("app_version"));
        // Per the assertions, the activate body carries the stored identifier, the versionCode as
        // a string, and the package name.
        assertEquals(app.getPackageName(), body.getString("package_name"));
    }

    @Test
    public void upgradesOnVersionRiseAndReactivatesOnInvalidToken() throws Exception {
        int vc = versionCode();
        String token0 = s(ACTIVATION_TOKEN);
        String user0 = s(USER_ID);
        long firstTs = Settings.INSTANCE.getLong(ACTIVATION_FIRST_TIMESTAMP.toString(), 0);
        // These counts are snapshots, so the assertions below compare deltas rather than totals.
        int upgrades = requests(UPGRADE).size();

        // Storing vc - 1 makes the installed code look like a rise. activate then sends an upgrade
        // carrying the current token, and the reply replaces that token.
        setLastVersionCode(vc - 1);
        Activator.INSTANCE.activate(app);
        assertTrue("upgraded", AppHarness.waitFor(() -> !s(ACTIVATION_TOKEN).equals(token0), 5_000));
        assertEquals(token0, last(UPGRADE).authToken);
        assertEquals("an update keeps the user", user0, s(USER_ID));
        assertEquals(vc, i(ACTIVATION_LAST_VERSION_CODE));

        // Same version: nothing is sent. Risen again with a token the server never issued: it is refused,
        // cleared, and the retry activates anew, which finds the same user by the identifier.
        Activator.INSTANCE.activate(app);
        int activates = requests(ACTIVATE).size();
        // With this token, the upgrade is refused and activation runs again. That adds exactly one
        // upgrade per version rise (two in this test) and one activate request sent without a
        // token.
        put(ACTIVATION_TOKEN, "t16-unknown-token");
        setLastVersionCode(vc - 1);
        Activator.INSTANCE.activate(app);
        assertTrue("re-activated", AppHarness.waitFor(() -> requests(ACTIVATE).size() > activates
                && s(ACTIVATION_TOKEN).startsWith("standin-token-")
                && s(USER_ID).equals(FirebaseAnalytics.standInUserId()), 9_000)); // Firebase user id set too
        assertEquals("t16-unknown-token", last(UPGRADE).authToken);
        assertEquals(upgrades + 2, requests(UPGRADE).size());
        assertEquals(activates + 1, requests(ACTIVATE).size());
        assertNull(last(ACTIVATE).authToken);
        assertEquals(user0, s(USER_ID));
        assertEquals(vc, i(ACTIVATION_LAST_VERSION_CODE));
        assertEquals("first activation time kept", firstTs, Settings.INSTANCE.getLong(ACTIVATION_FIRST_TIMESTAMP.toString(), 0));
    }

    @Test
    public void blankOrMalformedRepliesAreRetried() throws Exception {
        int vc = versionCode();
        int activates = requests(ACTIVATE).size();
        int upgrades = requests(UPGRADE).size();
        // A blank body, then a page that isn't JSON: each fails the activation, which is tried again.
        AppHarness.SERVER.answerNext(ACTIVATE, 200, "");
        AppHarness.SERVER.answerNext(ACTIVATE, 200, "<html>busy</html>");
        put(ACTIVATION_TOKEN, "");
        Activator.INSTANCE.activate(app);
        assertTrue("activated on the third try", AppHarness.waitFor(() -> requests(ACTIVATE).size() == activates + 3
                && !s(ACTIVATION_TOKEN).isEmpty(), 15_000));

        // One bad upgrade reply followed by a good one gives exactly two upgrade requests, after
        // which the stored last version code is back to vc.
        AppHarness.SERVER.answerNext(UPGRADE, 200, "<html>busy</html>");
        setLastVersionCode(vc - 1);
        Activator.INSTANCE.activate(app);
        assertTrue("upgraded on the second try", AppHarness.waitFor(() -> requests(UPGRADE).size() == upgrades + 2
                && i(ACTIVATION_LAST_VERSION_CODE) == vc, 10_000));
    }

    // ---- AccountManager

    @Test
    public void bindsCollectedIdsOnceServerAccepts() throws Exception {
        // The bind sends these ids, so the test waits for both to be collected before starting it.
        assertTrue(AppHarness.waitFor(() -> !s(GOOGLE_AD_ID).isEmpty() && !s(ADJUST_ID).isEmpty(), 5_000));
        // ws.init ran once in this JVM: start the bind as AccountManager.init does, from an unbound state.
        remove(ACCOUNT_BIND_GOOGLE_AD_ID, ACCOUNT_BIND_ANDROID_ID, ACCOUNT_BIND_FIREBASE_APP_INSTANCE_ID,
                ACCOUNT_BIND_FIREBASE_INSTALLATION_ID, ACCOUNT_BIND_ADJUST_ID, ACCOUNT_BIND_THINKING_DATA_ID);
        int binds = requests(BIND).size();
        // The bind runs on a five-second delay on the main looper; advancing 5000 ms of virtual
        // time fires it.
        AccountManager.INSTANCE.startBindAccount();
        advance(5_000);
        // The bind counts as accepted once the stored bound adjust id matches the current one.
        assertTrue("bound", AppHarness.waitFor(() -> s(ACCOUNT_BIND_ADJUST_ID).equals(s(ADJUST_ID)), 5_000));
        assertEquals(binds + 1, requests(BIND).size());
        WsServerStandIn.Received bind = last(BIND);
        assertEquals(s(ACTIVATION_TOKEN), bind.authToken);
        JSONObject body = new JSONObject(bind.body);
        // Each pair gives a body field and a Settings key name. The sent value must equal the
        // current id, and once accepted it is copied to the ACCOUNT_BIND_ key of that name; for
        // example, adjust_id comes from ADJUST_ID and is stored under ACCOUNT_BIND_ADJUST_ID.
        String[][] sent = {{"ad_id", "GOOGLE_AD_ID"}, {"vendor_id", "ANDROID_ID"}, {"firebase_id", "FIREBASE_APP_INSTANCE_ID"},
                {"firebase_installation_id", "FIREBASE_INSTALLATION_ID"}, {"adjust_id", "ADJUST_ID"}, {"te_user_id", "THINKING_DATA_ID"}};
        for (String[] f : sent) {
            assertEquals(f[0], Settings.INSTANCE.getString(f[1], ""), body.getString(f[0]));
            assertEquals(f[0], body.getString(f[0]), Settings.INSTANCE.getString("ACCOUNT_BIND_" + f[1], ""));
        }
    }

    @Test
    public void rebindsOnlyWhenAnIdChangesUntilAccepted() throws Exception {
        // This brings the account to a bound state, so any later request can come only from a
        // change.
        AccountManager.INSTANCE.startBindAccount();
        advance(5_000);
        assertTrue(AppHarness.waitFor(() -> s(ACCOUNT_BIND_ADJUST_ID).equals(s(ADJUST_ID))
                && s(ACCOUNT_BIND_GOOGLE_AD_ID).equals(s(GOOGLE_AD_ID)), 5_000));
        String adjust0 = s(ADJUST_ID);
        // Runs 200 ms of looper work before the request count is taken.
        AppHarness.runMainLooper(200);
        int binds = requests(BIND).size();
        try {
            AccountManager.INSTANCE.startBindAccount(); // nothing changed: nothing sent
            advance(5_000);
            // A 500 answer refuses the next bind, so its values must not be stored.
            AppHarness.SERVER.answerNext(BIND, 500, "{}");
            put(ADJUST_ID, "t12-adjust-a"); // two changes within the 5 s window: one request
            put(ADJUST_ID, "t12-adjust-b");
            advance(5_000);
            // The one request carries the later value, and after the refusal the bound key still
            // holds adjust0.
            assertTrue(AppHarness.waitFor(() -> requests(BIND).size() > binds, 5_000));
            assertEquals("t12-adjust-b", new JSONObject(last(BIND).body).getString("adjust_id"));
            AppHarness.runMainLooper(300);
            assertEquals("refused bind not stored", adjust0, s(ACCOUNT_BIND_ADJUST_ID));

            // The bound and current adjust ids now differ, so restarting the bind sends it again;
            // this makes two requests in total, and the second is stored.
            AccountManager.INSTANCE.startBindAccount();
            advance(5_000);
            assertTrue("sent again and stored", AppHarness.waitFor(() -> s(ACCOUNT_BIND_ADJUST_ID).equals("t12-adjust-b"), 5_000));
            assertEquals(binds + 2, requests(BIND).size());
        } finally {
            // Restores the original adjust id so later tests read it.
            put(ADJUST_ID, adjust0);
        }
    }

    // ---- UserPropertyManager

    @Test
    public void attributionFetchedAfterActivation() throws Exception {
        // Startup has already fetched attribution, so only the flag and a recorded request are
        // awaited.
        assertTrue(AppHarness.waitFor(() -> b(ATTRIBUTION_FETCHED) && !requests(ATTRIBUTION).isEmpty(), 5_000));
        JSONObject body = new JSONObject(requests(ATTRIBUTION).get(0).body);
        assertEquals(app.getPackageName(), body.getString("package_name"));
        assertFalse(body.getString("ad_id").isEmpty());
        assertTrue(body.getString("uid").startsWith("standin-user-"));
        assertTrue(AppHarness.waitFor(() -> tdEvent("ws_app_get_attribution") != null, 2_000));
        // After the startup fetch, the imp_campaign user property holds an empty array.
        assertEquals(0, new JSONObject(ws.INSTANCE.getAllUserProperty()).getJSONArray("imp_campaign").length());
    }

    @Test
    public void attributionRetriedUntilServedThenFeedsUserPropertiesOnce() throws Exception {
        String gaid0 = s(GOOGLE_AD_ID);
        // The listener adds every changed property name to a concurrent set, which the polls below
        // read.
        Set<String> changed = ConcurrentHashMap.newKeySet();
        UserPropertyChangedListener listener = changed::addAll;
        ws.INSTANCE.addUserPropertyChangedListener(Arrays.asList("install_campaign", "install_media_source", "imp_campaign"), listener);
        AppHarness.idle();
        // Idling, then clearing, drops any notifications raised by registering the listener.
        changed.clear();
        int fetches = requests(ATTRIBUTION).size();
        try {
            // Clearing the fetched flag lets a new ad id trigger another fetch.
            Settings.INSTANCE.edit().putBoolean(ATTRIBUTION_FETCHED.toString(), false).apply();
            // A 500 reply, then one with err_code 2000 and data, so the fetch succeeds on its
            // second request.
            AppHarness.SERVER.answerNext(ATTRIBUTION, 500, "{}");
            AppHarness.SERVER.answerNext(ATTRIBUTION, 200, "{\"err_code\":2000,\"data\":{\"imp_campaigns\":[\"c1\"],"
                    + "\"install_campaign\":\"camp-x\",\"install_media_source\":\"src-x\","
                    + "\"install_media_adgroup_name\":\"grp-x\",\"install_media_ad_name\":\"ad-x\"}}");
            put(GOOGLE_AD_ID, "t12-gaid-1"); // a new ad id makes it fetch
            // Each poll moves the looper one virtual second forward, so retry delays pass while no
            // more than 8 s of real time is spent.
            assertTrue("fetched after a retry", advanceUntil(() -> b(ATTRIBUTION_FETCHED), 8_000));
            assertEquals(fetches + 2, requests(ATTRIBUTION).size());
            JSONObject req = new JSONObject(last(ATTRIBUTION).body);
            assertEquals("t12-gaid-1", req.getString("ad_id"));
            assertEquals(s(USER_ID), req.getString("uid"));

            assertTrue(AppHarness.waitFor(() -> changed.containsAll(
                    Arrays.asList("install_campaign", "install_media_source", "imp_campaign")), 2_000));
            JSONObject props = new JSONObject(ws.INSTANCE.getAllUserProperty());
            assertEquals("camp-x", props.getString("install_campaign"));
            assertEquals("src-x", props.getString("install_media_source"));
            assertEquals("grp-x", props.getString("install_media_adgroup_name"));
            assertEquals("ad-x", props.getString("install_media_ad_name"));
            // The reply's imp_campaigns array becomes the imp_campaign user property.
            assertEquals("c1", props.getJSONArray("imp_campaign").getString(0));
            assertTrue(AppHarness.waitFor(() -> {
                TDAnalytics.TrackedEvent e = tdEvent("ws_app_get_attribution");
                return e != null && "camp-x".equals(e.properties.optString("install_campaign"));
            }, 2_000));

            put(GOOGLE_AD_ID, "t12-gaid-2"); // fetched already: no new request
            AppHarness.runMainLooper(300);
            // With the flag set, the ad id change adds no attribution request.
            assertEquals(fetches + 2, requests(ATTRIBUTION).size());
        } finally {
            ws.INSTANCE.removeUserPropertyChangedListener(listener);
            // Restores the empty campaign list and the fetched flag, so later tests see the state
            // left by startup.
            remove(ATTRIBUTION_INSTALL_CAMPAIGN, ATTRIBUTION_INSTALL_MEDIA_SOURCE,
                    ATTRIBUTION_INSTALL_MEDIA_ADGROUP_NAME, ATTRIBUTION_INSTALL_MEDIA_AD_NAME);
            Settings.INSTANCE.edit().putString(ATTRIBUTION_IMP_CAMPAIGNS.toString(), "[]")
                    .putBoolean(ATTRIBUTION_FETCHED.toString(), true).apply();
            put(GOOGLE_AD_ID, gaid0);
        }
    }

    // ---- helpers

    private static void remove(Settings.ID... ids) {
        SharedPreferences.Editor e = Settings.INSTANCE.edit();
        for (Settings.ID id : ids) e.remove(id.toString());
        e.apply();
    }

    private static String s(Settings.ID id) {
        // Reads return "", 0 or false when the key is absent.
        return Settings.INSTANCE.getString(id.toString(), "");
    }

    private static int i(Settings.ID id) {
        return Settings.INSTANCE.getInt(id.toString(), 0);
    }

    private static boolean b(Settings.ID id) {
        return Settings.INSTANCE.getBoolean(id.toString(), false);
    }

    private static void put(Settings.ID id, String value) {
        // apply updates the in-memory SharedPreferences value at once, so reads that follow see it
        // before the disk write.
        Settings.INSTANCE.edit().putString(id.toString(), value).apply();
    }

    private static void setLastVersionCode(int code) {
        Settings.INSTANCE.edit().putInt(ACTIVATION_LAST_VERSION_CODE.toString(), code).apply();
    }

    private int versionCode() throws Exception {
        // The installed versionCode, compared with the stored first and last version codes.
        return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
    }

    private static List<WsServerStandIn.Received> requests(String path) {
        return AppHarness.SERVER.requests(path);
    }

    private static WsServerStandIn.Received last(String path) {
        List<WsServerStandIn.Received> all = requests(path);
        // The final element is taken as the newest request on the path.
        return all.get(all.size() - 1);
    }

    private static TDAnalytics.TrackedEvent tdEvent(String name) {
        TDAnalytics.TrackedEvent found = null;
        // Returns the last matching event recorded so far, or null if there is none.
        for (TDAnalytics.TrackedEvent e : TDAnalytics.standInEvents()) if (e.name.equals(name)) found = e;
        return found;
    }

    /** Runs the main looper's delayed tasks now. */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Advances the main looper's clock a second at a time until the condition holds or realMs pass. */
    private static boolean advanceUntil(BooleanSupplier condition, long realMs) {
        return AppHarness.waitFor(() -> {
            // Virtual time grows by one second per poll, so it depends on the number of polls
            // rather than on real time.
            advance(1_000);
            return condition.getAsBoolean();
        }, realMs);
    }
}
