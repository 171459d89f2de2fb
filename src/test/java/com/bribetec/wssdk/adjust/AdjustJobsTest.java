/*
 * Tests the Adjust integration as reached through ws, reading Adjust's recorded state through
 * AdjustTestAccess and stored values through Settings. Before each test it waits up to 10 seconds
 * until the Adjust id, Google ad id and user id are all stored, since start-up fills them
 * asynchronously. Tracked Adjust events and ThinkingData events accumulate across tests, so checks
 * compare counts taken before and after an action.
 */
package com.bribetec.wssdk.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.thinkingdata.analytics.TDAnalytics;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustTestAccess;
import com.bribetec.wssdk.base.AppManager;
import com.bribetec.wssdk.base.ConfigManager;
import com.bribetec.wssdk.base.Settings;
import com.bribetec.wssdk.ws;
import com.obsalia.merge.fashion.romance.story.AppHarness;
import com.obsalia.merge.fashion.romance.story.MainActivity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Adjust start-up, attribution, key events and the activate event, as the game reaches them through ws. */
@RunWith(RobolectricTestRunner.class)
public class AdjustJobsTest {
    /**
     * Read again before each test because Robolectric makes a new Application for each one.
     */
    private Application app;

    @BeforeClass
    public static void startServer() {
        AppHarness.ensureServer();
    }

    @Before
    public void started() {
        app = RuntimeEnvironment.getApplication();
        assertTrue(AppHarness.waitFor(() -> !s(Settings.ID.ADJUST_ID).isEmpty()
                && !s(Settings.ID.GOOGLE_AD_ID).isEmpty() && !s(Settings.ID.USER_ID).isEmpty(), 10_000));
    }

    @Test
    public void startsWithConfiguredTokenAndStoresIds() {
        assertEquals("standin_app_token", ConfigManager.INSTANCE.getString("adjust_app_token"));
        // The token read from config is the one Adjust was started with.
        assertEquals("standin_app_token", AdjustTestAccess.startedAppToken());
        List<String> adid = new CopyOnWriteArrayList<>();
        // getAdid answers through a callback, so a thread-safe list collects it and the test waits
        // up to 2 seconds.
        Adjust.getAdid(adid::add);
        assertTrue(AppHarness.waitFor(() -> !adid.isEmpty(), 2_000));
        assertEquals(adid.get(0), s(Settings.ID.ADJUST_ID));
        // The stored user id is also sent to Adjust as the global callback parameter activate_id.
        assertTrue(AppHarness.waitFor(() -> s(Settings.ID.USER_ID).equals(AdjustTestAccess.globalCallbackParameter("activate_id")), 2_000));
    }

    @Test
    public void attributionReachesThinkingDataStorageAndOperationListener() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        ws.INSTANCE.setOperationListener(received::add);
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "Facebook Installs";
        attribution.campaign = "app-fb-iaproas-d7-us";
        attribution.adgroup = "group-1";
        attribution.creative = "creative-1";
        // Passing this attribution in sets off the listener, the Settings writes, the user
        // properties and the ThinkingData event checked below.
        AdjustTestAccess.setAttribution(attribution);

        assertTrue("OperationListener told", AppHarness.waitFor(() -> !received.isEmpty(), 3_000));
        JSONObject json = new JSONObject(received.get(0));
        // Adjust's network, campaign, adgroup and creative arrive under mediaSource, campaignName,
        // adgroupName and adName.
        assertEquals("Facebook Installs", json.getString("mediaSource"));
        assertEquals("app-fb-iaproas-d7-us", json.getString("campaignName"));
        assertEquals("group-1", json.getString("adgroupName"));
        assertEquals("creative-1", json.getString("adName"));

        assertEquals("Facebook Installs", s(Settings.ID.USER_MEDIA_SOURCE));
        assertEquals("app-fb-iaproas-d7-us", s(Settings.ID.USER_MEDIA_CAMPAIGN_NAME));
        assertEquals("creative-1", s(Settings.ID.USER_MEDIA_AD_NAME));
        // The campaign name app-fb-iaproas-d7-us is reported as install_campaign FB-IAP-D7.
        assertEquals("FB-IAP-D7", new JSONObject(ws.INSTANCE.getAllUserProperty()).getString("install_campaign"));
        assertEquals("Facebook Installs", TDAnalytics.standInUserProperties().optString("app_media_source"));
        TDAnalytics.TrackedEvent event = tdEvent("ws_app_adjust_attribution", null);
        assertEquals("group-1", event.properties.getString("app_media_adgroup_name"));
        assertEquals(s(Settings.ID.ADJUST_ID), event.properties.getString("app_media_ad_id"));
        // No cost was set on the attribution, and the event reports 0.0 for it.
        assertEquals(0.0, event.properties.getDouble("app_media_cost_amount"), 0.0);
    }

    @Test
    public void sendKeyEventSendsOnlyConfiguredAdjustEventTokenKeys() throws Exception {
        int purchases = count("standin_purchase");
        int tracked = AdjustTestAccess.trackedTokens().size();
        // A configured key sends its token to Adjust once and records ws_app_send_adjust_event
        // with the key name and token.
        ws.INSTANCE.sendKeyEvent("adjust_event_token_purchase");
        assertEquals(purchases + 1, count("standin_purchase"));
        TDAnalytics.TrackedEvent event = tdEvent("ws_app_send_adjust_event", "adjust_event_token_purchase");
        assertEquals("standin_purchase", event.properties.getString("adjust_event_token"));
        int tdEvents = TDAnalytics.standInEvents().size();

        // A bare name without the adjust_event_token_ prefix, or a prefixed key with no configured
        // token, sends nothing to Adjust or ThinkingData.
        ws.INSTANCE.sendKeyEvent("purchase");
        ws.INSTANCE.sendKeyEvent("adjust_event_token_unconfigured");
        assertEquals(tracked + 1, AdjustTestAccess.trackedTokens().size());
        assertEquals(tdEvents, TDAnalytics.standInEvents().size());
    }

    @Test
    public void activateEventSentOnceOnFirstResume() {
        // Clearing the stored flag makes the next resume count as the first one.
        Settings.INSTANCE.edit().putBoolean(Settings.ID.ACTIVATION_ADJUST.toString(), false).apply();
        // ws.init registered the lifecycle callbacks on this JVM's first Application; Robolectric makes one per test.
        if (AppManager.INSTANCE.getApplication() != app) app.registerActivityLifecycleCallbacks(new AppManager.LifecycleCallbacks());
        int before = count("standin_activate");

        ActivityController<MainActivity> activity = AppHarness.launchMainActivity(app);
        // The first resume sends the activate token once and sets the flag.
        assertEquals(before + 1, count("standin_activate"));
        assertTrue(Settings.INSTANCE.getBoolean(Settings.ID.ACTIVATION_ADJUST.toString(), false));
        // A later pause and resume finds the flag set and sends nothing more.
        activity.pause().resume();
        AppHarness.idle();
        assertEquals(before + 1, count("standin_activate"));
    }

    private static String s(Settings.ID id) {
        return Settings.INSTANCE.getString(id.toString(), "");
    }

    /**
     * Collections.frequency counts every tracked event with this token, so repeats are included.
     */
    private static int count(String token) {
        return Collections.frequency(AdjustTestAccess.trackedTokens(), token);
    }

    /** The last tracked ThinkingData event of that name (and adjust_event_name, if given); fails if none. */
    private static TDAnalytics.TrackedEvent tdEvent(String name, String adjustEventName) {
        TDAnalytics.TrackedEvent found = null;
        for (TDAnalytics.TrackedEvent e : TDAnalytics.standInEvents()) {
            // optString gives an empty string for a missing key, so events without
            // adjust_event_name never match a non-empty name.
            if (e.name.equals(name) && (adjustEventName == null
                    || adjustEventName.equals(e.properties.optString("adjust_event_name")))) found = e;
        }
        assertNotNull(name + " tracked", found);
        return found;
    }
}
