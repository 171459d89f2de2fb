/*
 * Routes an app's ad requests, keyed by placement id (tuId), to two waterfall managers per ad
 * type: one backed by AppLovinManager and one WS manager, with Banner only on the AppLovin side.
 * init builds the managers and starts a background refill loop, and onInitialized pushes readiness
 * to every manager before any auto fill runs. Shows and readiness checks go to whichever manager
 * reports the higher eCPM. Manager events come back through the InternalAdsListener overrides,
 * which forward them to the external listener and update shared fill timing and the WS eCPM
 * request range. While AdProbeManager is blocking, loads and auto fill are held back until the
 * probe completes.
 */
package com.bribetec.wssdk.ads

import android.content.Context
import android.util.Log
import com.bribetec.wssdk.ws
import com.bribetec.wssdk.ws.ADType
import com.bribetec.wssdk.ads.applovin.AppLovinManager
import com.bribetec.wssdk.ads.ws.WSAdsWaterfallManager
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import com.bribetec.wssdk.utils.ExceptionUtils
import kotlin.math.max
import org.json.JSONObject

object AdsManager : IMediation.InitializationListener, InternalAdsListener {

    /**
     * Prepended to a tuId to form the remote config key that holds its ad unit id.
     */
    private const val REMOTE_CONFIG_TU_PREFIX = "tu_"
    /**
     * Five minutes between refill checks in the monitor thread.
     */
    private const val AUTOFILL_MONITOR_INTERVAL_MILLIS = 300000L
    /**
     * Filled by init for RewardVideo, Interstitial and Banner; lookups before init return null, so
     * every call through it is a no-op.
     */
    private val waterfallMangerMap = mutableMapOf<ADType, AdsWaterfallManager>()
    /**
     * Has no Banner entry, so Banner calls through this map do nothing and Banner eCPM comparisons
     * see 0.0 here.
     */
    private val wsWaterfallMangerMap = mutableMapOf<ADType, WSAdsWaterfallManager>()
    private var externalAdsListener: AdsListener? = null
    private var externalAdCallbackDetailEnabled = false
    private var hasInitialized = false
    private var hasInitializeNotified = false
    private var interstitialAutoFillEnabled = false
    private val tuAdTypeMap = mutableMapOf<String, ADType>() // ad type map for tuId
    /**
     * Last nanoTime at which logAdShouldShow ran for each tuId, used to report the gap between
     * calls.
     */
    private var lastShouldShowNanoTimeMap:MutableMap<String, Long> = mutableMapOf()
    /**
     * 0 means at least one ad is filled; any other value is the nanoTime when fill count last
     * dropped to zero.
     */
    private var noAdFillTimeNanos = System.nanoTime()
    /**
     * Makes the first startAutoFill call do only the quick WS reward preload, and later calls do
     * full auto fill.
     */
    private var hasQuickLoaded = false

    /**
     * RewardVideo auto fill is always enabled; Interstitial only when an earlier loadAd of an
     * interstitial stored the settings flag, so it takes effect from the next init.
     */
    fun init(context: Context) {
        AppLovinManager.initialize(context, this)
        waterfallMangerMap[ADType.RewardVideo] = AdsWaterfallManager(context, AppLovinManager, ADType.RewardVideo)
        waterfallMangerMap[ADType.Interstitial] = AdsWaterfallManager(context, AppLovinManager, ADType.Interstitial)
        waterfallMangerMap[ADType.Banner] = AdsWaterfallManager(context, AppLovinManager, ADType.Banner)
        wsWaterfallMangerMap[ADType.RewardVideo] = WSAdsWaterfallManager(context, ADType.RewardVideo)
        wsWaterfallMangerMap[ADType.Interstitial] = WSAdsWaterfallManager(context, ADType.Interstitial)
        enableAutoFill(ADType.RewardVideo)
        if (Settings.getBoolean(Settings.ID.ADS_INTERSTITIAL_AUTO_FILL_ENABLE.toString(), false)) {
            interstitialAutoFillEnabled = true
            enableAutoFill(ADType.Interstitial)
        }
        startAutoFillMonitor()
    }

    /**
     * Does nothing while the probe blocks; otherwise the first call preloads and returns, and
     * later calls refill both managers of both full-screen types.
     */
    internal fun startAutoFill() {
        if (AdProbeManager.isBlocking()) return
        if (!hasQuickLoaded) {
            wsWaterfallMangerMap[ADType.RewardVideo]?.quickPreload()
            hasQuickLoaded = true
            return
        }
        waterfallMangerMap[ADType.RewardVideo]?.startAutoFill()
        wsWaterfallMangerMap[ADType.RewardVideo]?.startAutoFill()
        waterfallMangerMap[ADType.Interstitial]?.startAutoFill()
        wsWaterfallMangerMap[ADType.Interstitial]?.startAutoFill()
    }

    /**
     * Runs for the life of the process; each pass sleeps first, so the first check happens five
     * minutes after init.
     */
    private fun startAutoFillMonitor() {
        Thread {
            while (true) {
                try {
                    Thread.sleep(AUTOFILL_MONITOR_INTERVAL_MILLIS)
                    // Skips refilling while no activity is current.
                    if (AppManager.getCurrentActivity() != null) {
                        startAutoFill()
                    }
                } catch (e: Exception) {
                    // ignored, keep monitoring
                }
            }
        }.also {
            it.start()
        }
    }

    /**
     * Managers are told about readiness before the eCPM ranges are computed, since those ranges
     * read each AppLovin manager's ecpm.
     */
    override fun onInitialized() {
        hasInitialized = true
        waterfallMangerMap.values.forEach {
            it.onInitialized()
        }
        wsWaterfallMangerMap.values.forEach {
            it.onInitialized()
        }
        ADType.entries.forEach {
            updateRequestEcpmRange(it)
        }
        notifyInitAndStartAutoFill()
        // When a probe is pending, it runs on the RewardVideo AppLovin manager and auto fill waits
        // for its completion callback.
        if (AdProbeManager.isBlocking()) {
            val manager = getWaterfallManager(ADType.RewardVideo)
            if (manager != null) {
                AdProbeManager.start(manager) {
                    onProbeCompleted()
                }
            }
        }
    }

    /**
     * Recomputes the ranges with eCPMs the probe may have changed, then resumes the auto fill held
     * back while it was blocking.
     */
    private fun onProbeCompleted() {
        ADType.entries.forEach { updateRequestEcpmRange(it) }
        startAutoFill()
    }

    /**
     * Sends onAdInitialized at most once, and only if a listener is already set; otherwise
     * setExternalAdsListener sends it later.
     */
    private fun notifyInitAndStartAutoFill() {
        if (externalAdsListener != null) {
            if (!hasInitializeNotified) {
                AppManager.sendExternalCallback {
                    externalAdsListener!!.onAdInitialized()
                    hasInitializeNotified = true
                }
            }
        }
    }

    /**
     * A missing manager counts as 0.0 and ties go to the AppLovin manager; for example AppLovin
     * 1.2 against WS 1.2 picks AppLovin, against WS 1.5 picks WS.
     */
    private fun getWinnerWaterfallManager(adType: ADType): IWaterfallManager? {
        val maxEcpm = getWaterfallManager(adType)?.ecpm ?: 0.0
        val wsEcpm = getWSWaterfallManager(adType)?.getPriorityEcpm() ?: 0.0
        return if (maxEcpm >= wsEcpm) {
            getWaterfallManager(adType)
        } else {
            getWSWaterfallManager(adType)
        }
    }

    internal fun getWaterfallManager(adType: ADType): AdsWaterfallManager? {
        return waterfallMangerMap[adType]
    }

    internal fun getWSWaterfallManager(adType: ADType): WSAdsWaterfallManager? {
        return wsWaterfallMangerMap[adType]
    }

    fun applyRewardAdStrategyCommand(commandJson: String) {
        getWaterfallManager(ADType.RewardVideo)?.applyStrategyCommandJson(commandJson)
    }

    fun clearRewardAdStrategyCommand() {
        getWaterfallManager(ADType.RewardVideo)?.clearStrategyCommand()
    }

    fun getRewardAdStrategySnapshotJson(): String {
        return getWaterfallManager(ADType.RewardVideo)?.buildStrategySnapshotJson() ?: "{}"
    }

    internal fun appendStrategyEventMetadata(adType: ADType, properties: JSONObject) {
        getWaterfallManager(adType)?.appendStrategyEventMetadata(properties)
    }

    /**
     * Registers this object, not the given listener, with every manager created so far, so all
     * manager events pass through the overrides below.
     */
    fun setExternalAdsListener(listener: AdsListener?) {
        externalAdsListener = listener
        waterfallMangerMap.values.forEach {
            it.setAdsListener(this)
        }
        wsWaterfallMangerMap.values.forEach {
            it.setAdsListener(this)
        }
        if (hasInitialized) {
            if (!hasInitializeNotified) {
                AppManager.sendExternalCallback {
                    // Checked again inside the callback so two queued notifications cannot both
                    // call onAdInitialized.
                    if (!hasInitializeNotified) {
                        externalAdsListener?.onAdInitialized()
                        hasInitializeNotified = true
                    }
                }
            }
        }
    }

    fun setExternalAdCallbackDetailEnabled(enabled: Boolean) {
        externalAdCallbackDetailEnabled = enabled
    }

    /**
     * Reloads configuration in every existing manager of both kinds.
     */
    internal fun updateConfig() {
        waterfallMangerMap.values.forEach { waterfallManager ->
            waterfallManager.initConfig()
        }
        wsWaterfallMangerMap.values.forEach { waterfallManager ->
            waterfallManager.initConfig()
        }
    }

    /**
     * Unknown adType strings fall back to RewardVideo.
     */
    fun loadAd(adType: String, tuId: String) {
        if (AdProbeManager.isBlocking()) {
            Log.w(ws.TAG, "AdsManager.loadAd blocked by probe, tuId=[$tuId]")
            return
        }
        val adTypeEnum = when (adType.lowercase()) {
            "interstitial" -> ADType.Interstitial
            "rewardvideo" -> ADType.RewardVideo
            "banner" -> ADType.Banner
            else -> ADType.RewardVideo
        }
        Log.d(ws.TAG, "AdsManager.loadAd adType=[$adType] tuId=[$tuId]")
        // Stored before loading so later show, ready and view calls resolve this tuId to the same
        // type without parsing its suffix.
        tuAdTypeMap.put(tuId, adTypeEnum)
        val adUnitId = convertTuToAdUnit(tuId)
        // The converted id falls back to the tuId itself, so it is blank only when tuId is blank
        // and no config value exists.
        if (adUnitId.isNotBlank()) {
            // The first interstitial load persists the auto fill flag and is the only path here
            // that also loads through the WS manager.
            if (!interstitialAutoFillEnabled && adTypeEnum == ADType.Interstitial) {
                Settings.edit().putBoolean(Settings.ID.ADS_INTERSTITIAL_AUTO_FILL_ENABLE.toString(), true).apply()
                interstitialAutoFillEnabled = true
                getWSWaterfallManager(adTypeEnum)?.loadAd(adUnitId, tuId, adTypeEnum)
            }
            getWaterfallManager(adTypeEnum)?.loadAd(adUnitId, tuId, adTypeEnum)
        } else {
            Log.w(ws.TAG, "AdsManager.loadAd error adUnitId=[$adUnitId]")
        }
    }

    /**
     * Type comes from the loadAd map or the tuId suffix, and the winner is picked by current eCPM
     * at the time of the call.
     */
    fun showAd(tuId: String) {
        Log.d(ws.TAG, "AdsManager.showAd tuId=[$tuId]")
        val adUnitId = convertTuToAdUnit(tuId)
        val adType = getAdTypeFromTu(tuId)
        getWinnerWaterfallManager(adType)?.showAd(adUnitId, tuId)
    }

    fun isAdReady(tuId: String) : Boolean {
        val adUnitId = convertTuToAdUnit(tuId)
        val adType = getAdTypeFromTu(tuId)
        // False when no manager exists for the type, as well as when the winner has nothing ready.
        return getWinnerWaterfallManager(adType)?.isAdReady(adUnitId) == true
    }

    /**
     * Reports how long since the last call for this tuId and since fill dropped to zero, and
     * requests new ads if either manager has none.
     */
    fun logAdShouldShow(tuId: String) {
        val lastTime = lastShouldShowNanoTimeMap[tuId] ?: 0L
        // Integer division to milliseconds, then seconds: a 2,500,000,000 ns gap gives 2500 ms and
        // 2.5. With no earlier call lastTime is 0, so the gap runs from the nanoTime origin.
        val interval = (System.nanoTime() - lastTime) / 1000000 / 1000.0
        lastShouldShowNanoTimeMap[tuId] = System.nanoTime()

        // Reports -1.0 while any ad is filled, as onFillStatusChanged sets the timestamp to 0
        // then.
        val noAdInterval = if (noAdFillTimeNanos == 0L) -1.0 else (System.nanoTime() - noAdFillTimeNanos) / 1000000 / 1000.0
        val adType = getAdTypeFromTu(tuId)
        val fillCount = getFillCount(adType)

        // 构建参数 JSON
        val properties = JSONObject().apply {
            put("ad_tu_id", tuId)
            put("ad_event_interval", interval)
            put("ad_fill_count", fillCount)
            put("ad_fill_count_max", getWaterfallManager(adType)?.fillCount ?: 0)
            put("ad_fill_count_ws", getWSWaterfallManager(adType)?.fillCount ?: 0)
            put("ad_no_fill_interval", noAdInterval)
            put("ad_type", adType)
            put("ad_config_tag", getWaterfallManager(adType)?.configTag ?: "")
            put("ad_config_version", getWaterfallManager(adType)?.configVersion ?: 0)
            put("ad_sub_config_tag", getWaterfallManager(adType)?.subConfigTag ?: "")
            put("ad_config_tag_ws", getWSWaterfallManager(adType)?.configTag ?: "")
            put("ad_config_version_ws", getWSWaterfallManager(adType)?.configVersion ?: 0)
            put("ad_sub_config_tag_ws", getWSWaterfallManager(adType)?.subConfigTag ?: "")
        }
        // Adds strategy fields from the AppLovin manager before the event is sent.
        appendStrategyEventMetadata(adType, properties)
        ThinkingDataManager.trackInternalEvent("ws_app_ad_should_show", properties)

        // Refills are skipped while the probe blocks, the same rule loadAd and startAutoFill keep.
        if (!AdProbeManager.isBlocking()) {
            // 无填充时补请求
            if (getWaterfallManager(adType)?.fillCount == 0) {
                getWaterfallManager(adType)?.loadAd(convertTuToAdUnit(tuId), tuId, adType)
            }
            if (getWSWaterfallManager(adType)?.fillCount == 0) {
                getWSWaterfallManager(adType)?.startAutoFill()
            }
        }
    }
    /**
     * These view calls go only to the AppLovin manager, which holds the Banner waterfall.
     */
    fun hideAdView(tuId: String) {
        val adType = getAdTypeFromTu(tuId)
        getWaterfallManager(adType)?.hideAdView(tuId)
    }

    fun destroyAdView(tuId: String) {
        val adType = getAdTypeFromTu(tuId)
        getWaterfallManager(adType)?.destroyAdView(tuId)
    }

    fun setAdViewPosition(tuId: String, adPosition: ws.ADPosition) {
        val adType = getAdTypeFromTu(tuId)
        getWaterfallManager(adType)?.setAdViewPosition(tuId, adPosition)
    }

    fun startAdViewAutoRefresh(tuId: String) {
        val adType = getAdTypeFromTu(tuId)
        getWaterfallManager(adType)?.startAdViewAutoRefresh(tuId)
    }

    fun stopAdViewAutoRefresh(tuId: String) {
        val adType = getAdTypeFromTu(tuId)
        getWaterfallManager(adType)?.stopAdViewAutoRefresh(tuId)
    }

    /**
     * Suffix fallback: "home_i" gives Interstitial, "home_b" Banner; "home" or any other last
     * segment gives RewardVideo.
     */
    private fun getAdTypeFromTu(tuId: String): ADType {
        var adType = tuAdTypeMap[tuId]
        Log.d(ws.TAG, "AdsManager.getAdTypeFromTu tuId=[$tuId]  adType=[$adType]")
        if (adType == null) {
            val types = tuId.split("_")
            adType = when (types.last().lowercase()) {
                "i" -> ADType.Interstitial
                "r" -> ADType.RewardVideo
                "b" -> ADType.Banner
                else -> ADType.RewardVideo
            }
            Log.d(ws.TAG, "AdsManager.showAd tuId=[$tuId]  adType22=[$adType]")
        }
        return adType
    }

    /**
     * For "home_r" reads "tu_home_r", then "tu_default_r" if blank, then returns "home_r" itself;
     * an id that already starts with "tu_" is used as the key unchanged.
     */
    private fun convertTuToAdUnit(tuId: String): String {
        var tuKey = if (tuId.startsWith(REMOTE_CONFIG_TU_PREFIX)) {
            tuId
        } else {
            "${REMOTE_CONFIG_TU_PREFIX}$tuId"
        }
        var ret = ConfigManager.getString(tuKey)
        // A tuId without "_" uses the whole lowercased id as suffix.
        if (ret.isNullOrBlank() && tuId.length > 1) {
            val types = tuId.split("_")
            val suffix = types.last().lowercase()
            if (suffix.isNotBlank()) {
                tuKey = "${REMOTE_CONFIG_TU_PREFIX}default_$suffix"
                ret = ConfigManager.getString(tuKey)
            }
        }
        return if (!ret.isNullOrBlank()) {
            ret
        } else {
            tuId
        }
    }

    private fun enableAutoFill(adType: ADType) {
        getWaterfallManager(adType)?.enableAutoFill()
        getWSWaterfallManager(adType)?.enableAutoFill()
    }

    private fun getFillCount(adType: ADType): Int {
        val fillCountMax = getWaterfallManager(adType)?.fillCount ?: 0
        val fillCountWS = getWSWaterfallManager(adType)?.fillCount ?: 0
        return fillCountMax + fillCountWS
    }

    /**
     * A load that brings the combined count to exactly 1 clears the no-fill time; a close that
     * leaves it at 0 restarts it.
     */
    private fun onFillStatusChanged(adInfo: AdInfo, isLoaded: Boolean) {
        val adType = getAdType(adInfo.adType)
        val fillCount = getFillCount(adType)
        if (isLoaded && fillCount == 1) {
            noAdFillTimeNanos = 0
        }
        if (!isLoaded && getFillCount(adType) == 0) {
            noAdFillTimeNanos = System.nanoTime()
        }
        updateRequestEcpmRange(adType)
    }

    /**
     * RewardVideo with ecpm 0.3 and user value 1.0 gives min max(0.3, 0.5) = 0.5 and max 1.5, and
     * turns on WS optimize; Interstitial with ecpm 0 and user value 0.4 gives 0.08 and 0.24, below
     * 0.1, so optimize stays as it was.
     */
    private fun updateRequestEcpmRange(adType: ADType) {
        val ecpm = getWaterfallManager(adType)?.ecpm ?: 0.0
        val valueRate = if (adType == ADType.RewardVideo) 0.5 else 0.2
        val userValue = ws.getUserValue()
        // ecpmMin = max(maxEcpm ?: 0.0, userValue * valueRate)，ecpmMax = ecpmMin * 3
        val ecpmMin = max(ecpm, userValue * valueRate)
        val ecpmMax = ecpmMin * 3
        // Optimize is only switched on here, never off.
        if (ecpmMin >= 0.1) {
            getWSWaterfallManager(adType)?.enableAutoFillOptimize()
        }
        getWSWaterfallManager(adType)?.setEcpmRange(ecpmMin, ecpmMax)
    }

    private fun getAdType(adType: String?): ADType {
        return when (adType?.lowercase()) {
            "interstitial" -> ADType.Interstitial
            "rewardvideo" -> ADType.RewardVideo
            "banner" -> ADType.Banner
            else -> ADType.RewardVideo
        }
    }

    private fun dumpWaterfall(adType: ADType) {
    }

    // region Implements for InternalAdsListener

    override fun onAdLoaded(adInfo: AdInfo) {
        sendExternalAdCallbackDetail("Loaded", adInfo)
        // Preload results are hidden from the external listener but still update fill timing
        // below.
        if (!adInfo.isPreload) {
            val tuId = adInfo.tuId
            if (tuId != null) {
                AppManager.sendExternalCallback {
                    externalAdsListener?.onAdLoaded(tuId)
                }
            }
        }
        onFillStatusChanged(adInfo, true)
    }

    /**
     * Failures do not change fill timing or the eCPM range.
     */
    override fun onAdLoadFailed(adInfo: AdInfo) {
        sendExternalAdCallbackDetail("LoadFailed", adInfo)
        if (!adInfo.isPreload) {
            val tuId = adInfo.tuId
            if (tuId != null) {
                AppManager.sendExternalCallback {
                    externalAdsListener?.onAdLoadFailed(tuId)
                }
            }
        }
    }

    override fun onAdShown(adInfo: AdInfo) {
        sendExternalAdCallbackDetail("Shown", adInfo)
        val tuId = adInfo.tuId
        if (tuId != null) {
            AppManager.sendExternalCallback {
                externalAdsListener?.onAdShown(tuId)
            }
        }
    }

    override fun onAdShowFailed(adInfo: AdInfo) {
        sendExternalAdCallbackDetail("ShowFailed", adInfo)
        val tuId = adInfo.tuId
        if (tuId != null) {
            AppManager.sendExternalCallback {
                externalAdsListener?.onAdShowFailed(tuId)
            }
        }
    }

    override fun onAdClosed(adInfo: AdInfo) {
        sendExternalAdCallbackDetail("Closed", adInfo)
        val tuId = adInfo.tuId
        if (tuId != null) {
            AppManager.sendExternalCallback {
                externalAdsListener?.onAdClosed(tuId)
            }
        }
        // A closed ad is treated as consumed, so fill timing and the WS request range are
        // recomputed.
        onFillStatusChanged(adInfo, false)
    }

    override fun onAdClicked(adInfo: AdInfo) {
        sendExternalAdCallbackDetail("Clicked", adInfo)
        val tuId = adInfo.tuId
        if (tuId != null) {
            AppManager.sendExternalCallback {
                externalAdsListener?.onAdClicked(tuId)
            }
        }
    }

    override fun onUserRewarded(adInfo: AdInfo) {
        sendExternalAdCallbackDetail("UserRewarded", adInfo)
        val tuId = adInfo.tuId
        if (tuId != null) {
            AppManager.sendExternalCallback {
                externalAdsListener?.onUserRewarded(tuId)
            }
        }
    }

    override fun onAdRevenuePaid(adInfo: AdInfo) {

    }

    /**
     * Skips the callback when the detail builder returns null.
     */
    private fun sendExternalAdCallbackDetail(state: String, adInfo: AdInfo) {
        val callbackDetail = buildExternalAdCallbackDetail(state, adInfo) ?: return
        AppManager.sendExternalCallback {
            externalAdsListener?.onAdCallbackDetail(
                callbackDetail.tuId,
                callbackDetail.state,
                callbackDetail.detailJson.toString(),
            )
        }
    }

    /**
     * Returns null when details are disabled, when tuId is missing, or when building the JSON
     * throws, which is logged rather than passed to the caller.
     */
    internal fun buildExternalAdCallbackDetail(state: String, adInfo: AdInfo): ExternalAdCallbackDetail? {
        if (!externalAdCallbackDetailEnabled) return null
        val tuId = adInfo.tuId ?: return null
        return try {
            ExternalAdCallbackDetail(
                tuId = tuId,
                state = state,
                detailJson = AdCallbackDetail.toJson(state, adInfo),
            )
        } catch (e: Exception) {
            ExceptionUtils.logException("AdsManager.buildExternalAdCallbackDetail", e)
            null
        }
    }

    // endregion
}
