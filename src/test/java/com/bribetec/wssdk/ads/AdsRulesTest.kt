/*
 * Checks the rules beneath the ads jobs by calling AdsWaterfall, the WS adapters, AdProbeManager,
 * AdRequestPolicy and the strategy command types directly, as well as through ws. Tests that need
 * the SDK call startAds and steer fills and revenue per ad unit with MaxStandIn, while the
 * AdRequestPolicy tests are plain calls on JSON strings and a Context. Private fields with no
 * public setter are read or set by reflection. Tests that change shared state, such as Settings,
 * ConfigManager values, the probe or a strategy command, put it back in finally or tearDown. Timed
 * rules are checked by advancing the Robolectric main looper or the system clock.
 */
package com.bribetec.wssdk.ads

import com.applovin.mediation.MaxStandIn
import com.bribetec.wssdk.ads.AdsTestSupport.Recorder
import com.bribetec.wssdk.ads.AdsTestSupport.Sink
import com.bribetec.wssdk.ads.AdsTestSupport.run
import com.bribetec.wssdk.ads.AdsTestSupport.startAds
import com.bribetec.wssdk.ads.AdsTestSupport.td
import com.bribetec.wssdk.ads.AdsTestSupport.waitFor
import com.bribetec.wssdk.ads.applovin.AppLovinManager
import com.bribetec.wssdk.ads.request.AdRequestPolicy
import com.bribetec.wssdk.ads.strategy.AdStrategyControlCommand
import com.bribetec.wssdk.ads.strategy.AdStrategyRetryPolicy
import com.bribetec.wssdk.ads.ws.WSAdsWaterfall
import com.bribetec.wssdk.ads.ws.WSAdsWaterfallManager
import com.bribetec.wssdk.ads.ws.WSOriginWaterfallConfig
import com.bribetec.wssdk.ads.ws.WSWaterfallAdImp
import com.bribetec.wssdk.ads.ws.adapters.AdmobAdapter
import com.bribetec.wssdk.ads.ws.adapters.MintegralAdapter
import com.bribetec.wssdk.ads.ws.adapters.VungleAdapter
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.ws
import com.bribetec.wssdk.ws.ADType
import com.google.android.gms.ads.AdError
import com.obsalia.merge.fashion.romance.story.AppHarness
import com.vungle.ads.BaseAd
import com.vungle.ads.InterstitialAd
import com.vungle.ads.RewardedAd
import com.vungle.ads.VungleError
import java.time.Duration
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
import org.robolectric.shadows.ShadowSystemClock

/** The rules the ads jobs rest on: winner choice, waterfall fill and retry, probe gate, request policy, strategy command. */
@RunWith(RobolectricTestRunner::class)
class AdsRulesTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = AppHarness.ensureServer()
        /**
         * The three rewarded MAX unit ids the tests steer: main, bench and the probe unit.
         */
        private val RV_UNITS = listOf("standin_r_main", "standin_r_bench", "standin_r_probe")
    }

    private val rec = Recorder()
    /**
     * The rewarded MAX waterfall manager, looked up on each use; ads must already be started.
     */
    private val max get() = AdsManager.getWaterfallManager(ADType.RewardVideo)!!

    @After fun tearDown() {
        AppHarness.idle()
        ws.setAdsListener(null)
        // A command left in place would change fill counts and retry waits in the next test, so it
        // is cleared.
        ws.clearRewardAdStrategyCommand()
        MaxStandIn.reset()
    }

    /**
     * Waits for the close count to reach the given number, so a second show of the same tuId
     * passes 2.
     */
    private fun showAndClose(tu: String, closes: Int) {
        ws.showAd(tu)
        assertTrue(waitFor { rec.count("closed:$tu") == closes })
    }

    @Test fun showGoesToTheMediationWorthMoreMaxOnTies() {
        startAds()
        ws.setAdsListener(rec)
        val wsRv = AdsManager.getWSWaterfallManager(ADType.RewardVideo)!!
        // Empty MAX pool, nothing refills it.
        RV_UNITS.forEach { MaxStandIn.setNoFill(it, true) }
        // Up to four shows through the manager drain the pool; run lets each close finish before
        // the count is read again.
        repeat(4) { if (max.getFillCount() > 0) { max.showAd("", "rules_drain_r"); run(100) } }
        run(2_500)
        assertEquals(0, max.getFillCount())
        // The WS pool fills at its config price (eCPM 1.0) once the game reports an unfilled show.
        if (wsRv.getFillCount() == 0) ws.logAdShouldShow("rules_win_r")
        // Up to 15 s is allowed for the WS pool to fill after the report.
        assertTrue(waitFor(15_000) { wsRv.getFillCount() > 0 })
        assertEquals(1.0, wsRv.getPriorityEcpm(), 1e-9)

        MaxStandIn.setNoFill("standin_r_main", false)
        // At load, revenue 0.002 gives eCPM 2.0, so MAX at 2.0 beats WS at 1.0 for the first show.
        MaxStandIn.setRevenue("standin_r_main", 0.002)
        ws.loadAd("rewardvideo", "rules_win_r")
        assertTrue(waitFor { rec.has("loaded:rules_win_r") })
        // The refill after the show gets 0.0005, an eCPM of 0.5, which is below WS's 1.0.
        MaxStandIn.setRevenue("standin_r_main", 0.0005)
        assertEquals(2.0, max.getEcpm(), 1e-9)
        showAndClose("rules_win_r", 1)
        assertEquals("MAX", td("ws_app_ad_show", "rules_win_r").last().getString("ad_mediation_name"))

        run(500)
        // With MAX's eCPM under 1.0 after the refill, the second show must go to WS.
        assertTrue(max.getEcpm() < 1.0)
        assertTrue(ws.isAdReady("rules_win_r"))
        showAndClose("rules_win_r", 2)
        assertEquals("WS", td("ws_app_ad_show", "rules_win_r").last().getString("ad_mediation_name"))
        assertTrue(rec.has("rewarded:rules_win_r"))
        // WS pays its config price, reported on close.
        td("ws_app_ad_revenue", "rules_win_r").last().let {
            assertEquals("WS", it.getString("ad_mediation_name"))
            // A config price of eCPM 1.0 becomes 0.001 of revenue for one impression.
            assertEquals(0.001, it.getDouble("ad_revenue"), 1e-9)
        }
    }

    @Test fun waterfallCountsFailuresReplaysFillsAndTimesRetries() {
        startAds()
        val sink = Sink()
        val unit = "rules_wf_unit"
        // A waterfall on a single unit with a Sink, so failures and fills can be counted without
        // the pools.
        val wf = AdsWaterfall(AppLovinManager, ADType.RewardVideo, unit, sink)
        MaxStandIn.setNoFill(unit, true)
        // Two no-fill loads raise failedCount to 2; the fill after them resets it to 0.
        repeat(2) { wf.loadAd("rules_wf_a"); AppHarness.idle() }
        assertEquals(2, wf.failedCount)
        MaxStandIn.setNoFill(unit, false)
        wf.loadAd("rules_wf_a"); AppHarness.idle()
        assertEquals(0, wf.failedCount)
        assertTrue(wf.isReady())
        // A filled ad is not requested again: a later caller takes it over and hears it loaded.
        wf.loadAd("rules_wf_b"); AppHarness.idle()
        // The second caller is told the ad loaded without a new request, so the sink sees two
        // loads while only three requests were logged: two failed and one filled.
        assertEquals(listOf("loadFailed", "loadFailed", "loaded", "loaded"), sink.events)
        assertEquals(3, td("ws_app_ad_request").count { it.optString("adunit_id") == unit })
        wf.showAd("rules_wf_b"); AppHarness.idle()
        assertEquals(1, td("ws_app_ad_show", "rules_wf_b").size)

        // Retry waits: by failure count from the default list, the cap from ten failures, and a main layer
        // without its own list waits the cap.
        wf.config = AdsWaterfall.AdsWaterfallConfig()
        wf.failedCount = 3
        // Three failures take 120 s from the default list.
        assertEquals(120_000L, max.getRetryInterval(wf))
        wf.failedCount = 12
        // Twelve failures are past ten, so the wait is the 300 s cap.
        assertEquals(300_000L, max.getRetryInterval(wf))
        wf.failedCount = 1
        wf.config!!.tag = "main"
        assertEquals(300_000L, max.getRetryInterval(wf))
        // An overriding strategy command replaces the wait and limits the retries.
        val command = """{"should_override_legacy_flow":true,"main_adunit_id":"standin_r_main","retry_limit":2,"retry_delay_ms":7000}"""
        ws.applyRewardAdStrategyCommand(command)
        // retry_delay_ms of 7000 replaces the list wait.
        assertEquals(7_000L, max.getRetryInterval(wf))
        AdStrategyRetryPolicy.fromCommand(AdStrategyControlCommand.fromJson(command)).let {
            // retry_limit 2 allows a retry at 2 failures but not at 3.
            assertTrue(it.shouldRetry(2))
            assertFalse(it.shouldRetry(3))
        }
        // Without a command there is no limit, so even 50 failures still allow a retry.
        assertTrue(AdStrategyRetryPolicy.fromCommand(null).shouldRetry(50))
    }

    @Test fun wsAdaptersClearReadyOnShowFailureAndCloseOnce() {
        val activity = startAds()
        // Each adapter is driven directly with a Sink; the first two AdMob sink events come from
        // the two loads and are skipped below.
        val admob = AdmobAdapter()
        val sink = Sink()
        val info = AdInfo().apply { networkPlacement = "rules_admob" }
        admob.loadRewardedAd(info, activity, sink)
        admob.loadInterstitialAd(info, activity, sink)
        AppHarness.idle()
        assertTrue(admob.isRewardedAdReady() && admob.isInterstitialAdReady())
        admob.showRewardedAd(info, activity, sink)
        // Calling AdMob's full-screen callback by hand simulates a click followed by a failed
        // show.
        admob.rewaredAd!!.fullScreenContentCallback!!.run {
            onAdClicked()
            onAdFailedToShowFullScreenContent(AdError(1, "show failed"))
        }
        admob.showInterstitialAd(info, activity, sink)
        admob.interstitialAd!!.fullScreenContentCallback!!.onAdFailedToShowFullScreenContent(AdError(1, "show failed"))
        // A failed show must clear the ready flag of both formats.
        assertFalse(admob.isRewardedAdReady() || admob.isInterstitialAdReady())
        assertEquals(listOf("clicked", "showFailed", "showFailed"), sink.events.drop(2))
        AppHarness.idle()

        val mintegral = MintegralAdapter()
        val closes = Sink()
        mintegral.loadInterstitialAd(info, activity, closes)
        AppHarness.idle()
        assertTrue(mintegral.isInterstitialAdReady())
        mintegral.showInterstitialAd(info, activity, closes)
        AppHarness.idle()
        // The Mintegral interstitial must report loaded, shown and closed, with a single close.
        assertEquals(listOf("loaded", "shown", "closed"), closes.events)

        val vungle = VungleAdapter()
        val plays = Sink()
        vungle.loadRewardedAd(info, activity, plays)
        vungle.loadInterstitialAd(info, activity, plays)
        AppHarness.idle()
        assertTrue(vungle.isRewardedAdReady() && vungle.isInterstitialAdReady())
        // Reads the adapter's private Vungle ad objects by reflection so their listeners can be
        // sent a play failure.
        fun vungleAd(name: String) = VungleAdapter::class.java.getDeclaredField(name).apply { isAccessible = true }.get(vungle)
        (vungleAd("rewardAd") as RewardedAd).adListener!!.onAdFailedToPlay(BaseAd(), VungleError(1, "play failed"))
        (vungleAd("interstitialAd") as InterstitialAd).adListener!!.onAdFailedToPlay(BaseAd(), VungleError(1, "play failed"))
        assertFalse(vungle.isRewardedAdReady() || vungle.isInterstitialAdReady())
        assertEquals(listOf("loaded", "loaded", "showFailed", "showFailed"), plays.events)
    }

    @Suppress("UNCHECKED_CAST")
    @Test fun wsWaterfallFailsAPidWithNoAdapterAndRetriesOnAnEmptyList() {
        val activity = startAds()
        val config = WSOriginWaterfallConfig().apply {
            // A waterfall list whose only entry names a platform that has no adapter.
            initFromConfig("waterfall_list_rules", "rules", ADType.RewardVideo,
                JSONArray("""[{"platform":"NoSuchNetwork","pid":"rules_pid","price":1.0}]"""))
        }
        val sink = Sink()
        WSWaterfallAdImp(config, activity, sink).loadAd("rules_ws_unit")
        AppHarness.idle()
        // That pid fails, so the whole list ends in a single loadFailed.
        assertEquals(listOf("loadFailed"), sink.events)

        // Empty retry lists: a failed waterfall waits the cap instead of throwing on the main thread.
        val assetValues = ConfigManager::class.java.getDeclaredField("configValueMap").apply { isAccessible = true }.get(null) as MutableMap<String, Any>
        val saved = assetValues[ConfigManager.WS_ADS_CONFIG]
        // Empty retry lists for main and backup, with one backup unit on an AdMob list.
        assetValues[ConfigManager.WS_ADS_CONFIG] = """{"tag":"rules","version":1,
            "waterfall_list_admob":[{"platform":"Admob","app_id":"a","pid":"rules_admob_r","price":1.0}],
            "config_list":[{"tag":"rules","weight":1,"wf_retry_interval_sec_main":[],"wf_retry_interval_sec_backup":[],
              "wf_config_backup":[{"ad_unit_id":"rules_ws_backup","waterfall_id":"waterfall_list_admob"}]}]}"""
        try {
            // Each failure count gets a fresh manager, so its single backup waterfall starts from
            // exactly that count before auto fill starts.
            for (failures in listOf(1, 10)) {
                val manager = WSAdsWaterfallManager(activity, ADType.RewardVideo)
                val backup = (WSAdsWaterfallManager::class.java.getDeclaredField("backupAdWaterfallList")
                    .apply { isAccessible = true }.get(manager) as List<WSAdsWaterfall>).single()
                backup.failedCount = failures
                manager.enableAutoFill()
                manager.onInitialized()
                run(100)
            }
        } finally {
            if (saved != null) assetValues[ConfigManager.WS_ADS_CONFIG] = saved else assetValues.remove(ConfigManager.WS_ADS_CONFIG)
        }
    }

    @Test fun probeBlocksLoadsRetriesAndUnblocksOnceOnFillOrTimeout() {
        startAds()
        ws.setAdsListener(rec)
        val status = Settings.ID.ADS_PROBE_STATUS.toString()
        val probeTu = AdProbeManager.INTERNAL_FIRST_FILL_TU_ID
        fun probeRequests() = td("ws_app_ad_request", probeTu).size
        // Counts calls to the unblock callback: 1 after the first probe run and still 2 at the end
        // of the second.
        var unblocked = 0
        try {
            // An activated user skips the probe.
            resetProbe(0)
            assertFalse(AdProbeManager.isBlocking())
            assertEquals(AdProbeManager.Status.SKIPPED.value, Settings.getInt(status, 0))

            // A pending status blocks the game: its load neither loads nor sends a request.
            resetProbe(AdProbeManager.Status.PENDING.value)
            assertTrue(AdProbeManager.isBlocking())
            ws.loadAd("rewardvideo", "rules_gate_r")
            run(200)
            assertFalse(rec.has("loaded:rules_gate_r"))
            assertTrue(td("ws_app_ad_request", "rules_gate_r").isEmpty())

            // The probe unit returns no fill, so the probe has to retry.
            MaxStandIn.setNoFill("standin_r_probe", true)
            val before = probeRequests()
            AdProbeManager.start(max) { unblocked++ }
            AppHarness.idle()
            // Retries wait 3 s, then 5 s.
            for ((wait, requests) in listOf(2_900L to 1, 200L to 2, 4_800L to 2, 300L to 3)) {
                advance(wait)
                assertEquals(requests, probeRequests() - before)
            }
            MaxStandIn.setNoFill("standin_r_probe", false)
            // With fills back, 10.1 s more covers the next retry; the fill opens the gate once and
            // stores COMPLETED.
            advance(10_100)
            assertFalse(AdProbeManager.isBlocking())
            assertEquals(1, unblocked)
            assertEquals(AdProbeManager.Status.COMPLETED.value, Settings.getInt(status, 0))
            assertTrue(max.getWaterfallByAdUnitId("standin_r_probe")!!.isReady())

            // Past 180 s without a fill the gate opens once; a later fill still completes the probe.
            resetProbe(AdProbeManager.Status.PENDING.value)
            MaxStandIn.setNoFill("standin_r_probe", true)
            AdProbeManager.start(max) { unblocked++ }
            // Moving the system clock past 180 s opens the gate without a fill, while the status
            // stays PENDING.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(181))
            assertFalse(AdProbeManager.isBlocking())
            AppHarness.idle()
            assertEquals(2, unblocked)
            assertEquals(AdProbeManager.Status.PENDING.value, Settings.getInt(status, 0))
            MaxStandIn.setNoFill("standin_r_probe", false)
            // A fill within the next 40.1 s completes the probe without calling unblock a third
            // time.
            advance(40_100)
            assertEquals(AdProbeManager.Status.COMPLETED.value, Settings.getInt(status, 0))
            assertEquals(2, unblocked)
        } finally {
            // Left as COMPLETED so that later tests find no gate.
            Settings.putInt(status, AdProbeManager.Status.COMPLETED.value)
            AdProbeManager.determineStatus()
        }
    }

    /**
     * Runs the main-looper tasks that fall due within ms, moving Robolectric time forward.
     */
    private fun advance(ms: Long) = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The probe is process state that ws.init decides once: the test starts it over from a stored status. */
    private fun resetProbe(storedStatus: Int) {
        // Clears the probe's private fields by reflection so that start can run again, then stores
        // the status and lets determineStatus read it.
        mapOf("unblockCallbackInvoked" to false, "retryCount" to 0, "probeWaterfall" to null).forEach { (name, value) ->
            AdProbeManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(AdProbeManager, value)
        }
        Settings.putInt(Settings.ID.ADS_PROBE_STATUS.toString(), storedStatus)
        AdProbeManager.determineStatus()
    }

    private fun rule(id: String, data: String) = JSONObject().put("config_version", id).put("data", JSONObject(data))

    /**
     * Wraps rules in a config with id cfg and version code 2, so references read adreq_cfg__v2__
     * followed by the rule id.
     */
    private fun policyConfig(vararg rules: JSONObject) = JSONObject().put("config_id", "cfg").put("config_source", "t")
        .put("config_version_code", 2).put("config_priority", 1).put("data_list", JSONArray(rules.toList())).toString()

    @Test fun requestPolicyPicksTheFirstMatchingRuleAndAStableGroup() {
        // Groups A, B and C with the given weights; B adds a 30 s optimize delay and C its own
        // retry list in seconds.
        fun groups(a: Int, b: Int, c: Int) = """{"id":"exp","groups":{"A":{"weight":$a,"max_fill_count":3},
            "B":{"weight":$b,"max_fill_count":4,"optimize_delay_sec":30},"C":{"weight":$c,"max_fill_count":5,"wf_retry_interval_sec_optimize":[10,20]}}}"""
        // Rules are tried in order: veteran needs level 10; weekday needs 3 activation days on
        // weekday 1 between 09:00 and 10:00 UTC; other is the default.
        val config = policyConfig(
            rule("veteran", """{"ad_type":"rewarded","min_user_level":10,"abtest":${groups(0, 1, 0)}}"""),
            rule("weekday", """{"ad_type":"rewarded","min_activation_days":3,"timezone":"UTC","weekdays":[1],"start_time":"09:00","end_time":"10:00","abtest":${groups(0, 1, 0)}}"""),
            rule("other", """{"ad_type":"rewarded","default":true,"abtest":${groups(0, 1, 0)}}"""))
        val policy = """{"enabled":true,"mode":"config"}"""
        val monday930 = 1_704_101_400_000L // 2024-01-01 09:30 UTC, a Monday
        fun ctx(level: Int?, days: Int?, now: Long = monday930) = AdRequestPolicy.Context("rewarded", "user1", level, days, now)
        fun ref(context: AdRequestPolicy.Context) = AdRequestPolicy.evaluate(policy, config, context, 2).configRef
        // Level 10 takes the first rule and level 9 with 3 days at 09:30 takes weekday; one hour
        // later, at 10:30, is outside the window, and 2 days are too few.
        assertEquals("adreq_cfg__v2__veteran", ref(ctx(10, null)))
        assertEquals("adreq_cfg__v2__weekday", ref(ctx(9, 3)))
        assertEquals("adreq_cfg__v2__other", ref(ctx(null, 3, monday930 + 3_600_000)))
        assertEquals("adreq_cfg__v2__other", ref(ctx(null, 2)))

        val b = AdRequestPolicy.evaluate(policy, config, ctx(null, 0), 2)
        // With weights 0, 1, 0 only B can be drawn: fill count 4, group adreq_exp_b, the 30 s
        // delay as 30000 ms and no retry list.
        assertEquals(listOf<Any?>(true, 4, "adreq_exp_b", 30_000L, null), listOf(b.enabled, b.maxFillCount, b.groupId, b.optimizeDelayMillis, b.optimizeRetryIntervalsMillis))
        // A group is drawn once per experiment and user, kept, and reused.
        val stored = mutableMapOf<String, String>()
        val weighted = policyConfig(rule("all", """{"ad_type":"rewarded","default":true,"abtest":${groups(1, 1, 2)}}"""))
        val first = AdRequestPolicy.evaluate(policy, weighted, ctx(null, null), 2, { stored[it] }, { k, v -> stored[k] = v })
        // The stored value is the upper-case group letter, under assignmentKey of the experiment
        // and the user.
        assertEquals(mapOf(AdRequestPolicy.assignmentKey("exp", "user1") to first.groupId.takeLast(1).uppercase()), stored)
        // Forcing the stored letter to C shows that evaluate reuses it: fill count 5, and 10 s and
        // 20 s as milliseconds.
        stored[stored.keys.single()] = "C"
        val c = AdRequestPolicy.evaluate(policy, weighted, ctx(null, null), 2, { stored[it] }, { k, v -> stored[k] = v })
        assertEquals(listOf<Any?>(5, listOf(10_000L, 20_000L)), listOf(c.maxFillCount, c.optimizeRetryIntervalsMillis))
        // A has weight 0, so fifty users draw only B and C, and both must appear.
        assertEquals(List(50) { AdRequestPolicy.chooseGroup("exp", "u$it", listOf(0, 1, 1)) }.toSet(), setOf("B", "C"))
        // Firebase mode takes the policy's group.
        assertEquals("adreq_exp_a", AdRequestPolicy.evaluate("""{"enabled":true,"mode":"firebase","abtest_id":"exp","group":"A"}""", weighted, ctx(null, null), 2).groupId)
    }

    @Test fun requestPolicyFallsBackToTheBaseFillCount() {
        val policy = """{"enabled":true,"mode":"config"}"""
        val ok = policyConfig(rule("all", """{"ad_type":"rewarded","default":true,"abtest":{"id":"exp","groups":{"A":{"weight":1,"max_fill_count":3},"B":{"weight":1,"max_fill_count":3},"C":{"weight":1,"max_fill_count":3}}}}"""))
        val ctx = AdRequestPolicy.Context("rewarded", "user1", null, null, 0L)
        fun reason(policyJson: String, config: String, context: AdRequestPolicy.Context = ctx) =
            AdRequestPolicy.evaluate(policyJson, config, context, 2).also { assertEquals(2, it.maxFillCount); assertFalse(it.enabled) }.reason
        assertEquals("disabled", reason("", ok))
        assertEquals("disabled", reason("""{"enabled":false}""", ok))
        assertEquals("missing_config", reason(policy, ""))
        assertEquals("missing_ad_type", reason(policy, ok, ctx.copy(adType = "interstitial")))
        assertEquals("missing_identity", reason(policy, ok, ctx.copy(userId = "")))
        // A group fill count of 7 is rejected as an invalid config.
        assertEquals("invalid_config", reason(policy, ok.replace("\"max_fill_count\":3}", "\"max_fill_count\":7}")))
        // Without a default rule, the config is invalid.
        assertEquals("invalid_config", reason(policy, ok.replace("\"default\":true,", "")))
        assertEquals("invalid_config", reason("""{"enabled":true,"mode":"server"}""", ok))
        // A stored group D, which the config lacks, is an invalid assignment.
        assertEquals("invalid_assignment", AdRequestPolicy.evaluate(policy, ok, ctx, 2, { "D" }).reason)
        // Failures 1 and 2 take the list entries, and 10 runs past the list and gets 300000.
        assertEquals(listOf(10_000L, 20_000L, 300_000L), listOf(1, 2, 10).map { AdRequestPolicy.optRetryDelayMillis(listOf(10_000L, 20_000L), it) })
        assertEquals(4_000L, AdRequestPolicy.remainingDelayMillis(10_000, 8_000, 9_000, 5_000))
    }

    @Test fun strategyCommandNeedsAKnownNonDefaultMainLayer() {
        startAds()
        fun snapshot() = JSONObject(ws.getRewardAdStrategySnapshotJson())
        fun shouldShow(): JSONObject { ws.logAdShouldShow("rules_cmd_r"); return td("ws_app_ad_should_show", "rules_cmd_r").last() }
        // The configured fill count, read before any command is applied.
        val configured = snapshot().getInt("max_fill_count")
        // The bench unit, which is the default layer, and an unknown unit are both rejected as
        // main: the fill count and the event labels stay unchanged.
        for (main in listOf("standin_r_bench", "unknown_unit")) {
            ws.applyRewardAdStrategyCommand("""{"should_override_legacy_flow":true,"main_adunit_id":"$main","max_fill_count":5,"event_metadata":{"k":"v"}}""")
            assertEquals(configured, snapshot().getInt("max_fill_count"))
            assertFalse(shouldShow().has("k"))
        }
        // A fill count of 1 under a valid main layer still leaves the snapshot at 2.
        ws.applyRewardAdStrategyCommand("""{"should_override_legacy_flow":true,"main_adunit_id":"standin_r_main","max_fill_count":1}""")
        assertEquals(2, snapshot().getInt("max_fill_count"))
        // A command that does not override only labels the events.
        ws.applyRewardAdStrategyCommand("""{"max_fill_count":6,"event_metadata":{"k":"v"}}""")
        assertEquals(configured, snapshot().getInt("max_fill_count"))
        assertEquals("v", shouldShow().getString("k"))
        // Unparsable text replaces the previous command: the label disappears and the shadow plan
        // flag reads false.
        ws.applyRewardAdStrategyCommand("not json")
        shouldShow().let { assertFalse(it.has("k")); assertFalse(it.getBoolean("strategy_shadow_plan_available")) }
    }
}
