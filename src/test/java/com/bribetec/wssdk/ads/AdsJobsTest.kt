/*
 * Drives the ads features end to end through ws calls after startAds, with MaxStandIn supplying
 * fills and revenue per ad unit, and checks what the game's listener hears, which tracking events
 * are logged and what Firebase and Adjust receive. Each test starts ads, registers the Recorder as
 * listener, issues loads, shows and banner calls, then polls with waitFor until the expected
 * callback is recorded. The recorder belongs to the test instance, while ws, Settings, MaxStandIn
 * and the SDK singletons keep their state between tests. So tearDown drains posted callbacks and
 * resets that state, and several tests take counts before acting and compare only what was added
 * after.
 */
package com.bribetec.wssdk.ads

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.adjust.sdk.AdjustTestAccess
import com.applovin.mediation.MaxStandIn
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
import com.bribetec.wssdk.ads.AdsTestSupport.Recorder
import com.bribetec.wssdk.ads.AdsTestSupport.Sink
import com.bribetec.wssdk.ads.AdsTestSupport.run
import com.bribetec.wssdk.ads.AdsTestSupport.startAds
import com.bribetec.wssdk.ads.AdsTestSupport.td
import com.bribetec.wssdk.ads.AdsTestSupport.waitFor
import com.bribetec.wssdk.ads.applovin.AppLovinManager
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.ws
import com.bribetec.wssdk.ws.ADType
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obsalia.merge.fashion.romance.story.AppHarness
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The ads jobs as the game calls them through ws after start, on the stand-in networks. */
@RunWith(RobolectricTestRunner::class)
class AdsJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = AppHarness.ensureServer()
    }

    /**
     * Holds listener events as "kind:tuId" strings, read with has and count, and detail callbacks
     * as triples of tuId, stage name and JSON.
     */
    private val rec = Recorder()

    @After fun tearDown() {
        // Callbacks the stand-ins have posted run before Robolectric drops the queue, or their sessions stay loading.
        AppHarness.idle()
        // Cleared so the next test does not start with this test's recorder as listener or with
        // detail callbacks still on.
        ws.setAdsListener(null)
        ws.setAdsDetailCallbackEnabled(false)
        MaxStandIn.reset()
    }

    /**
     * Returns the activity that startAds gives back, with the recorder registered as listener once
     * startAds has finished.
     */
    private fun start() = startAds().also { ws.setAdsListener(rec) }

    /**
     * Each step must pass before the next: the load must be reported and the ad ready before the
     * show, and the show must end in a close. The listener must be rec, which start() sets.
     */
    private fun loadAndShow(type: String, tu: String) {
        ws.loadAd(type, tu)
        assertTrue("loaded $tu", waitFor { rec.has("loaded:$tu") })
        assertTrue(ws.isAdReady(tu))
        ws.showAd(tu)
        assertTrue("closed $tu", waitFor { rec.has("closed:$tu") })
    }

    @Test fun listenerHearsInitOnceAndDetailsWhileEnabled() {
        // Read before startAds: if MAX is not initialized yet, this test's start is the one that
        // initializes it, so the init announcement must reach rec.
        val maxStartsNow = !AppLovinSdk.getInstance(AppManager.application!!).isInitialized
        // The listener is set before startAds, so an init announced during start is heard, and
        // again after it, as start() does.
        ws.setAdsListener(rec)
        ws.setAdsDetailCallbackEnabled(true)
        startAds()
        ws.setAdsListener(rec)
        ws.loadAd("rewardvideo", "jobs_detail_r")
        assertTrue(waitFor { rec.has("loaded:jobs_detail_r") })
        // Extra time so that late init and preload callbacks are recorded before anything is
        // counted.
        run(300)
        // Announced once in the process: to this listener when MAX starts in this test.
        if (maxStartsNow) assertEquals(1, rec.count("init")) else assertTrue(rec.count("init") <= 1)
        // The detail for the Loaded stage carries the JSON with the tuId, the type name and the
        // preload flag.
        val loaded = rec.details.first { it.first == "jobs_detail_r" && it.second == "Loaded" }.third
        assertEquals("jobs_detail_r", loaded.getString("ad_tu_id"))
        assertEquals("RewardVideo", loaded.getString("ad_type"))
        assertFalse(loaded.getBoolean("is_preload"))
        // Preloads reach only the detail callback.
        assertTrue(rec.events.none { it.startsWith("loaded:tu_preload") })
        // Every preload detail must have a tuId with the tu_preload_ prefix; if no preload ran,
        // the filter is empty and the check passes.
        rec.details.filter { it.third.getBoolean("is_preload") }.forEach { assertTrue(it.first.startsWith("tu_preload_")) }

        // With details off again, show and close still reach the listener, but no Shown detail may
        // be recorded for this tuId.
        ws.setAdsDetailCallbackEnabled(false)
        ws.showAd("jobs_detail_r")
        assertTrue(waitFor { rec.has("closed:jobs_detail_r") })
        assertTrue(rec.details.none { it.first == "jobs_detail_r" && it.second == "Shown" })
    }

    @Test fun rewardedAndInterstitialLoadShowAndTrack() {
        start()
        loadAndShow("rewardvideo", "jobs_show_r")
        // A rewarded show must give both shown and rewarded callbacks, and each of the four
        // tracking events must be logged at least once for the tuId.
        assertTrue(rec.events.containsAll(listOf("shown:jobs_show_r", "rewarded:jobs_show_r")))
        for (event in listOf("ws_app_ad_show", "ws_app_receive_reward", "ws_app_ad_close", "ws_app_ad_revenue")) {
            assertTrue(event, td(event, "jobs_show_r").isNotEmpty())
        }
        // The interstitial path is shown but never rewarded, has exactly one show and one close
        // event, and logged both a request and a loaded event.
        loadAndShow("interstitial", "jobs_show_i")
        assertTrue(rec.has("shown:jobs_show_i"))
        assertFalse(rec.has("rewarded:jobs_show_i"))
        assertEquals("Interstitial", td("ws_app_ad_show", "jobs_show_i").single().getString("ad_type"))
        assertEquals(1, td("ws_app_ad_close", "jobs_show_i").size)
        assertTrue(td("ws_app_ad_request", "jobs_show_i").isNotEmpty() && td("ws_app_ad_loaded", "jobs_show_i").isNotEmpty())
    }

    @Test fun revenueGoesToThinkingDataFirebaseAndAdjust() {
        start()
        // Counts taken before the show so that only the new Firebase impression and Adjust revenue
        // are compared.
        val impressions = FirebaseAnalytics.standInEvents().count { it.name == "ad_impression" }
        val adjust = AdjustTestAccess.revenues("standin_ads").size
        loadAndShow("rewardvideo", "jobs_revenue_r")
        run(300)
        val revenue = td("ws_app_ad_revenue", "jobs_revenue_r").single()
        val usd = revenue.getDouble("ad_revenue")
        assertTrue(usd > 0)
        val impression = FirebaseAnalytics.standInEvents().filter { it.name == "ad_impression" }
        assertEquals(impressions + 1, impression.size)
        // The Firebase impression value must equal the revenue in the tracking event within 1e-9,
        // and its platform must equal the mediation name.
        assertEquals(usd, impression.last().params.getDouble("value"), 1e-9)
        assertEquals(revenue.getString("ad_mediation_name"), impression.last().params.getString("ad_platform"))
        assertEquals("USD", impression.last().params.getString("currency"))
        // The show must add exactly one Adjust revenue under this key, with the same value.
        assertEquals(listOf(usd), AdjustTestAccess.revenues("standin_ads").drop(adjust))
    }

    @Test fun bannerLoadsShowsMovesRefreshesHidesAndIsDestroyed() {
        val activity = start()
        val tu = "jobs_banner_b"
        // Revenue per impression for the banner unit; the checks below expect 0.0004 to be
        // reported once, followed by zeros.
        MaxStandIn.setRevenue("standin_b", 0.0004)
        val impressions = FirebaseAnalytics.standInEvents().count { it.name == "ad_impression" }
        val adjust = AdjustTestAccess.revenues("standin_ads").size
        ws.loadAd("banner", tu)
        assertTrue(waitFor { rec.has("loaded:$tu") })
        ws.showAd(tu)
        assertTrue(waitFor { rec.has("shown:$tu") })
        // The MaxAdView is found by walking the decor view tree, so non-null means the show
        // attached it to the activity's window.
        val view = findBanner(activity.window.decorView)!!
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(1, td("ws_app_ad_show_banner", tu).size)
        view.performClick()
        assertTrue(waitFor { rec.has("clicked:$tu") })

        // Vertical 1 and horizontal 2 with a 320 dp width and offsets of 10 dp and 5 dp; at
        // density 2.0 the checks below expect a width of 640 px, a top margin of 10 px and a right
        // margin of 20 px.
        ws.setAdViewPosition(tu, """{"vertical":1,"horizontal":2,"dpWidth":320,"dpOffsetX":10,"dpOffsetY":5}""")
        val density = activity.resources.displayMetrics.density
        val params = view.layoutParams as RelativeLayout.LayoutParams
        assertEquals((320 * density).toInt(), params.width)
        assertEquals((5 * density).toInt(), params.topMargin)
        assertEquals((10 * density).toInt(), params.rightMargin)

        ws.startAdViewAutoRefresh(tu)
        ws.stopAdViewAutoRefresh(tu)
        // Auto refresh is checked through the lines logged under the AppLovinSdk tag for
        // standin_b, not through view state.
        val refresh = ShadowLog.getLogsForTag("AppLovinSdk").map { it.msg }
        assertTrue(refresh.contains("MaxAdView.startAutoRefresh standin_b") && refresh.contains("MaxAdView.stopAutoRefresh standin_b"))
        // Banner revenue is held until a stop, hide or destroy reports it.
        assertEquals(0.0004, td("ws_app_ad_revenue", tu).last().getDouble("ad_revenue"), 1e-9)
        ws.hideAdView(tu)
        assertEquals(View.GONE, view.visibility)
        ws.destroyAdView(tu)
        // Gives the posted removal time to run before the parent is checked.
        run(100)
        assertEquals(null, view.parent)
        assertFalse(ws.isAdReady(tu))
        // The stop reported the total; the hide and the destroy after it have nothing more to add.
        val reported = td("ws_app_ad_revenue", tu).map { it.getDouble("ad_revenue") }
        assertEquals(listOf(0.0004, 0.0, 0.0), reported)
        // Firebase impressions and Adjust revenues added since the counts at the start must match
        // the tracking list value for value, zeros included.
        assertEquals(reported, FirebaseAnalytics.standInEvents().filter { it.name == "ad_impression" }
            .drop(impressions).map { it.params.getDouble("value") })
        assertEquals(reported, AdjustTestAccess.revenues("standin_ads").drop(adjust))
    }

    @Test fun shouldShowIsReportedAndRefillsAnEmptyPool() {
        start()
        // Reported twice so that the last event's interval is measured from the first; it must be
        // below 5.0.
        ws.logAdShouldShow("jobs_should_r")
        ws.logAdShouldShow("jobs_should_r")
        val event = td("ws_app_ad_should_show", "jobs_should_r").last()
        assertEquals("RewardVideo", event.getString("ad_type"))
        // The total fill count must equal the MAX count plus the WS count.
        assertEquals(event.getInt("ad_fill_count_max") + event.getInt("ad_fill_count_ws"), event.getInt("ad_fill_count"))
        assertEquals("standin", event.getString("ad_config_tag"))
        assertEquals("standin", event.getString("ad_config_tag_ws"))
        assertTrue(event.getDouble("ad_event_interval") < 5.0)
        // No banner is filled: the report loads one for the game's tuId.
        ws.logAdShouldShow("jobs_should_b")
        assertTrue(waitFor { rec.has("loaded:jobs_should_b") })
        // The report that triggered the banner load saw an empty pool, so its single event has a
        // fill count of 0.
        assertEquals(0, td("ws_app_ad_should_show", "jobs_should_b").single().getInt("ad_fill_count"))
        // Destroys the banner the report loaded, so that it does not stay attached for later
        // tests.
        ws.destroyAdView("jobs_should_b")
    }

    @Test fun fillEcpmStatisticsAndUserValue() {
        start()
        // The four rewarded fill keys: first eCPM, fill count, average eCPM and the eCPM list.
        val ids = listOf(Settings.ID.ADS_REWARD_FILL_ECPM_FIRST, Settings.ID.ADS_REWARD_FILL_COUNT,
            Settings.ID.ADS_REWARD_FILL_ECPM_AVG, Settings.ID.ADS_REWARD_FILL_ECPM_LIST).map { it.toString() }
        // Values saved so that finally can put them back after the fills this test adds.
        val saved = listOf(Settings.getFloat(ids[0], -1f), Settings.getFloat(ids[2], 0f)); val savedList = Settings.getString(ids[3], "")
        val first = ids[0]; val countKey = ids[1]; val avgKey = ids[2]; val listKey = ids[3]
        try {
            // The first eCPM is set to -1 and the list to 1.0 through 10.0, so the next fill sets
            // the first value and pushes out the oldest list entry.
            Settings.edit().putFloat(first, -1f).putString(listKey, JSONArray((1..10).map { it.toDouble() }).toString()).apply()
            val count = Settings.getInt(countKey, 0)
            val avg = Settings.getFloat(avgKey, 0f)
            fill("jobs_ecpm_1", 0.004)
            assertEquals(count + 1, Settings.getInt(countKey, 0))
            // Running mean with revenue 0.004 counting as eCPM 4: with a count of 3 and an average
            // of 2.0, the new average is (2*3+4)/4 = 2.5.
            assertEquals((avg * count + 4f) / (count + 1), Settings.getFloat(avgKey, 0f), 1e-4f)
            // The list keeps ten entries: 1.0 drops off the front and 4.0 is appended.
            assertEquals(listOf(2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 10.0, 4.0),
                JSONArray(Settings.getString(listKey, "")).let { a -> (0 until a.length()).map { a.getDouble(it) } })
            // User value takes the first fill's eCPM of 4.0, and the second fill at 6.0 leaves it
            // unchanged.
            assertEquals(4.0, ws.getUserValue(), 1e-6)
            fill("jobs_ecpm_2", 0.006)
            assertEquals(4.0, ws.getUserValue(), 1e-6)
        } finally {
            Settings.edit().also { e ->
                e.putFloat(first, saved[0]); e.putInt(countKey, Settings.getInt(countKey, 1) - 2)
                e.putFloat(avgKey, saved[1]); e.putString(listKey, savedList)
            }.apply()
        }
    }

    /**
     * Fills one rewarded unit through its own AdsWaterfall, with a Sink as listener, and waits for
     * the loaded event; a revenue of 0.004 becomes an eCPM of 4.
     */
    private fun fill(adUnitId: String, revenue: Double) {
        MaxStandIn.setRevenue(adUnitId, revenue)
        val sink = Sink()
        AdsWaterfall(AppLovinManager, ADType.RewardVideo, adUnitId, sink).loadAd("jobs_ecpm_r")
        assertTrue(waitFor { sink.events.contains("loaded") })
        run(100)
    }

    @Test fun requestPolicyFromRemoteConfigSetsFillCount() {
        start()
        // All three groups share max_fill_count 5, so the snapshot must show 5 whichever group the
        // user draws.
        val group = """{"weight":1,"max_fill_count":5}"""
        // Config id cfg with version code 1 and a single default rewarded rule r1, so the applied
        // reference must read adreq_cfg__v1__r1.
        val config = JSONObject().put("config_id", "cfg").put("config_source", "test").put("config_version_code", 1)
            .put("config_priority", 1).put("data_list", JSONArray().put(JSONObject().put("config_version", "r1")
                .put("data", JSONObject("""{"ad_type":"rewarded","default":true,"abtest":{"id":"exp","groups":{"A":$group,"B":$group,"C":$group}}}"""))))
        val remote = FirebaseRemoteConfig.getInstance()
        try {
            // Both keys are published through the Remote Config hook, and run gives the update
            // time to be applied.
            remote.standInPublish(mapOf("ad_request_policy" to """{"enabled":true,"mode":"config"}""",
                "ad_request_config" to config.toString()))
            run(300)
            assertEquals(5, JSONObject(ws.getRewardAdStrategySnapshotJson()).getInt("max_fill_count"))
            val apply = td("ws_app_ad_request_policy_apply").last { it.getString("ad_type") == "RewardVideo" }
            assertEquals("apply", apply.getString("action"))
            assertEquals("adreq_cfg__v1__r1", apply.getString("strategy_config_ref"))
            // The group id ends in the drawn group's letter in lower case; which letter depends on
            // the draw.
            assertTrue(apply.getString("strategy_group_id").matches(Regex("adreq_exp_[abc]")))
        } finally {
            // Publishing an empty map removes the policy, so the snapshot goes back to the base
            // fill count of 2 and a disable action is logged.
            remote.standInPublish(emptyMap())
            run(300)
        }
        assertEquals(2, JSONObject(ws.getRewardAdStrategySnapshotJson()).getInt("max_fill_count"))
        assertEquals("disable", td("ws_app_ad_request_policy_apply").last { it.getString("ad_type") == "RewardVideo" }.getString("action"))
    }

    @Test fun strategyCommandIsAppliedReportedAndCleared() {
        start()
        // Names standin_r_main as the main layer, with fill count 4 and metadata that should label
        // should-show events.
        ws.applyRewardAdStrategyCommand("""{"should_override_legacy_flow":true,"main_adunit_id":"standin_r_main",
            "max_fill_count":4,"event_metadata":{"strategy_exp":"e1"},"shadow_plan_available":true}""")
        val snapshot = JSONObject(ws.getRewardAdStrategySnapshotJson())
        assertEquals(4, snapshot.getInt("max_fill_count"))
        assertEquals(0, snapshot.getInt("main_layer_index"))
        val layers = snapshot.getJSONArray("layers")
        // Layers list the main unit first, at index 0, followed by the bench unit, which is marked
        // default.
        assertEquals(listOf("standin_r_main", "standin_r_bench"), (0 until layers.length()).map { layers.getJSONObject(it).getString("adunit_id") })
        assertTrue(layers.getJSONObject(1).getBoolean("is_default"))
        ws.logAdShouldShow("jobs_strategy_r")
        td("ws_app_ad_should_show", "jobs_strategy_r").last().let {
            assertEquals("e1", it.getString("strategy_exp"))
            assertTrue(it.getBoolean("strategy_shadow_plan_available"))
        }
        // Clearing restores the fill count of 2 and drops the metadata from later should-show
        // events.
        ws.clearRewardAdStrategyCommand()
        assertEquals(2, JSONObject(ws.getRewardAdStrategySnapshotJson()).getInt("max_fill_count"))
        ws.logAdShouldShow("jobs_strategy_r")
        assertFalse(td("ws_app_ad_should_show", "jobs_strategy_r").last().has("strategy_exp"))
    }

    /**
     * Depth-first search for the first MaxAdView under a view; returns null when none is attached.
     */
    private fun findBanner(view: View): MaxAdView? = when (view) {
        is MaxAdView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findBanner(view.getChildAt(it)) }
        else -> null
    }
}
