/*
 * Coordinates a set of ad-unit layers for rewarded and interstitial ads: it parses remote JSON
 * config into ordered AdsWaterfall layers, assigns benchmark, main, backup and optimize roles, and
 * keeps enough ads loaded. Control starts in initConfig, then moves through onInitialized or
 * enableAutoFill into startAutoFill. After that, every load, failure or close callback posts
 * checkAdLoadedStatus to the main looper, and that method picks the next layer to load through
 * autofillWaterfall, checkAndTryBackupWaterfall and checkAndTryOptimizeWaterfall. Every automatic
 * request passes through scheduleWaterfall, where a request policy from AdRequestPolicyRuntime and
 * an optional strategy command can delay, block or re-time it. Show and ad-view calls always go to
 * the ready layer with the highest eCPM.
 */
package com.bribetec.wssdk.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bribetec.wssdk.ads.AdsWaterfall.AdsWaterfallConfig
import com.bribetec.wssdk.ads.applovin.AppLovinManager
import com.bribetec.wssdk.ads.request.AdRequestPolicy
import com.bribetec.wssdk.ads.request.AdRequestPolicyRuntime
import com.bribetec.wssdk.ads.strategy.AdStrategyCommandSlot
import com.bribetec.wssdk.ads.strategy.AdStrategyControlCommand
import com.bribetec.wssdk.ads.strategy.AdStrategyRetryPolicy
import com.bribetec.wssdk.ads.strategy.AdStrategyWaterfallSnapshot
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import com.bribetec.wssdk.ws.ADPosition
import com.bribetec.wssdk.ws.ADType
import com.bribetec.wssdk.ws.TAG
import kotlin.math.max
import kotlin.math.min
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts both as the IWaterfallManager that callers use and as the InternalAdsListener that every
 * AdsWaterfall it creates reports to, forwarding each event to adsListener.
 */
class AdsWaterfallManager(
    private val context: Context,
    private val mediationImp: IMediation,
    private val adType: ADType
) : IWaterfallManager, InternalAdsListener {
    /**
     * Layer configs in config order; a position in this list is the layer index used for the main
     * index, for downgrades and for the auto-group optimize walk. Only configs loaded by
     * loadAdsConfig enter this list.
     */
    private val adWaterfallConfigList: MutableList<AdsWaterfallConfig> = mutableListOf()
    /**
     * Waterfalls keyed by ad unit id. This map also holds waterfalls created on demand by loadAd
     * and probe waterfalls, which have no entry in adWaterfallConfigList, yet all of them count
     * toward fill and winner selection.
     */
    private val adWaterfallMap = HashMap<String, AdsWaterfall>()

    private var adsListener: InternalAdsListener? = null

    /**
     * Auto fill starts only when both this flag and hasInitialized are true; enableAutoFill and
     * onInitialized each check the other, so the two calls may come in either order.
     */
    private var isAutoFillEnabled = false
    private var hasInitialized = false

    internal var configTag = ""
    internal var configVersion = 0
    internal var subConfigTag = ""
    /**
     * Index into adWaterfallConfigList of the preferred main layer, read from Settings on load and
     * written back by changeMainWaterfall so it carries over to later launches.
     */
    private var curMainWaterfallIndex = 0
    /**
     * System.nanoTime() at the start of the current no-fill period, or 0 while some layer is
     * ready; it starts at construction time, so the manager begins in the unfilled state.
     */
    private var noAdFillTimeNanos = System.nanoTime()
    private var benchmarkWaterfall: AdsWaterfall? = null
    internal var originMainWaterfall: AdsWaterfall? = null
    private var mainWaterfall: AdsWaterfall? = null
    internal var backupWaterfall: AdsWaterfall? = null
    internal var backupFirst = false
    internal var optimizeAutoGroup = false
    private var optimizeWaterfall: AdsWaterfall? = null
    private var curOptimizeIndex: Int = 0
    /**
     * Retry schedule in milliseconds for layers with no role tag; the three nullable lists below
     * hold the schedules for main, backup/benchmark and optimize layers.
     */
    private var waterfallRetryIntervalMillis: List<Long> = WF_RETRY_INTERVAL_MILLIS_LIST
    private var mainWaterfallRetryIntervalMillis: List<Long>? = null
    private var backupWaterfallRetryIntervalMillis: List<Long>? = null
    private var optimizeWaterfallRetryIntervalMillis: List<Long>? = null

    private var optimizeThreshold = OPTIMIZE_ECPM_THRESHOLD
    internal var optimizeDelayMillis = OPTIMIZE_DELAY_MILLIS_MIN
    private var backupWaitTimeMillis = BACKUP_WAIT_TIME_MILLIS_MIN
    private var backupWaitFailCount = BACKUP_WAIT_FAIL_COUNT_MIN

    /**
     * Live fill target, which the request policy or a strategy command may change;
     * configuredMaxFillCount keeps the config value so overrides can be reset to it.
     */
    private var maxFillCount = FILL_COUNT_MIN
    private var configuredMaxFillCount = FILL_COUNT_MIN
    private var mainDowngradeFailCount = MAIN_DOWNGRADE_FAIL_COUNT_MAX
    private var requestIgnoreNetworkStatus = false

    /**
     * Optimize ad unit ids as configured, kept so updateMainWaterfall can rebuild
     * rewardOptimizeAdUnitIdList (the round-robin list that checkAndTryOptimizeWaterfall walks)
     * after clearing it.
     */
    private val originRewardOptimizeAdUnitIdList = mutableListOf<String>()
    private val rewardOptimizeAdUnitIdList = mutableListOf<String>()
    private var lastShouldShowNanoTimeMap = mutableMapOf<String, Long>()
    internal var lastLoadAdTimeMap = mutableMapOf<String, Long>()

    private var settingsKeyEcpmList: String = ""
    private var settingsKeyFirstEcpm: String = ""
    /**
     * Average recent fill eCPM, used to match a layer's eCPM range when choosing the main layer
     * and to scale the optimize threshold; only a positive average replaces it.
     */
    private var userValue = 0.0

    /**
     * Holds the current strategy control command, if any; a command with shouldOverrideLegacyFlow
     * pins the main and optimize layers and turns request-policy overrides off.
     */
    private val strategyCommandSlot = AdStrategyCommandSlot()

    private var mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Millisecond clock for request-policy timing. It is internal and replaceable, so scheduling
     * and the diagnostic rate limit can run on another time source.
     */
    internal var requestPolicyClock: () -> Long = { System.nanoTime() / 1_000_000 }

    internal var postWaterfallTask: (Runnable, Long) -> Unit =
        { task, delay -> mainHandler.postDelayed(task, delay) }

    /**
     * For each ad unit id, a token for the one optimize or retry task that is waiting on a
     * policy-defined delay; another such request for the same unit is dropped while the token is
     * present.
     */
    internal val pendingOptTiming = LinkedHashMap<String, Any>()

    /**
     * Time on requestPolicyClock when each ad unit's scheduled request was last dispatched.
     */
    internal val lastPolicyRequestMillis = LinkedHashMap<String, Long>()

    /**
     * Posted tasks registered while request-policy overrides are active, each mapped to a restore
     * action that cancels the task and reschedules it with its remaining wait once the overrides
     * lift.
     */
    internal val policyTasks = LinkedHashMap<Runnable, () -> Unit>()

    /**
     * Last emit time for each blocked reason, which limits diagnoseRequestPolicy to one event per
     * reason per minute; it is cleared whenever the published policy signature changes.
     */
    private val policyDiagnostics = LinkedHashMap<String, Long>()

    private var requestPolicy: AdRequestPolicy.Decision? = null

    /**
     * Signature of the last decision reported by refreshRequestPolicy, so an unchanged decision is
     * not reported twice.
     */
    private var publishedRequestPolicy = ""

    /**
     * The Settings keys must be set before updateUserValue reads them, and initConfig must load
     * layers before refreshRequestPolicy, which returns early without a config tag and layers. The
     * listener reruns the evaluation whenever the runtime's policy changes.
     */
    init {
        if (adType == ADType.RewardVideo) {
            settingsKeyEcpmList = Settings.ID.ADS_REWARD_FILL_ECPM_LIST.toString()
            settingsKeyFirstEcpm = Settings.ID.ADS_REWARD_FILL_ECPM_FIRST.toString()
        } else if (adType == ADType.Interstitial) {
            settingsKeyEcpmList = Settings.ID.ADS_INTERSTITIAL_FILL_ECPM_LIST.toString()
            settingsKeyFirstEcpm = Settings.ID.ADS_INTERSTITIAL_FILL_ECPM_FIRST.toString()
        }
        updateUserValue()
        initConfig()
        if (adType in AVAILABLE_AD_TYPE_LIST) {
            AdRequestPolicyRuntime.addListener { refreshRequestPolicy() }
            refreshRequestPolicy()
        }
    }

    private fun updateUserValue() {
        getUserValue().run {
            // A zero average, or a failed read, keeps the previous userValue.
            if (this > 0) {
                userValue = this
            }
        }
    }

    /**
     * Averages the stored eCPM list: [10, 20, 30] gives 60 / 3 = 20. A blank stored value returns
     * 0, and JSON that cannot be parsed clears the stored value and also returns 0.
     */
    private fun getUserValue(): Double {
        var result = 0.0
        Settings.getString(settingsKeyEcpmList, "").also { json ->
            if (json.isBlank()) {
                return 0.0
            }

            try {
                JSONArray(json).run {
                    for (index in 0..<this.length()) {
                        result += this.optDouble(index)
                    }
                    result /= this.length()
                }
            } catch (e: Exception) {
                Settings.edit().putString(settingsKeyEcpmList, "").apply()
                return 0.0
            }
        }

        return result
    }

    /**
     * Loads the layer config once; a later call returns true as soon as layers or a tag exist.
     * Returns false when the config string is missing or the config sets enable to false, and true
     * otherwise, including after a parse error caught below.
     */
    fun initConfig(): Boolean {
        if (adWaterfallConfigList.isNotEmpty() || configTag.isNotEmpty()) {
            return true
        }
        // Ad types other than rewarded and interstitial need no config and count as initialized.
        if (adType !in AVAILABLE_AD_TYPE_LIST) {
            return true
        }

        val jsonString = when (adType) {
            ADType.RewardVideo -> {
                ConfigManager.getString("ads_config")
            }

            ADType.Interstitial -> {
                ConfigManager.getString("ads_config_interstitial")
            }

            else -> {
                ""
            }
        }

        if (jsonString.isNullOrBlank()) {
            return false
        }

        try {
            val adsConfig = JSONObject(jsonString)
            configTag = adsConfig.optString("tag", "")
            configVersion = adsConfig.optInt("version", 0)
            // configTag and configVersion are already recorded when the config is disabled, but no
            // layers are loaded, so refreshRequestPolicy still stops at its empty-layer check.
            if (!adsConfig.optBoolean("enable", true)) {
                Log.d(TAG, "AdsWaterfallManager.init enable=[false]")
                return false
            }

            // A chosen sub config replaces the top-level object for all layer and tuning values,
            // while configTag and configVersion keep the top-level values.
            val subConfig = pickAdsConfigFromSubList(adsConfig)
            if (subConfig != null) {
                subConfigTag = subConfig.optString("tag", "")
                loadAdsConfig(subConfig)
            } else {
                loadAdsConfig(adsConfig)
            }

            var commonData = JSONObject()
            try {
                commonData = commonData.apply {
                    put("ad_mediation_name", "MAX")
                    put("ad_type", adType)
                    put("ad_config_tag", configTag)
                    put("ad_config_version", configVersion)
                    put("ad_sub_config_tag", subConfigTag)
                }
            } catch (e: Exception) {
                Log.e(TAG, "AdsManager.commonData e=[$e]")
            }
            ThinkingDataManager.trackInternalEvent("ws_app_ad_config_init", commonData)
        } catch (e: Exception) {
            // DO NOTHING
        }

        // This runs even after a parse failure; updateMainWaterfall returns at once when no layers
        // were loaded.
        updateMainWaterfall()
        return true
    }

    /**
     * Picks one sub config at random in proportion to its weight, where a missing weight counts as
     * 1 and a negative weight as 0. With weights 1 and 3 the total is 4; a draw of 2.5 passes the
     * first entry (running sum 1) and stops at the second (running sum 4).
     */
    private fun pickAdsConfigFromSubList(adsConfig: JSONObject): JSONObject? {
        val subList = adsConfig.optJSONArray("sub_config_list") ?: return null
        if (subList.length() == 0) return null

        val weights = mutableListOf<Double>()
        var total = 0.0
        for (i in 0 until subList.length()) {
            // Each entry is read as a string and parsed again, so an entry that is not an object
            // throws here, and initConfig's catch handles it.
            val item = JSONObject(subList.optString(i))
            val weight = item.optDouble("weight", 1.0).coerceAtLeast(0.0)
            weights.add(weight)
            total += weight
        }

        // When every weight is 0 the draw is 0, and the first entry wins because 0 <= 0.
        val random = Random.nextDouble() * total
        var accumulated = 0.0
        for (i in 0 until subList.length()) {
            val item = JSONObject(subList.optString(i))
            val weight = item.optDouble("weight", 1.0).coerceAtLeast(0.0)
            accumulated += weight
            if (random <= accumulated) {
                return item
            }
        }
        return null
    }

    /**
     * Applies one config object in order: main index, tuning values with their minimums, retry
     * lists, layers from wf_reward_config, then optimize layers, and finally a single B2B opt-out
     * call for every flagged layer.
     */
    private fun loadAdsConfig(adsConfig: JSONObject) {
        if (adType == ADType.RewardVideo) {
            // A main index saved by an earlier changeMainWaterfall takes priority over the config
            // default.
            curMainWaterfallIndex = Settings.getInt(
                Settings.ID.ADS_REWARD_MAIN_WATERFALL_INDEX.toString(),
                adsConfig.optInt("default_main_waterfall_index", MAIN_WATERFALL_INDEX_DEFAULT)
            )
        } else if (adType == ADType.Interstitial) {
            curMainWaterfallIndex = Settings.getInt(
                Settings.ID.ADS_INTERSTITIAL_MAIN_WATERFALL_INDEX.toString(),
                adsConfig.optInt("default_main_waterfall_index", MAIN_WATERFALL_INDEX_DEFAULT)
            )
        }

        if (adsConfig.optBoolean("max_disable_auto_retry", false)) {
            AppLovinManager.disableMAXAutoRetry(AppManager.application as Context, adType)
        }

        optimizeThreshold = adsConfig.optDouble("optimize_threshold", OPTIMIZE_ECPM_THRESHOLD)
        // Seconds become milliseconds with a floor: optimize_delay_sec 4.5 gives 4500 ms, which
        // max raises to 10000 ms.
        optimizeDelayMillis =
            max(OPTIMIZE_DELAY_MILLIS_MIN, (adsConfig.optDouble("optimize_delay_sec", 0.0) * 1000.0).toLong())
        backupWaitTimeMillis = max(
            BACKUP_WAIT_TIME_MILLIS_MIN,
            (adsConfig.optDouble("backup_wait_time_sec", 0.0) * 1000.0).toLong()
        )
        backupWaitFailCount = max(
            BACKUP_WAIT_FAIL_COUNT_MIN,
            adsConfig.optInt("backup_wait_fail_count", 0)
        )
        backupFirst = adsConfig.optBoolean("backup_first", false)
        optimizeAutoGroup = adsConfig.optBoolean("optimize_auto_group", false)
        // A max_fill_count below FILL_COUNT_MIN, including a missing one (read as 0), becomes 2.
        maxFillCount = max(FILL_COUNT_MIN, adsConfig.optInt("max_fill_count", 0))
        configuredMaxFillCount = maxFillCount
        mainDowngradeFailCount = adsConfig.optInt("main_downgrade_fail_count", MAIN_DOWNGRADE_FAIL_COUNT_MAX)
        // A negative fail count falls back to 10; 0 is kept, so with auto grouping the main layer
        // is downgraded on every check.
        if (mainDowngradeFailCount < 0) {
            mainDowngradeFailCount = MAIN_DOWNGRADE_FAIL_COUNT_MAX
        }
        requestIgnoreNetworkStatus = adsConfig.optBoolean("request_ignore_network_status", false)

        if (adType == ADType.RewardVideo) {
            Settings.edit().putString(Settings.ID.ADS_CONFIG_TAG.toString(), configTag).apply()
        } else if (adType == ADType.Interstitial) {
            Settings.edit().putString(Settings.ID.ADS_CONFIG_TAG_INTERSTITIAL.toString(), configTag).apply()
        }

        // The config gives seconds, so [30, 90] becomes [30000, 90000]. The role-specific lists
        // stay null when absent, and getRetryInterval then uses its 5-minute cap rather than this
        // default list.
        waterfallRetryIntervalMillis = loadIntervalFromJSONArray(
            adsConfig.optJSONArray("wf_retry_interval_sec")
        ) ?: WF_RETRY_INTERVAL_MILLIS_LIST
        mainWaterfallRetryIntervalMillis = loadIntervalFromJSONArray(
            adsConfig.optJSONArray("wf_retry_interval_sec_main")
        )
        backupWaterfallRetryIntervalMillis = loadIntervalFromJSONArray(
            adsConfig.optJSONArray("wf_retry_interval_sec_backup")
        )
        optimizeWaterfallRetryIntervalMillis = loadIntervalFromJSONArray(
            adsConfig.optJSONArray("wf_retry_interval_sec_optimize")
        )

        val defaultDisableMaxB2B = adsConfig.optBoolean("max_disable_b2b_default", false)

        adsConfig.optJSONArray("wf_reward_config")?.run {
            for (index in 0 until this.length()) {
                this.optString(index).run {
                    JSONObject(this).run {
                        val adWaterfallConfig = AdsWaterfallConfig().apply {
                            adType = this@AdsWaterfallManager.adType
                            adUnitId = optString("ad_unit_id")
                            name = optString("name")
                            // user_value is an eCPM pair [min, max]; a missing max is unbounded,
                            // and updateMainWaterfall tests userValue against it with min
                            // inclusive and max exclusive.
                            optJSONArray("user_value")?.run {
                                ecpmMin = this.optDouble(0, 0.0)
                                ecpmMax = this.optDouble(1, Double.MAX_VALUE)
                            }
                            // A benchmark layer uses its own max_disable_b2b flag; every other
                            // layer uses the config-wide default.
                            benchmark = optBoolean("benchmark").let {
                                if (it) {
                                    disableMAXB2B = optBoolean("max_disable_b2b", false)
                                    return@let true
                                }

                                disableMAXB2B = defaultDisableMaxB2B
                                return@let false
                            }
                        }

                        // return@run leaves only this element's block, so a layer with no ad unit
                        // id is skipped and the loop continues.
                        if (adWaterfallConfig.adUnitId.isEmpty()) {
                            Log.w(TAG, "AdsWaterfallManager.init.error adUnitId is empty")
                            return@run
                        }
                        addWaterfallByConfig(adWaterfallConfig)
                    }
                }
            }
        }

        adsConfig.optJSONArray("wf_reward_optimize_list")?.run {
            for (index in 0 until this.length()) {
                this.optString(index).run {
                    if (this.isBlank()) {
                        return@run
                    }

                    // Recorded before the layer is built, so updateMainWaterfall can rebuild the
                    // optimize list from it.
                    originRewardOptimizeAdUnitIdList.add(this)

                    val adWaterfallConfig = AdsWaterfallConfig().apply {
                        adType = this@AdsWaterfallManager.adType
                        adUnitId = this@run
                        // Names follow array positions, so a blank entry at position 1 leaves a
                        // gap: the entry after it is named opt_3.
                        name = "opt_" + (index + 1)
                        tag = "optimize"
                    }

                    addWaterfallByConfig(adWaterfallConfig)
                }
            }
        }

        adWaterfallConfigList.mapNotNull { config ->
            if (config.disableMAXB2B) config.adUnitId else null
        }.takeIf { adUnitIds ->
            adUnitIds.isNotEmpty()
        }?.run {
            AppLovinManager.disableMAXB2BAdUnit(AppManager.application as Context, this)
        }
    }

    /**
     * Returns defValue when the key is absent; otherwise converts every entry from seconds to
     * milliseconds, and an entry that is not a number becomes 0. An empty array gives an empty
     * list, which getRetryInterval treats as the cap interval.
     */
    private fun loadIntervalFromJSONArray(array: JSONArray?, defValue: List<Long>? = null): List<Long>? {
        if (array == null) {
            return defValue
        }

        val result = mutableListOf<Long>()
        for (index in 0 until array.length()) {
            result.add(array.optLong(index) * 1000)
        }
        return result
    }

    /**
     * Registers a layer in both collections with this manager as its listener; a repeated ad unit
     * id replaces the map entry while the config list keeps both configs.
     */
    private fun addWaterfallByConfig(config: AdsWaterfallConfig) {
        AdsWaterfall(
            mediationImp,
            config.adType,
            config.adUnitId,
            this
        ).also {
            it.config = config
            adWaterfallMap[config.adUnitId] = it
            adWaterfallConfigList.add(config)
        }
    }

    fun setAdsListener(listener: InternalAdsListener) {
        adsListener = listener
    }

    internal fun enableAutoFill() {
        isAutoFillEnabled = true
        if (hasInitialized) {
            startAutoFill()
        }
    }

    /**
     * 中介初始化完成后调用
     */
    internal fun onInitialized() {
        Log.i(TAG, "AdsWaterfallManager.mediation.initialize OK")
        hasInitialized = true
        if (isAutoFillEnabled) {
            startAutoFill()
        }
    }

    private fun isInitialized(): Boolean {
        return hasInitialized
    }

    /**
     * 加载广告
     */
    override fun loadAd(adUnitId: String, tuId: String, adType: ADType, isPreload: Boolean) {
        // Refreshed first, so the fill limit and overrides are current for whatever requests
        // follow.
        refreshRequestPolicy()
        if (!isInitialized()) {
            return
        }

        // With request_ignore_network_status set, loads go ahead even when the network reports
        // unavailable.
        if (!requestIgnoreNetworkStatus && !AppManager.isNetworkAvailable()) {
            Log.d(TAG, "AdsWaterfallManager.loadAd.skip network unavailable")
            return
        }

        // getWaterfallToLoad may ignore adUnitId and return the winner or a role layer. An id gets
        // its own new waterfall only when no candidate exists and the id is not yet mapped; that
        // waterfall joins adWaterfallMap but not the config list.
        var waterfall: AdsWaterfall? = getWaterfallToLoad(adUnitId)
        if (waterfall == null) {
            waterfall = AdsWaterfall(mediationImp, adType, adUnitId, this)
            adWaterfallMap[adUnitId] = waterfall
        }
        Log.d(
            TAG,
            "AdsWaterfallManager.loadAd tuId=[$tuId] adUnitId=[${adUnitId}] adType=[${adType}] preload=[$isPreload] waterfall=[$waterfall]"
        )
        waterfall.loadAd(tuId, isPreload)
        lastLoadAdTimeMap[waterfall.adUnitId] = System.nanoTime()
    }

    /**
     * 只需当前优选鉴定层即可
     */
    override fun isAdReady(adUnitId: String): Boolean {
        if (!isInitialized()) {
            return false
        }

        // Readiness comes from the winning layer across all layers; the adUnitId argument is not
        // consulted.
        return getWinnerWaterfall()?.isReady() == true
    }

    override fun showAd(adUnitId: String, tuId: String) {
        if (!isInitialized()) {
            return
        }

        Log.d(
            TAG,
            "AdsWaterfallManager.showAd tuId=[$tuId] adUnitId=[$adUnitId] name=[${getWinnerWaterfall()?.config?.name}] ecpm=[${getWinnerWaterfall()?.ecpm}]"
        )
        // The ad is shown from the ready layer with the highest eCPM, whatever adUnitId was
        // passed.
        getWinnerWaterfall()?.showAd(tuId)
    }

    /**
     * Reports a should-show event with the seconds since the last event for this tuId and since
     * fill was lost, then runs a load check if still unfilled.
     */
    override fun logAdShouldShow(tuId: String) {
        refreshRequestPolicy()
        val lastShouldShowNanoTime = lastShouldShowNanoTimeMap[tuId] ?: 0L
        val currentNanoTime = System.nanoTime()
        // Nanoseconds are cut to whole milliseconds and then turned into seconds: 2,500,000,000 ns
        // gives 2500 ms, then 2.5. A tuId with no earlier record is measured from a baseline of 0.
        val interval = (currentNanoTime - lastShouldShowNanoTime) / 1000000L / 1000.0
        lastShouldShowNanoTimeMap[tuId] = currentNanoTime

        // -1.0 marks that an ad is currently filled.
        val noFillInterval = if (noAdFillTimeNanos == 0L) {
            -1.0
        } else {
            (System.nanoTime() - noAdFillTimeNanos) / 1000000L / 1000.0
        }

        var eventData = JSONObject().apply {
            put("ad_tu_id", tuId)
            put("ad_event_interval", interval)
            put("ad_fill_count", getFillCount())
            put("ad_no_fill_interval", noFillInterval)
            put("ad_type", adType)
            appendStrategyEventMetadata(this)
            appendRequestPolicyMetadata(this)
        }
        ThinkingDataManager.trackInternalEvent("ws_app_ad_should_show", eventData)

        if (noFillInterval > 0) {
            // 仍无填充时重新检查加载状态
            checkAdLoadedStatus()
        }
    }

    /**
     * The ad-view calls below act on the current winner only and do nothing when no layer is
     * ready.
     */
    fun hideAdView(tuId: String) {
        getWinnerWaterfall()?.hideAdView(tuId)
    }

    fun destroyAdView(tuId: String) {
        getWinnerWaterfall()?.destroyAdView(tuId)
    }

    fun setAdViewPosition(tuId: String, adPosition: ADPosition) {
        getWinnerWaterfall()?.setAdViewPosition(tuId, adPosition)
    }

    fun startAdViewAutoRefresh(tuId: String) {
        getWinnerWaterfall()?.startAdViewAutoRefresh(tuId)
    }

    fun stopAdViewAutoRefresh(tuId: String) {
        getWinnerWaterfall()?.stopAdViewAutoRefresh(tuId)
    }

    /**
     * Order of choice: a ready winner is reused; otherwise the benchmark while no first eCPM is
     * stored; otherwise an unready backup when backupFirst is set; otherwise the main layer. Only
     * when the chosen role is null is the id looked up.
     */
    private fun getWaterfallToLoad(adUnitId: String): AdsWaterfall? {
        return if (getWinnerWaterfall()?.isReady() == true) {
            getWinnerWaterfall()
        } else {
            (if (shouldSetBenchmark()) {
                // 尚无首个 eCPM 记录时加载基准层
                benchmarkWaterfall
            } else if (backupFirst && backupWaterfall?.isReady() == false) {
                backupWaterfall
            } else {
                mainWaterfall
            }) ?: getWaterfallByAdUnitId(adUnitId)
        }
    }

    /**
     * Returns the ready layer with the highest eCPM: with ready layers at 8.0 and 12.5 it returns
     * the 12.5 one. A single ready layer wins even at eCPM 0, and ties keep the first one in
     * HashMap iteration order.
     */
    private fun getWinnerWaterfall(): AdsWaterfall? {
        var winnerEcpm: Double = 0.0
        var winner: AdsWaterfall? = null
        for (entry in adWaterfallMap.values) {
            if (entry.isReady()) {
                if (winner == null || winnerEcpm < entry.ecpm) {
                    winner = entry
                    winnerEcpm = winner.ecpm
                }
            }
        }
        return winner
    }

    /**
     * Counts every ready waterfall in the map, including on-demand and probe ones.
     */
    override fun getFillCount(): Int {
        if (adWaterfallMap.isEmpty()) {
            return 0
        }
        var fillCount = 0
        adWaterfallMap.values.forEach { entry ->
            if (entry.isReady()) {
                fillCount++
            }
        }
        return fillCount
    }

    override fun getEcpm(): Double {
        return getWinnerWaterfall()?.ecpm ?: 0.0
    }

    internal fun getBackupEcpm(): Double {
        return backupWaterfall?.ecpm ?: 0.0
    }

    internal fun applyStrategyCommandJson(commandJson: String) {
        applyStrategyCommand(AdStrategyControlCommand.fromJson(commandJson))
    }

    /**
     * Does nothing when no command is held; otherwise clearing undoes any fill-count override and
     * pinned main layer.
     */
    internal fun clearStrategyCommand() {
        if (strategyCommandSlot.current() == null) return
        strategyCommandSlot.clear()
        restoreStrategyOverrides()
    }

    internal fun appendStrategyEventMetadata(data: JSONObject) {
        strategyCommandSlot.appendEventMetadata(data)
    }

    internal fun requestPolicyMetadata(): JSONObject {
        refreshRequestPolicy()
        return JSONObject().also { appendRequestPolicyMetadata(it) }
    }

    /**
     * Skipped under an overriding command, so events are not tied to a request-policy group;
     * otherwise only an enabled decision adds its config reference and group.
     */
    private fun appendRequestPolicyMetadata(data: JSONObject) {
        val command = strategyCommandSlot.current()
        if (command != null && command.shouldOverrideLegacyFlow) return
        requestPolicy?.takeIf { it.enabled }?.let {
            data.put("strategy_config_ref", it.configRef)
            data.put("strategy_group_id", it.groupId)
        }
    }

    /**
     * Policy state is only touched on the main looper; a call from another thread re-posts itself
     * and returns.
     */
    internal fun refreshRequestPolicy() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { refreshRequestPolicy() }
            return
        }
        // Nothing is evaluated until a config with layers has loaded, so the constructor's call
        // and the runtime listener do nothing for unconfigured managers.
        if (configTag.isEmpty()) return
        if (adWaterfallConfigList.isEmpty() || adType !in AVAILABLE_AD_TYPE_LIST) {
            return
        }
        val previous = requestPolicy
        val hadOverrides = hasRequestPolicyOverrides()
        val slotType = if (adType == ADType.RewardVideo) "rewarded" else "interstitial"
        // The configured fill count, not the live one, is the baseline, so an earlier override
        // never feeds back into the evaluation.
        val decision = AdRequestPolicyRuntime.evaluate(slotType, configuredMaxFillCount)
        // A disabled, unassigned decision is ignored entirely while no decision has ever been
        // stored: requestPolicy stays null and no event is sent.
        if (!decision.enabled && previous == null &&
            decision.groupId == "adreq_unassigned" && decision.reason == "disabled") {
            return
        }
        val command = strategyCommandSlot.current()
        val externallyScheduled = command?.shouldOverrideLegacyFlow == true
        // Under an overriding strategy command the decision is kept for reporting, but it is
        // forced to the configured fill count and tagged adreq_external, and maxFillCount keeps
        // the command's value.
        val effective = if (externallyScheduled) {
            decision.copy(maxFillCount = configuredMaxFillCount,
                          configRef = "adreq_external")
        } else decision
        if (!externallyScheduled) {
            maxFillCount = effective.maxFillCount
        }
        requestPolicy = effective
        // If overrides were active before this evaluation and are not now, the held tasks are
        // released and rescheduled.
        if (hadOverrides && !hasRequestPolicyOverrides()) releaseRequestPolicyTasks()
        // Any change in identity scope, config or decision fields produces one event. The action
        // is disable for reason disabled, fallback for the adreq_base reference, and apply
        // otherwise.
        val signature = "${AdRequestPolicyRuntime.identityScope()}|$configTag|$configVersion|$subConfigTag|" +
            "${effective.configRef}|${effective.groupId}|${effective.reason}|${effective.source}"
        if (signature != publishedRequestPolicy) {
            publishedRequestPolicy = signature
            policyDiagnostics.clear()
            val action = if (effective.reason == "disabled") "disable"
                         else if (effective.configRef == "adreq_base") "fallback" else "apply"
            emitRequestPolicyEvent(action, effective.reason)
        }
    }

    /**
     * Does nothing while no decision has been stored.
     */
    private fun emitRequestPolicyEvent(action: String, reason: String) {
        val decision = requestPolicy ?: return
        ThinkingDataManager.trackAdRequestPolicyApply(JSONObject()
            .put("ad_type", adType)
            .put("ad_config_tag", configTag)
            .put("ad_config_version", configVersion)
            .put("ad_sub_config_tag", subConfigTag)
            .put("strategy_config_ref", decision.configRef)
            .put("strategy_group_id", decision.groupId)
            .put("action", action)
            .put("reason", reason)
            .put("platform", decision.source))
    }

    /**
     * Reports a blocked request at most once a minute per reason, and only while overrides are
     * active: pool_full at 1000 ms is sent, a second one at 30000 ms is dropped, and one at 61000
     * ms is sent.
     */
    internal fun diagnoseRequestPolicy(reason: String) {
        if (!hasRequestPolicyOverrides()) return
        val now = requestPolicyClock()
        val last = policyDiagnostics[reason]
        if (last != null && now - last < 60000L) return
        policyDiagnostics[reason] = now
        emitRequestPolicyEvent("blocked", reason)
    }

    /**
     * Overrides count only when the decision is enabled, is neither the base nor the external
     * reference, no overriding command is active, and it changes something: a fill count other
     * than the configured one, or its own optimize delay or retry intervals.
     */
    internal fun hasRequestPolicyOverrides(): Boolean =
        requestPolicy?.let { it.enabled &&
            it.configRef !in setOf("adreq_base", "adreq_external") &&
            strategyCommandSlot.current()?.shouldOverrideLegacyFlow != true &&
            (it.maxFillCount != configuredMaxFillCount ||
             it.optimizeDelayMillis != null || it.optimizeRetryIntervalsMillis != null) } == true

    /**
     * The restore actions are copied before all policy bookkeeping is cleared, because each action
     * calls scheduleWaterfall, which may put new entries into policyTasks.
     */
    private fun releaseRequestPolicyTasks() {
        val tasks = policyTasks.values.toList()
        policyTasks.clear(); pendingOptTiming.clear(); lastPolicyRequestMillis.clear()
        tasks.forEach { it() }
    }

    /**
     * Describes each configured layer in config order; on-demand and probe waterfalls are left
     * out. A layer named default, in any case, is reported as a benchmark even without the flag.
     */
    internal fun buildStrategySnapshotJson(): String {
        val layers = mutableListOf<AdStrategyWaterfallSnapshot.Layer>()
        for (i in adWaterfallConfigList.indices) {
            val config = adWaterfallConfigList[i]
            val waterfall = adWaterfallMap[config.adUnitId]
            layers.add(
                AdStrategyWaterfallSnapshot.Layer(
                    index = i,
                    name = config.name,
                    adUnitId = config.adUnitId,
                    isDefault = config.benchmark || config.name.equals("default", ignoreCase = true),
                    isReady = waterfall?.isReady() == true,
                    ecpm = waterfall?.ecpm ?: 0.0,
                    tag = config.tag,
                    ecpmMin = config.ecpmMin,
                    ecpmMax = config.ecpmMax,
                    failedCount = waterfall?.failedCount ?: 0
                )
            )
        }
        return AdStrategyWaterfallSnapshot(
            adType = adType.toString(),
            configTag = configTag,
            configVersion = configVersion,
            subConfigTag = subConfigTag,
            mainLayerIndex = mainWaterfall?.let { getWaterfallIndex(it) } ?: -1,
            maxFillCount = maxFillCount,
            readyPoolFillCount = getFillCount(),
            winnerEcpm = getEcpm(),
            backupEcpm = getBackupEcpm(),
            environmentHeatScore = getEnvironmentHeatScore(),
            layers = layers
        ).toJson()
    }

    /**
     * Only rewarded ads take commands. A non-overriding command is stored and the layers are
     * recomputed; an overriding one whose main id is unknown or is a benchmark is recorded as not
     * applied; otherwise it sets the fill count and pins the layers.
     */
    private fun applyStrategyCommand(command: AdStrategyControlCommand) {
        if (adType != ADType.RewardVideo) return
        if (!command.shouldOverrideLegacyFlow) {
            strategyCommandSlot.apply(command)
            restoreStrategyOverrides()
            return
        }

        val mainWaterfall = getWaterfallByAdUnitId(command.mainAdUnitId)
        if (mainWaterfall == null || mainWaterfall.config?.benchmark == true) {
            strategyCommandSlot.applyOrClear(command, isValid = false)
            restoreStrategyOverrides()
            return
        }

        // A non-positive command value keeps the current fill count; a positive value below 2 is
        // raised to 2.
        if (command.maxFillCount > 0) {
            maxFillCount = max(FILL_COUNT_MIN, command.maxFillCount)
        }
        strategyCommandSlot.applyOrClear(command, isValid = true)
        pinStrategyMainAndOptimize(command, mainWaterfall)
    }

    /**
     * The fill count is reset first so refreshRequestPolicy can apply the policy value, then
     * updateMainWaterfall rebuilds the roles and pins the command layers again if an overriding
     * command remains.
     */
    private fun restoreStrategyOverrides() {
        maxFillCount = configuredMaxFillCount
        refreshRequestPolicy()
        updateMainWaterfall()
    }

    /**
     * Pins the command's main layer; if that layer was the backup, the benchmark takes over as
     * backup unless it is the same layer, in which case no backup is left.
     */
    private fun pinStrategyMainAndOptimize(command: AdStrategyControlCommand, mainWaterfall: AdsWaterfall) {
        setRuntimeMainWaterfall(mainWaterfall)
        if (backupWaterfall?.adUnitId == mainWaterfall.adUnitId) {
            backupWaterfall = if (benchmarkWaterfall?.adUnitId != mainWaterfall.adUnitId) {
                benchmarkWaterfall
            } else {
                null
            }
        }

        // The optimize list is rebuilt from the command in its order, dropping unknown ids,
        // benchmark layers and the pinned main layer.
        rewardOptimizeAdUnitIdList.clear()
        for (adUnitId in command.optimizeAdUnitIds) {
            val waterfall = getWaterfallByAdUnitId(adUnitId) ?: continue
            if (waterfall.config?.benchmark == true) continue
            if (adUnitId == mainWaterfall.adUnitId) continue
            rewardOptimizeAdUnitIdList.add(adUnitId)
        }
    }

    /**
     * Runs after updateMainWaterfall so a recompute does not undo a pinned command; during the
     * benchmark phase nothing is pinned.
     */
    private fun reapplyStrategyOverrideAfterRecalc(isBenchmarkOnly: Boolean) {
        if (isBenchmarkOnly) return
        val command = strategyCommandSlot.current() ?: return
        if (!command.shouldOverrideLegacyFlow) return
        val mainWaterfall = getWaterfallByAdUnitId(command.mainAdUnitId) ?: return
        if (mainWaterfall.config?.benchmark == true) return
        pinStrategyMainAndOptimize(command, mainWaterfall)
    }

    /**
     * Unlike changeMainWaterfall, this does not update curMainWaterfallIndex or Settings, so a pin
     * from a strategy command is not saved; waterfalls outside the config list are ignored.
     */
    private fun setRuntimeMainWaterfall(waterfall: AdsWaterfall) {
        val index = getWaterfallIndex(waterfall)
        if (index < 0) return
        mainWaterfall?.config?.tag = ""
        mainWaterfall = waterfall
        waterfall.config?.tag = "main"
    }

    /**
     * Maps the larger of winner and backup eCPM to a score band: winner 12 and backup 25 give 25,
     * which falls in the 20 band, so the score is 0.72.
     */
    private fun getEnvironmentHeatScore(): Double {
        val heatEcpm = max(getEcpm(), getBackupEcpm())
        return when {
            heatEcpm >= 40.0 -> 0.9
            heatEcpm >= 20.0 -> 0.72
            heatEcpm >= 10.0 -> 0.5
            heatEcpm >= 5.0 -> 0.28
            else -> 0.0
        }
    }

    /**
     * Starts automatic loading: preloads the benchmark or main layer after
     * LOAD_DELAY_MILLIS_PRELOAD_ALL, and runs the first load check after backupWaitTimeMillis.
     */
    internal fun startAutoFill() {
        if (!isAutoFillEnabled) {
            return
        }

        if (shouldSetBenchmark()) {
            // 尚无首个 eCPM 记录时先加载基准层
            benchmarkWaterfall?.run {
                preloadWaterfallDelayed(this, "init", LOAD_DELAY_MILLIS_PRELOAD_ALL)
            }
        } else if (mainWaterfall != null) {
            if (!backupFirst) {
                // With backupFirst the main layer is not preloaded here; the first
                // checkAdLoadedStatus starts the backup instead.
                preloadWaterfallDelayed(mainWaterfall!!, "init", LOAD_DELAY_MILLIS_PRELOAD_ALL)
            }
        }
        mainHandler.postDelayed({
            checkAdLoadedStatus()
        }, backupWaitTimeMillis)
    }

    /**
     * True until a positive first-fill eCPM has been stored; a missing value reads as -1.
     */
    private fun shouldSetBenchmark(): Boolean {
        return (Settings.getFloat(settingsKeyFirstEcpm, -1.0f) <= 0.0f)
    }

    /**
     * Rebuilds the layer roles from config order. Example with four layers, no benchmark flag, no
     * matching eCPM range and main index 1: L1 becomes main, L2 backup, and L3 benchmark and
     * optimize candidate. Layers tagged other are skipped and do not advance the index.
     */
    private fun updateMainWaterfall() {
        if (adWaterfallConfigList.size == 0) {
            return
        }

        benchmarkWaterfall = null
        mainWaterfall = null
        backupWaterfall = null

        val shouldSetBenchmark = shouldSetBenchmark()
        var index = 0
        adWaterfallConfigList.forEach { config ->
            val waterfall = adWaterfallMap[config.adUnitId]
            if (waterfall?.config?.tag == "other") {
                return@forEach
            }

            if (benchmarkWaterfall == null && config.benchmark) {
                benchmarkWaterfall = waterfall
                waterfall?.config?.tag = "benchmark"
            }

            // Main is the first layer whose eCPM range holds userValue or whose counted position
            // equals curMainWaterfallIndex, and none is chosen during the benchmark phase.
            if (!shouldSetBenchmark && mainWaterfall == null && (userValue in config.ecpmMin..<config.ecpmMax || index == curMainWaterfallIndex)) {
                mainWaterfall = waterfall
                waterfall?.config?.tag = "main"
            } else if (mainWaterfall != null && backupWaterfall == null && !backupFirst) {
                backupWaterfall = waterfall
                waterfall?.config?.tag = "backup"
            }

            index++
        }

        // 未配置基准层时以最后一层作为基准层
        if (benchmarkWaterfall == null) {
            benchmarkWaterfall = adWaterfallMap[adWaterfallConfigList[adWaterfallConfigList.size - 1].adUnitId]
        }
        // If no layer matched, the benchmark becomes main.
        if (!shouldSetBenchmark && mainWaterfall == null) {
            mainWaterfall = benchmarkWaterfall
        }
        // originMainWaterfall keeps the role chosen by config, before any downgrade, promotion or
        // pin.
        originMainWaterfall = mainWaterfall

        // 无备用层时由基准层递补
        if (!shouldSetBenchmark && mainWaterfall != null && backupWaterfall == null && benchmarkWaterfall?.adUnitId != mainWaterfall!!.adUnitId) {
            backupWaterfall = benchmarkWaterfall
        }

        // 优化位：非主线的基准层加上配置的优化位
        rewardOptimizeAdUnitIdList.clear()
        if (!shouldSetBenchmark) {
            if (!benchmarkWaterfall?.adUnitId.isNullOrBlank() && benchmarkWaterfall?.adUnitId != mainWaterfall?.adUnitId) {
                rewardOptimizeAdUnitIdList.add(benchmarkWaterfall!!.adUnitId)
            }
            rewardOptimizeAdUnitIdList.addAll(originRewardOptimizeAdUnitIdList)
        }

        // With backupFirst the benchmark is always the backup, and it keeps the benchmark tag
        // until a first eCPM has been stored.
        if (backupFirst) {
            backupWaterfall = benchmarkWaterfall
            backupWaterfall?.config?.tag = if (shouldSetBenchmark) "benchmark" else "backup"
        }
        // Any pinned strategy command is applied again on top of the recomputed roles.
        reapplyStrategyOverrideAfterRecalc(shouldSetBenchmark)
        dumpWaterfall()
    }

    internal fun getWaterfallByAdUnitId(adUnitId: String): AdsWaterfall? {
        return adWaterfallMap[adUnitId]
    }

    /**
     * Probe waterfalls join only the map, so they count toward fill and winner selection but have
     * no layer index or role.
     */
    internal fun registerProbeWaterfall(waterfall: AdsWaterfall) {
        adWaterfallMap[waterfall.adUnitId] = waterfall
        Log.i(TAG, "AdsWaterfallManager: probe waterfall registered adUnitId=[${waterfall.adUnitId}]")
    }

    /**
     * Central load decision, run by startAutoFill's timer, the load, fail and close callbacks, and
     * by logAdShouldShow. It tracks the no-fill period, may downgrade the main layer, then loads
     * main, backup or optimize layers.
     */
    private fun checkAdLoadedStatus() {
        if (!requestIgnoreNetworkStatus && !AppManager.isNetworkAvailable()) {
            return
        }

        // 没有任何配置
        if (adWaterfallConfigList.isEmpty()) {
            // With no layers configured, only the no-fill time is tracked.
            if (getFillCount() > 0) {
                noAdFillTimeNanos = 0
            } else if (noAdFillTimeNanos == 0L) {
                noAdFillTimeNanos = System.nanoTime()
            }
            return
        }

        // This local shadows the field: a null field falls back to the benchmark during the
        // benchmark phase, or to a fresh recompute with an updated user value; if it is still null
        // nothing happens.
        val mainWaterfall = mainWaterfall ?: run {
            if (shouldSetBenchmark()) {
                benchmarkWaterfall
            } else {
                updateUserValue()
                updateMainWaterfall()
                this.mainWaterfall
            }
        } ?: return

        // 主线失败次数过多时按配置顺序降级
        if (optimizeAutoGroup && this.mainWaterfall != null && mainWaterfall.failedCount >= mainDowngradeFailCount) {
            val originMainWaterfall = this.mainWaterfall

            getDowngradeWaterfall(originMainWaterfall!!).also { targetWaterfall ->
                if (originMainWaterfall != targetWaterfall) {
                    originMainWaterfall.config?.tag = ""
                    targetWaterfall.config?.tag = "main"
                    changeMainWaterfall(targetWaterfall)
                }
            }
        }

        // isLoaded and the eCPM are read before the backup is tried, so they describe the state at
        // entry.
        var isLoaded = getWinnerWaterfall()?.isReady() == true
        val ecpm = getWinnerWaterfall()?.ecpm ?: 0.0
        // With backupFirst an unready backup is started on every check, whether or not another
        // layer is ready.
        if (backupFirst && backupWaterfall?.isReady() == false) {
            checkAndTryBackupWaterfall()
        }

        if (isLoaded) {
            noAdFillTimeNanos = 0

            // 优化位已填充时升为主线，否则补充主线
            if (optimizeWaterfall?.isReady() == true) {
                // A ready optimize layer is promoted to main, and its index is saved to Settings.
                changeMainWaterfall(optimizeWaterfall!!)
            } else if (this.mainWaterfall?.isReady() == false) {
                autofillWaterfall(this.mainWaterfall!!)
            }

            // Optimize loading is considered only while something is already filled.
            checkAndTryOptimizeWaterfall()
        } else {
            // The first unfilled check starts the no-fill clock that checkAndTryBackupWaterfall
            // compares against backupWaitTimeMillis.
            if (noAdFillTimeNanos == 0L) {
                noAdFillTimeNanos = System.nanoTime()
            }

            autofillWaterfall(mainWaterfall)

            // In the normal order the backup is a fallback only outside the benchmark phase.
            if (!backupFirst && !shouldSetBenchmark()) {
                checkAndTryBackupWaterfall()
            }
        }
    }

    /**
     * Moves the main role and saves its index for the ad type, so the next loadAdsConfig starts
     * from it; waterfalls outside the config list are ignored.
     */
    private fun changeMainWaterfall(waterfall: AdsWaterfall) {
        val waterfallIndex = getWaterfallIndex(waterfall)
        if (waterfallIndex < 0) {
            return
        }

        mainWaterfall?.config?.tag = ""
        mainWaterfall = waterfall
        mainWaterfall?.config?.tag = "main"
        curMainWaterfallIndex = waterfallIndex

        if (adType == ADType.RewardVideo) {
            Settings.putInt(Settings.ID.ADS_REWARD_MAIN_WATERFALL_INDEX.toString(), curMainWaterfallIndex)
        } else if (adType == ADType.Interstitial) {
            Settings.putInt(Settings.ID.ADS_INTERSTITIAL_MAIN_WATERFALL_INDEX.toString(), curMainWaterfallIndex)
        }
    }

    /**
     * Finds the position of the waterfall's config in the config list, or -1 when it has no config
     * there.
     */
    private fun getWaterfallIndex(waterfall: AdsWaterfall): Int {
        for (index in 0 until adWaterfallConfigList.size) {
            if (adWaterfallConfigList[index] == waterfall.config) {
                return index
            }
        }

        return -1
    }

    /**
     * Returns the layer after originWaterfall: a main layer at index 1 of 4 gives index 2. When
     * backupFirst is set and that next layer is the backup, the original is returned.
     */
    private fun getDowngradeWaterfall(originWaterfall: AdsWaterfall): AdsWaterfall {
        var downgradeIndex = -1
        // The loop stops before the last layer, so the last layer has no successor and comes back
        // unchanged.
        for (index in 0 until adWaterfallConfigList.size - 1) {
            if (adWaterfallConfigList[index] == originWaterfall.config) {
                downgradeIndex = index
                break
            }
        }

        if (downgradeIndex >= 0) {
            adWaterfallMap[adWaterfallConfigList[downgradeIndex + 1].adUnitId]?.also { waterfall ->
                if (!backupFirst || waterfall != backupWaterfall) {
                    return waterfall
                }
            }
        }

        return originWaterfall
    }

    /**
     * The same delay serves as both the scheduled delay and the initial wait.
     */
    private fun preloadWaterfallDelayed(waterfall: AdsWaterfall, reason: String, delayMillis: Long = 0L) {
        scheduleWaterfall(waterfall, reason, delayMillis, delayMillis)
    }

    /**
     * Posts one load request for the waterfall. A policy timing delay, when present, replaces the
     * wait and allows only one such pending task per unit. While overrides are active the task can
     * be cancelled and retimed; at run time ScheduleWaterfallTask drops it when dispatch is not allowed.
     */
    private fun scheduleWaterfall(waterfall: AdsWaterfall, reason: String,
                                   delayMillis: Long, initialWait: Long) {
        // Remembered so checkAdLoadedStatus can promote this layer once it is ready.
        if (reason == "optimize") optimizeWaterfall = waterfall
        val adUnitId = waterfall.adUnitId
        val initialTime = requestPolicyClock()
        val optimizingTimingDelay = optTimingDelay(waterfall, reason)
        val timingToken = Ref.ObjectRef<Any?>()
        val cancelled = Ref.BooleanRef()
        if (optimizingTimingDelay != null) {
            if (pendingOptTiming.containsKey(adUnitId)) return
            timingToken.element = Object().also { pendingOptTiming[adUnitId] = it }
        }

        val task = ScheduleWaterfallTask(cancelled, timingToken, this, adUnitId, waterfall, reason, initialTime, delayMillis)
        // Registered before posting, so a policy release can retime it even before it first runs.
        if (hasRequestPolicyOverrides()) {
            scheduleWaterfallRegisterRestore(this, cancelled, timingToken, waterfall, reason, delayMillis, initialTime, task)
        }
        postWaterfallTask(task, optimizingTimingDelay ?: initialWait)
    }

    /**
     * A policy governs timing only for layers outside the main, backup and benchmark roles, with
     * no overriding command, and only when it is enabled and is neither the base nor the external
     * reference.
     */
    private fun activeOptTimingPolicy(waterfall: AdsWaterfall): AdRequestPolicy.Decision? =
        if (waterfall != mainWaterfall && waterfall != backupWaterfall &&
            waterfall != benchmarkWaterfall &&
            strategyCommandSlot.current()?.shouldOverrideLegacyFlow != true)
            requestPolicy?.takeIf {
                it.enabled && it.configRef != "adreq_base" &&
                it.configRef != "adreq_external"
            } else null

    /**
     * Gives the policy delay for optimize requests and for retries of optimize-tagged layers:
     * after failures it uses the policy intervals; otherwise an optimize request gets the policy's
     * optimizeDelayMillis unless auto grouping is on and the layer has failed. A null result means
     * normal timing.
     */
    internal fun optTimingDelay(waterfall: AdsWaterfall, reason: String): Long? {
        if (reason != "optimize" && reason != "retry") return null
        if (reason == "retry" && waterfall.config?.tag != "optimize") return null
        val decision = activeOptTimingPolicy(waterfall) ?: return null
        val intervals = decision.optimizeRetryIntervalsMillis
        if (waterfall.failedCount > 0 && intervals != null)
            return AdRequestPolicy.optRetryDelayMillis(intervals, waterfall.failedCount)
        return if (reason == "optimize" && (!optimizeAutoGroup || waterfall.failedCount == 0))
            decision.optimizeDelayMillis else null
    }

    /**
     * Core layers and any request made without overrides always go out. Others are held when ready
     * plus loading layers reach maxFillCount: with a limit of 2, one ready and one loading gives
     * 2, so the request waits.
     */
    internal fun canDispatchRequestPolicy(waterfall: AdsWaterfall): Boolean {
        if (waterfall == mainWaterfall || waterfall == backupWaterfall || waterfall == benchmarkWaterfall ||
            !hasRequestPolicyOverrides()) return true
        if (getFillCount() + adWaterfallMap.values.count { it.isLoading() } >= maxFillCount) {
            diagnoseRequestPolicy("pool_full")
            return false
        }
        if (optimizeAutoGroup && (mainWaterfall?.isReady() != true)) {
            diagnoseRequestPolicy("main_not_ready")
            return false
        }
        return true
    }

    /**
     * A failed layer is retried after its retry interval only if the command's retry policy allows
     * another attempt; a layer with no failures loads after 2 seconds.
     */
    private fun autofillWaterfall(waterfall: AdsWaterfall) {
        if (waterfall.failedCount > 0) {
            if (!AdStrategyRetryPolicy.fromCommand(strategyCommandSlot.current())
                    .shouldRetry(waterfall.failedCount)) return
            preloadWaterfallDelayed(waterfall, "retry", getRetryInterval(waterfall))
        } else {
            preloadWaterfallDelayed(waterfall, "autofill", AUTO_FILL_DEFAULT_DELAY_MILLIS)
        }
    }

    /**
     * Optimize layers under an active timing policy use its intervals. Otherwise the list for the
     * layer's tag is used: with [60000, 60000, 120000, 300000] and 3 failures, index min(max(0,
     * 2), 3) = 2 gives 120000 ms; at 10 or more failures, max(300000, last) = 300000 ms. The
     * command's retry policy then turns this base into the final delay.
     */
    internal fun getRetryInterval(waterfall: AdsWaterfall): Long {
        if (waterfall.config?.tag == "optimize") {
            activeOptTimingPolicy(waterfall)?.optimizeRetryIntervalsMillis?.let {
                return AdRequestPolicy.optRetryDelayMillis(it, waterfall.failedCount)
            }
        }
        val waterfallRetryIntervalMillis = when (waterfall.config?.tag) {
            "backup" -> backupWaterfallRetryIntervalMillis
            "optimize" -> optimizeWaterfallRetryIntervalMillis
            "main" -> mainWaterfallRetryIntervalMillis
            "benchmark" -> backupWaterfallRetryIntervalMillis
            else -> this.waterfallRetryIntervalMillis
        }
        val baseDelay = waterfallRetryIntervalMillis?.run {
            if (this.isEmpty()) {
                RETRY_MAX_COUNT_INTERVAL_MILLIS
            } else if (waterfall.failedCount >= RETRY_MAX_COUNT) {
                max(RETRY_MAX_COUNT_INTERVAL_MILLIS, this.last())
            } else {
                val index = min(max(0, waterfall.failedCount - 1), this.size - 1)
                this[index]
            }
        } ?: RETRY_MAX_COUNT_INTERVAL_MILLIS
        return AdStrategyRetryPolicy.fromCommand(strategyCommandSlot.current())
            .resolveDelayMs(waterfall.failedCount, baseDelay)
    }

    /**
     * Loads an unready backup: always with backupFirst, otherwise only while nothing is filled and
     * either the no-fill period exceeds backupWaitTimeMillis or the backup has failed
     * backupWaitFailCount times.
     */
    private fun checkAndTryBackupWaterfall() {
        if (backupWaterfall == null || backupWaterfall!!.isReady()) {
            return
        }

        if (backupFirst || getFillCount() <= 0) {
            // Example: with a 1000 ms wait, a backup that has not failed starts once nothing has
            // been filled for more than one second.
            if (backupFirst || System.nanoTime() - noAdFillTimeNanos > backupWaitTimeMillis * 1000000L || backupWaterfall!!.failedCount >= backupWaitFailCount) {
                autofillWaterfall(backupWaterfall!!)
            }
        }
    }

    /**
     * Adds one more layer while the pool is below maxFillCount and the winner's eCPM is low,
     * choosing either the config neighbour of main (auto grouping) or the next entry of the
     * round-robin optimize list.
     */
    private fun checkAndTryOptimizeWaterfall() {
        refreshRequestPolicy()
        if (mainWaterfall == null || !(optimizeAutoGroup || rewardOptimizeAdUnitIdList.isNotEmpty()) || getFillCount() >= maxFillCount) {
            return
        }

        if (optimizeAutoGroup && !mainWaterfall!!.isReady()) {
            return
        }

        // With userValue 20 and threshold 0.7, no optimize load happens once the winner's eCPM is
        // above 14; with userValue 0 it happens only while the winner's eCPM is 0.
        if ((getWinnerWaterfall()?.ecpm ?: 0.0) > userValue * optimizeThreshold) {
            return
        }

        var tempWaterfall: AdsWaterfall? = null
        if (curOptimizeIndex < 0 || curOptimizeIndex >= rewardOptimizeAdUnitIdList.size) {
            curOptimizeIndex = 0
        }

        if (optimizeAutoGroup) {
            var curIndex = adWaterfallConfigList.indexOfFirst { it == mainWaterfall?.config }
            if (curIndex < 0) {
                return
            }

            // 主线不在首层时向前一层查找，否则向后查找
            val step = if (curIndex != 0) -1 else 1

            // Walks one way from main, skipping the backup under backupFirst, ready layers and ids
            // missing from the map, and stops at the first unready layer.
            while (true) {
                curIndex += step
                if (curIndex < 0 || curIndex >= adWaterfallConfigList.size) {
                    break
                }

                if (backupFirst && adWaterfallMap[adWaterfallConfigList[curIndex].adUnitId] == backupWaterfall) {
                    continue
                }

                if (adWaterfallMap[adWaterfallConfigList[curIndex].adUnitId]?.isReady() == false) {
                    tempWaterfall = adWaterfallMap[adWaterfallConfigList[curIndex].adUnitId]
                    // Only an untagged layer is tagged optimize, so main, backup and benchmark
                    // tags are kept.
                    tempWaterfall?.config?.let { config ->
                        if (config.tag?.isBlank() == true) {
                            config.tag = "optimize"
                        }
                    }
                    break
                }
            }
        } else {
            // Advances the shared cursor past ready layers; after the last entry it stops, and the
            // next call starts again at 0.
            while (tempWaterfall == null || tempWaterfall.isReady()) {
                tempWaterfall = getWaterfallByAdUnitId(rewardOptimizeAdUnitIdList[curOptimizeIndex++])
                if (curOptimizeIndex >= rewardOptimizeAdUnitIdList.size) {
                    break
                }
            }
        }

        // A previously failed auto-group layer waits its retry interval; otherwise the optimize
        // delay applies.
        if (tempWaterfall != null && !tempWaterfall.isReady()) {
            if (optimizeAutoGroup && tempWaterfall.failedCount > 0) {
                preloadWaterfallDelayed(tempWaterfall, "optimize", getRetryInterval(tempWaterfall))
            } else {
                preloadWaterfallDelayed(tempWaterfall, "optimize", optimizeDelayMillis)
            }
        }
    }

    /**
     * Builds the tuId for automatic loads from the tag (empty when null), the reason and the first
     * character of the ad type's string form, for example tu_preload_main_retry_ plus that
     * character.
     */
    internal fun makeTuByPreloadReason(waterfallTag: String?, adType: ADType, preloadReason: String): String {
        return "tu_preload_${waterfallTag ?: ""}_${preloadReason}_${adType.toString().firstOrNull() ?: ""}"
    }

    /**
     * The listener hears the event first; the load check is posted so it runs later on the main
     * looper, after this callback returns.
     */
    override fun onAdLoaded(adInfo: AdInfo) {
        this.adsListener?.onAdLoaded(adInfo)
        mainHandler.post {
            checkAdLoadedStatus()
        }
    }

    override fun onAdLoadFailed(adInfo: AdInfo) {
        this.adsListener?.onAdLoadFailed(adInfo)
        mainHandler.post {
            checkAdLoadedStatus()
        }
    }

    override fun onAdShown(adInfo: AdInfo) {
        this.adsListener?.onAdShown(adInfo)
    }


    override fun onAdShowFailed(adInfo: AdInfo) {
        this.adsListener?.onAdShowFailed(adInfo)
    }

    override fun onAdClosed(adInfo: AdInfo) {
        this.adsListener?.onAdClosed(adInfo)
        mainHandler.post {
            checkAdLoadedStatus()
        }
    }

    override fun onAdClicked(adInfo: AdInfo) {
        this.adsListener?.onAdClicked(adInfo)
    }

    /**
     * Revenue callbacks are not forwarded to adsListener.
     */
    override fun onAdRevenuePaid(adInfo: AdInfo) {
    }

    override fun onUserRewarded(adInfo: AdInfo) {
        this.adsListener?.onUserRewarded(adInfo)
    }

    override fun dumpWaterfall() {
    }

    companion object {
        private const val DEBUG = false

        // 请求策略解除时取消该任务，并按剩余等待时间重新调度
        internal fun scheduleWaterfallRegisterRestore(
            manager: AdsWaterfallManager, cancelled: Ref.BooleanRef, token: Ref.ObjectRef<Any?>,
            waterfall: AdsWaterfall, reason: String, delayMillis: Long, queuedAt: Long, task: Runnable
        ) {
            // Each task is registered at most once, even when it is parked again after a blocked
            // run.
            if (manager.policyTasks.containsKey(task)) return
            manager.policyTasks[task] = {
                cancelled.element = true
                manager.mainHandler.removeCallbacks(task)
                val nextDelay = when {
                    token.element == null -> delayMillis
                    waterfall.failedCount > 0 && (manager.optimizeAutoGroup || reason == "retry") -> manager.getRetryInterval(waterfall)
                    else -> manager.optimizeDelayMillis
                }
                manager.scheduleWaterfall(waterfall, reason, nextDelay,
                    max(0L, nextDelay - (manager.requestPolicyClock() - queuedAt)))
            }
        }

        /**
         * Only these types read a remote config, take a request policy and fill automatically.
         */
        private val AVAILABLE_AD_TYPE_LIST = listOf(ADType.RewardVideo, ADType.Interstitial)

        // 预加载所有广告
        private const val LOAD_DELAY_MILLIS_PRELOAD_ALL = 5000L
        const val USER_VALUE_RECENT_ECPM_COUNT = 10

        // 默认主线层级
        private const val MAIN_WATERFALL_INDEX_DEFAULT = 1
        /**
         * Default, and fallback for a negative value, of the failure count that triggers a main
         * downgrade under auto grouping.
         */
        private const val MAIN_DOWNGRADE_FAIL_COUNT_MAX = 10

        // 优化填充，10s间隔加载
        private const val OPTIMIZE_DELAY_MILLIS_MIN = (10 * 1000L)

        // 优化填充触发
        private const val OPTIMIZE_ECPM_THRESHOLD = 0.7

        // 备用等待填充时间
        private const val BACKUP_WAIT_TIME_MILLIS_MIN = 1000L
        /**
         * Floor for backup_wait_fail_count, the failure count at which the backup starts without
         * waiting.
         */
        private const val BACKUP_WAIT_FAIL_COUNT_MIN = 3

        // 填充个数
        const val FILL_COUNT_MIN = 2

        // 自动填充间隔
        private const val AUTO_FILL_DEFAULT_DELAY_MILLIS = (2 * 1000L)

        // 广告加载重试间隔(ms)
        private val WF_RETRY_INTERVAL_MILLIS_LIST =
            listOf((60 * 1000L), (60 * 1000L), (120 * 1000L), (300 * 1000L))

        // 广告加载第N次失败 >= RETRY_MAX_COUNT
        private const val RETRY_MAX_COUNT = 10
        /**
         * Retry wait used at RETRY_MAX_COUNT failures or more, for an empty list, or when a role
         * has no list.
         */
        private const val RETRY_MAX_COUNT_INTERVAL_MILLIS = 5 * 60 * 1000L
    }
}
