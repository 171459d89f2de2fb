/*
 * Runs the load-and-show lifecycle of one ad unit. loadAd asks an IMediation for a WsAd and
 * registers this session as that ad's listener. Each callback from the ad then replaces the
 * session's AdInfo, sends a ThinkingData event built from commonData, and passes the AdInfo on to
 * the outer listener. A STATE machine decides whether a load call starts a request, replays a
 * cached fill or is ignored. Timestamps taken at request, fill and show give the cost_* durations
 * on later events. Paid revenue goes to ThinkingData, Firebase and Adjust, and MAX reward and
 * interstitial fills update eCPM statistics kept in Settings.
 */
package com.bribetec.wssdk.ads

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.bribetec.wssdk.ads.applovin.MaxBannerAd
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.firebase.FirebaseManager
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import com.bribetec.wssdk.ws
import com.bribetec.wssdk.ws.ADPosition
import com.bribetec.wssdk.ws.ADType

import java.util.Locale
import java.util.UUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The WsAd created in loadAd reports back through this InternalAdsListener implementation. The
 * outer listener can be replaced at any time and is null-checked before every forward. enableLog
 * gates only logcat output, not analytics.
 */
class AdSession(
    private val adUnitId: String,
    private val adType: ADType,
    var listener: InternalAdsListener?,
    var enableLog: Boolean = true
) : InternalAdsListener {
    /**
     * Init is the only state from which loadAd starts a new request. Invalid is set on load
     * failure, show failure, close and banner destroy. After that, loadAd only logs a warning, so
     * a fresh session is needed.
     */
    enum class STATE {
        Init,
        Loading,
        Loaded,
        Invalid,
    }

    /**
     * loadAd branches on this state, and isLoading and isInvalid read it.
     */
    internal var state: STATE = STATE.Init
    /**
     * These times are seconds from currentTime and stay 0.0 until set. Each cost_* field is the
     * difference of two of them.
     */
    private var adRequestTime: Double = 0.0
    private var adShowTime: Double = 0.0
    private var adLoadedTime: Double = 0.0
    /**
     * A new random id per instance. It is sent as session_uuid, and WS show events use it as their
     * updatable-event id.
     */
    private var sessionId: String = UUID.randomUUID().toString()
    /**
     * updateAdInfo replaces this object wholesale on every callback. Until the first callback it
     * holds only adType, mediationName and, after a non-preload cache hit, tuId and preload.
     */
    private var adInfo = AdInfo()
    private var wsAd: WsAd? = null
    /**
     * Defers the Settings writes in saveAdLoadedEcpmInfo to the main thread.
     */
    private var mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Holds the placement id of the latest non-preload loadAd or showAd. The banner methods act
     * only when the caller's tuId equals this value.
     */
    private var tuId = ""
    /**
     * updateAdInfo copies this into AdInfo.isPreload. A non-preload loadAd on a Loading or Loaded
     * session resets it to false.
     */
    private var isPreload: Boolean = false
    /**
     * Holds the tuId of the call that actually started the request. Unlike tuId it is never
     * changed later, so ad_load_source always names the original requester.
     */
    private var loadSource: String = ""
    /**
     * A snapshot taken when the request starts, and only for MAX. It is merged into the request
     * event and into every later event.
     */
    private var requestPolicyMetadata: JSONObject = JSONObject()

    // 激励广告和插页广告收益统计
    private var settingsKeyAvgEcpm: String = ""
    /**
     * These keys stay blank for ad types other than RewardVideo and Interstitial. That turns off
     * the fill-count and average lookups for those types.
     */
    private var settingsKeyFillCount: String = ""
    private var settingsKeyEcpmList: String = ""
    private var settingsKeyFirstEcpm: String = ""
    /**
     * Read once at construction. saveAdLoadedEcpmInfo later updates Settings but not this field,
     * so events carry the average as it stood before this session's own fill.
     */
    private var curAdTypeAdLoadedAvgEcpm = 0f
    /**
     * The stored fill count plus one, computed in onAdLoaded. For example, a stored count of 4
     * gives index 5, which matches the count after saveAdLoadedEcpmInfo runs.
     */
    private var curAdTypeAdLoadedIndex: Int = 0
    /**
     * name and tag are waterfall labels set from outside. They are sent as ad_waterfall_name and
     * ad_waterfall_tag and copied into AdInfo.
     */
    internal var name: String = ""
    internal var tag: String = ""
    /**
     * Set by updateShouldSavePaidEvent. When false, as for banners, paid revenue is only
     * accumulated until a hide, stop or destroy reports it.
     */
    private var shouldSavePaidEvent = false
    private var paidCount: Int = 0 // 累加次数
    private var totalRevenue: Double = 0.0 // 累加预估收益
    // 调用方透传的附加字段，会合并进本会话后续的所有事件
    private var otherCommonData: JSONObject? = null
    private var isSdkInternalFirstFill: Boolean = false

    /**
     * Stamps the ad type into the initial AdInfo and picks the Settings keys for this ad type. The
     * stored average is read only when a key was chosen.
     */
    init {
        if (enableLog) {
            Log.d(ws.TAG, "AdSession.new adUnitId=[${adUnitId}] adType=[${adType}]")
        }
        adInfo.adType = adType.toString()

        // Banners and any other type leave every key blank.
        if (adType == ADType.RewardVideo) {
            settingsKeyAvgEcpm = Settings.ID.ADS_REWARD_FILL_ECPM_AVG.toString()
            settingsKeyFillCount = Settings.ID.ADS_REWARD_FILL_COUNT.toString()
            settingsKeyEcpmList = Settings.ID.ADS_REWARD_FILL_ECPM_LIST.toString()
            settingsKeyFirstEcpm = Settings.ID.ADS_REWARD_FILL_ECPM_FIRST.toString()
        } else if (adType == ADType.Interstitial) {
            settingsKeyAvgEcpm = Settings.ID.ADS_INTERSTITIAL_FILL_ECPM_AVG.toString()
            settingsKeyFillCount = Settings.ID.ADS_INTERSTITIAL_FILL_COUNT.toString()
            settingsKeyEcpmList = Settings.ID.ADS_INTERSTITIAL_FILL_ECPM_LIST.toString()
            settingsKeyFirstEcpm = Settings.ID.ADS_INTERSTITIAL_FILL_ECPM_FIRST.toString()
        }
        if (settingsKeyAvgEcpm.isNotBlank()) {
            curAdTypeAdLoadedAvgEcpm = Settings.getFloat(settingsKeyAvgEcpm, 0f)
        }
    }

    fun getAdUnitId(): String {
        return adUnitId
    }

    /**
     * Returns the revenue of the latest callback, or 0.0 before any callback has carried one.
     * Elsewhere it is multiplied by 1000 to log it as eCPM.
     */
    fun getPrice(): Double {
        return adInfo.revenue ?: 0.0
    }

    fun getPriorityPrice(): Double {
        return adInfo.priorityRevenue ?: 0.0
    }

    /**
     * Marks the session Invalid first. destroyAdView receives the session's own tuId, so its tuId
     * check always passes. It only acts when the ad is a MaxBannerAd, so for other formats wsAd
     * stays referenced.
     */
    fun destroy() {
        state = STATE.Invalid
        destroyAdView(tuId)
    }

    /**
     * Stores the caller's extra fields and the first-fill flag before checking state, so even a
     * cache hit uses them for all later events.
     */
    fun loadAd(mediation: IMediation, tuId: String, isPreload: Boolean = false, failedCount: Int = 0, commonData: JSONObject? = null) {
        this.adInfo.mediationName = mediation.name
        otherCommonData = commonData
        // 库内首填请求的标记，决定 loaded 事件使用的事件名
        isSdkInternalFirstFill = commonData?.optBoolean("sdk_internal_first_fill", false) ?: false

        // No new request is made here. A non-preload caller takes over the fill, so later events
        // carry its tuId and preload=false. A Loaded session replays onAdLoaded asynchronously. A
        // Loading one waits for the pending callback.
        if (state == STATE.Loaded || state == STATE.Loading) {
            if (!isPreload) {
                this.isPreload = false
                this.tuId = tuId
                adInfo.tuId = tuId
                adInfo.isPreload = false
            }
            if (state == STATE.Loaded) {
                onAdLoadHitCache()
            }
            return
        }
        // Only Invalid can reach this branch, and it is ignored.
        if (state != STATE.Init) {
            if (enableLog) {
                Log.w(ws.TAG, "AdSession.loadAd error  state=[${state}] tuId=[${tuId}] adUnitId=[${adUnitId}]")
            }
            return
        }

        // Returning here keeps state at Init, so a later call can still start the request.
        val activity = AppManager.getCurrentActivity()
        if (activity == null) {
            if (enableLog) {
                Log.w(ws.TAG, "AdSession.loadAd activity is null adType=[${adType}] adUnitId=[${adUnitId}]")
            }
            return
        }

        // Passes this session as the listener, so every callback from the ad arrives in the
        // overrides below. A null result also leaves state at Init.
        wsAd = mediation.createAd(adType, adUnitId, activity, this)
        wsAd?.let {
            if (enableLog) {
                Log.d(ws.TAG, "AdSession.loadAd tuId=[${tuId}] adType=[${adType}] adUnitId=[${adUnitId}] isPreload=[${isPreload}]")
            }
            updateShouldSavePaidEvent()
            this.isPreload = isPreload
            this.tuId = tuId
            // State and request time are set before it.loadAd runs. So even a callback made during
            // that call sees Loading and records adLoadedTime.
            state = STATE.Loading
            loadSource = tuId
            adRequestTime = currentTime()
            // Only MAX takes a policy snapshot from its waterfall manager. Other mediations get an
            // empty object.
            requestPolicyMetadata = if (adInfo.mediationName == "MAX") {
                AdsManager.getWaterfallManager(adType)?.requestPolicyMetadata() ?: JSONObject()
            } else {
                JSONObject()
            }
            it.loadAd(adUnitId)

            // The request event is built by hand rather than with commonData, because AdInfo has
            // no network or revenue data yet.
            val requestData = JSONObject()
            try {
                requestData.put("ad_mediation_name", adInfo.mediationName)
                requestData.put("ad_tu_id", tuId)
                requestData.put("adunit_id", adUnitId)
                requestData.put("ad_type", adType)
                requestData.put("session_uuid", sessionId)
                requestData.put("ad_load_source", tuId)
                requestData.put("ad_waterfall_name", name)
                requestData.put("ad_waterfall_tag", tag)
                // WS requests take their config tag and version from the WS waterfall manager, and
                // all others from the MAX one.
                if (adInfo.mediationName == "WS") {
                    requestData.put("ad_config_tag", AdsManager.getWSWaterfallManager(adType)?.configTag ?: "")
                    requestData.put("ad_config_version", AdsManager.getWSWaterfallManager(adType)?.configVersion ?: "")
                    requestData.put("ad_sub_config_tag", AdsManager.getWSWaterfallManager(adType)?.subConfigTag ?: "")
                } else {
                    requestData.put("ad_config_tag", AdsManager.getWaterfallManager(adType)?.configTag ?: "")
                    requestData.put("ad_config_version", AdsManager.getWaterfallManager(adType)?.configVersion ?: "")
                    requestData.put("ad_sub_config_tag", AdsManager.getWaterfallManager(adType)?.subConfigTag ?: "")
                }
                // The managers' eCPM values are divided by 1000 to give revenue per impression.
                // For example, 2.5 becomes 0.0025. The value is 0.0 when no manager exists.
                requestData.put("max_backup_fill_revenue", AdsManager.getWaterfallManager(adType)?.getBackupEcpm()?.div(1000) ?: 0.0)
                requestData.put("max_winner_fill_revenue", AdsManager.getWaterfallManager(adType)?.ecpm?.div(1000) ?: 0.0)
                requestData.put("ws_winner_fill_revenue", AdsManager.getWSWaterfallManager(adType)?.ecpm?.div(1000) ?: 0.0)
                // Caller fields are copied after the built-in keys and replace any with the same
                // name. The policy snapshot is appended last with put and overrides both.
                if (commonData != null) {
                    for (key in commonData.keys()) {
                        requestData.put(key, commonData.get(key))
                    }
                }
                AdsManager.appendStrategyEventMetadata(adType, requestData)
                appendRequestPolicySnapshot(requestData)
            } catch (e: Exception) {
                if (enableLog) {
                    Log.e(ws.TAG, "AdSession.commonData e=[$e]")
                }
            }
            ThinkingDataManager.trackInternalEvent("ws_app_ad_request", requestData)
            return
        }
        if (enableLog) {
            Log.w(ws.TAG, "AdSession.loadAd wsAd is null ")
        }
    }

    /**
     * Records the show time used by later cost_ad_show and cost_ad_close, then asks the ad to
     * show. For a banner, the paid flag stays false, so revenue keeps accumulating.
     */
    fun showAd(tuId: String) {
        if (enableLog) {
            Log.d(ws.TAG, "AdSession.showAd tuId=[${tuId}] adType=[${adType}] adUnitId=[${adUnitId}] ecpm=[${adInfo.revenue?.times(1000)}]")
        }
        this.tuId = tuId
        adInfo.tuId = tuId
        adShowTime = currentTime()
        wsAd?.showAd()
        updateShouldSavePaidEvent()
    }

    fun isReady(): Boolean {
        return wsAd?.isReady() == true
    }

    /**
     * Only a MaxBannerAd owned by this tuId is hidden. Hiding reports the accumulated totalRevenue
     * through the default argument.
     */
    fun hideAdView(tuId: String) {
        if (wsAd is MaxBannerAd && tuId == this.tuId) {
            (wsAd as MaxBannerAd).hideAd()
            saveAdRevenuePaidData()
        }
    }

    /**
     * Reports the accumulated banner revenue, then drops the ad and marks the session Invalid. Any
     * other ad or tuId leaves the session unchanged.
     */
    fun destroyAdView(tuId: String) {
        if (wsAd is MaxBannerAd && tuId == this.tuId) {
            (wsAd as MaxBannerAd).destroyAdView()
            saveAdRevenuePaidData()
            wsAd = null
            state = STATE.Invalid
        }
    }

    fun setAdViewPosition(tuId: String, adPosition: ADPosition) {
        if (wsAd is MaxBannerAd && tuId == this.tuId) {
            (wsAd as MaxBannerAd).setAdViewPosition(tuId, adPosition)
        }
    }

    /**
     * Turns the paid flag on again for non-banners only. Banners keep accumulating while they
     * refresh.
     */
    fun startAdViewAutoRefresh(tuId: String) {
        if (wsAd is MaxBannerAd && tuId == this.tuId) {
            updateShouldSavePaidEvent()
            (wsAd as MaxBannerAd).startAdViewAutoRefresh()
        }
    }

    /**
     * Stopping refresh reports the banner revenue accumulated so far.
     */
    fun stopAdViewAutoRefresh(tuId: String) {
        if (wsAd is MaxBannerAd && tuId == this.tuId) {
            (wsAd as MaxBannerAd).stopAdViewAutoRefresh()
            saveAdRevenuePaidData()
        }
    }

    fun isInvalid(): Boolean {
        return state == STATE.Invalid
    }

    /**
     * Gives the seconds since the fill, or 0.0 if none has happened. adLoadedTime is also set on
     * load failure, so after a failure it counts from the failure.
     */
    fun duration(): Double {
        return if (adLoadedTime > 0) (currentTime() - adLoadedTime) else 0.0
    }

    /**
     * Posts to the main looper so the listener is called after loadAd returns. Readiness is
     * checked again at that point, and if the ad is no longer ready no callback is made at all.
     */
    private fun onAdLoadHitCache() {
        Handler(Looper.getMainLooper()).post {
            if (isReady()) {
                if (enableLog) {
                    Log.d(ws.TAG, "AdSession.onAdLoadHitCache adType=[${adType}] adUnitId=[${adUnitId}] ecpm=[${getPrice() * 1000}]")
                }
                listener?.onAdLoaded(adInfo)
            }
        }
    }

    /**
     * Replaces AdInfo and computes the fill index from the stored count. The load time is recorded
     * only on the move out of Loading, so later loads such as banner refreshes keep the first fill
     * time.
     */
    override fun onAdLoaded(adInfo: AdInfo) {
        if (enableLog) {
            Log.d(ws.TAG, "AdSession.onAdLoaded adType=[${adType}] tuId=[${tuId}] adUnitId=[${adInfo.adUnitId}] ecpm=[${adInfo.revenue?.times(1000)}]  network=[${adInfo.networkName}] + testName=[${adInfo.abtestName}]")
        }
        updateAdInfo(adInfo)
        if (state == STATE.Loading) {
            adLoadedTime = currentTime()
        }
        state = STATE.Loaded
        if (settingsKeyFillCount.isNotBlank()) {
            curAdTypeAdLoadedIndex = Settings.getInt(settingsKeyFillCount, 0) + 1
            updateAdInfo(adInfo)
        }
        // Non-banners always send the loaded event. Banners send it only until their first paid
        // callback. For example, paidCount 0 sends the event, and once a refresh has been paid
        // later fills are skipped.
        if (adInfo.adType != ADType.Banner.toString() || paidCount < 1) {
            // 发送loaded 事件
            val common = commonData()
            common.put("wf_cost", adInfo.requestLatencyMillis / 1000.0)
            common.put("wf_response_size", adInfo.waterfallNetworkResponseSize)
            common.put("wf_ad_loaded_count", adInfo.adLoadedCount)
            common.put("wf_ad_load_failed_count", adInfo.adLoadFailedCount)
            common.put("wf_ad_not_start_count", adInfo.adNotStartCount)
            common.put("wf_winner_index", adInfo.winnerIndex)
            common.put("wf_winner_is_bidding", adInfo.winnerIsBidding)
            adInfo.networkCostMap?.forEach { costEntry ->
                common.put("wf_network_cost_avg_${costEntry.key.replace(" ", "")}", String.format(Locale.US, "%.3f", costEntry.value).toDouble())
            }
            common.put("cost_ad_load", adLoadedTime - adRequestTime)
            // 库内首填单独用 ws_app_ad_first_loaded，便于和普通填充区分统计
            val eventName = if (isSdkInternalFirstFill) "ws_app_ad_first_loaded" else "ws_app_ad_loaded"
            ThinkingDataManager.trackInternalEvent(eventName, common)
        }

        // 记录激励/插页广告的填充 ECPM
        if (adInfo.mediationName == "MAX") {
            // The per-impression revenue times 1000 gives eCPM. For example, 0.0025 becomes 2.5.
            // The save is posted, so it runs after the listener call below.
            if (adType == ADType.RewardVideo || adType == ADType.Interstitial) {
                val ecpm = if (adInfo.revenue == null) 0f else (adInfo.revenue!! * 1000).toFloat()
                mainHandler.post {
                    saveAdLoadedEcpmInfo(ecpm)
                }
            }
        }

        // Forwards the updated session AdInfo, which carries tuId, preload and waterfall labels.
        listener?.onAdLoaded(this.adInfo)
    }

    /**
     * The failure makes the session Invalid for good. adLoadedTime here is the failure time, so
     * cost_ad_load measures request to failure.
     */
    override fun onAdLoadFailed(adInfo: AdInfo) {
        if (enableLog) {
            Log.d(ws.TAG, "AdSession.onAdLoadFailed adType=[${adType}] tuId=[${tuId}] adUnitId=[${adInfo.adUnitId}] error_code=[${adInfo.errorCode}] reason=[${adInfo.errorMessage}] ")
        }
        updateAdInfo(adInfo)
        if (state == STATE.Loading) {
            adLoadedTime = currentTime()
        }
        state = STATE.Invalid

        val common = commonData()
        common.put("wf_cost", adInfo.requestLatencyMillis / 1000.0)
        common.put("wf_response_size", adInfo.waterfallNetworkResponseSize)
        common.put("wf_ad_loaded_count", adInfo.adLoadedCount)
        common.put("wf_ad_load_failed_count", adInfo.adLoadFailedCount)
        common.put("wf_ad_not_start_count", adInfo.adNotStartCount)
        adInfo.networkCostMap?.forEach { costEntry ->
            common.put("wf_network_cost_avg_${costEntry.key}", String.format(Locale.US, "%.3f", costEntry.value).toDouble())
        }
        common.put("error_code", adInfo.errorCode)
        common.put("reason", adInfo.errorMessage)
        common.put("cost_ad_load", adLoadedTime - adRequestTime)

        ThinkingDataManager.trackInternalEvent("ws_app_ad_failed_load", common)
        listener?.onAdLoadFailed(this.adInfo)
    }

    /**
     * WS shows go out as an updatable event keyed by sessionId. Other mediations send a plain
     * event. cost_ad_show is show time minus fill time.
     */
    override fun onAdShown(adInfo: AdInfo) {
        if (enableLog) {
            Log.d(ws.TAG, "AdSession.onAdShown adType=[${adType}] tuId=[${tuId}] adUnitId=[${adInfo.adUnitId}] ecpm=[${adInfo.revenue?.times(1000)}] ")
        }
        updateAdInfo(adInfo)
        val common = commonData()
        common.put("cost_ad_load", adLoadedTime - adRequestTime)
        common.put("cost_ad_show", adShowTime - adLoadedTime)
        // Banner 事件名称不同
        val eventName = if (adInfo.adType == ADType.Banner.toString()) "ws_app_ad_show_banner" else "ws_app_ad_show"
        if (adInfo.mediationName == "WS") {
            ThinkingDataManager.trackInternalUpdatableEvent(eventName, common, sessionId)
        } else {
            ThinkingDataManager.trackInternalEvent(eventName, common)
        }
        listener?.onAdShown(this.adInfo)
        // WS interstitials trigger a revenue callback right after the show. WS reward videos do it
        // on close instead.
        if (adInfo.mediationName == "WS") {
            if (adInfo.adType == ADType.Interstitial.toString()) {
                onAdRevenuePaid(adInfo) // 手动回调付费
            }
        }
    }

    /**
     * The event is tracked while the session state is unchanged. The session is then made Invalid
     * before the listener hears of the failure.
     */
    override fun onAdShowFailed(adInfo: AdInfo) {
        if (enableLog) {
            Log.d(ws.TAG, "AdSession.onAdShowFailed  adType=[${adType}] tuId=[${tuId}] adUnitId=[${adInfo.adUnitId}] ")
        }
        updateAdInfo(adInfo)

        val common = commonData()
        common.put("error_code", adInfo.errorCode)
        common.put("reason", adInfo.errorMessage)
        common.put("cost_ad_load", adLoadedTime - adRequestTime)
        common.put("cost_ad_show", adShowTime - adLoadedTime)

        ThinkingDataManager.trackInternalEvent("ws_app_ad_failed_show", common)

        state = STATE.Invalid
        listener?.onAdShowFailed(this.adInfo)
    }

    /**
     * cost_ad_close is the seconds from showAd to close. A closed ad makes the session Invalid, so
     * one session yields one impression.
     */
    override fun onAdClosed(adInfo: AdInfo) {
        if (enableLog) {
            Log.d(ws.TAG, "AdSession.onAdClosed  adType=[${adType}] tuId=[${tuId}] adUnitId=[${adInfo.adUnitId}] ")
        }
        updateAdInfo(adInfo)

        val common = commonData()
        common.put("cost_ad_load", adLoadedTime - adRequestTime)
        common.put("cost_ad_show", adShowTime - adLoadedTime)
        common.put("cost_ad_close", currentTime() - adShowTime)

        ThinkingDataManager.trackInternalEvent("ws_app_ad_close", common)
        state = STATE.Invalid
        listener?.onAdClosed(this.adInfo)
        // The WS reward revenue is reported after the listener has already received the close.
        if (adInfo.mediationName == "WS") {
            if (adInfo.adType == ADType.RewardVideo.toString()) {
                onAdRevenuePaid(adInfo) // 手动回调付费
            }
        }
    }

    /**
     * cost_ad_click is the seconds from showAd to the click.
     */
    override fun onAdClicked(adInfo: AdInfo) {
        if (enableLog) {
            Log.d(ws.TAG, "AdSession.onAdClicked  adType=[${adType}] tuId=[${tuId}] adUnitId=[${adInfo.adUnitId}] ")
        }
        updateAdInfo(adInfo)

        val common = commonData()
        common.put("cost_ad_load", adLoadedTime - adRequestTime)
        common.put("cost_ad_show", adShowTime - adLoadedTime)
        common.put("cost_ad_click", currentTime() - adShowTime)
        ThinkingDataManager.trackInternalEvent("ws_app_ad_click", common)
        listener?.onAdClicked(this.adInfo)
    }

    /**
     * cost_ad_rewarded is the seconds from showAd to the reward.
     */
    override fun onUserRewarded(adInfo: AdInfo) {
        if (enableLog) {
            Log.d(ws.TAG, "AdSession.onUserRewarded adType=[${adType}] tuId=[${tuId}] adUnitId=[${adInfo.adUnitId}] ")
        }
        updateAdInfo(adInfo)

        val common = commonData()
        common.put("cost_ad_load", adLoadedTime - adRequestTime)
        common.put("cost_ad_show", adShowTime - adLoadedTime)
        common.put("cost_ad_rewarded", currentTime() - adShowTime)
        ThinkingDataManager.trackInternalEvent("ws_app_receive_reward", common)
        listener?.onUserRewarded(this.adInfo)
    }

    /* 付费回调 */

    private fun updateShouldSavePaidEvent() {
        shouldSavePaidEvent = adType != ADType.Banner // Banner 付费先累加，在隐藏/停止刷新/销毁时再上报
    }
    /**
     * Every call adds to the total and the count. When the paid flag is set, only this call's
     * revenue is reported at once. For a banner, three payments of 0.001 leave totalRevenue at
     * 0.003 and paidCount at 3 until a hide, stop or destroy reports the total, which then starts
     * again from 0.0 (paidCount keeps counting).
     */
    override fun onAdRevenuePaid(adInfo: AdInfo) {
        if (enableLog) {
            Log.i(ws.TAG, "AdSession.onAdRevenuePaid adType=[${adType}] tuId=[${tuId}] adUnitId=[${adInfo.adUnitId}] revenue=[${adInfo.revenue}]")
        }

        // 累加预估收益
        totalRevenue += adInfo.revenue ?: 0.0
        paidCount++

        if (shouldSavePaidEvent) {
            // A null revenue is reported as 0.0. ad_paid_count in the event is still the running
            // count.
            saveAdRevenuePaidData(if (adInfo.revenue == null) 0.0 else adInfo.revenue!!)
        }
    }

    // 回调付费数据
    private fun saveAdRevenuePaidData(revenue: Double = totalRevenue) {
        // The revenue defaults to totalRevenue, which the banner paths rely on. One value fills
        // the three revenue fields, the Firebase value and the Adjust revenue. ad_mediation_name is
        // written again here, after the base payload is built.
        val common = commonData()
        try {
            common.put("ad_mediation_name", adInfo.mediationName)
            common.put("ad_revenue", revenue)
            common.put("ad_origin_revenue", revenue)
            common.put("estimated_revenue", revenue)
            common.put("ad_paid_count", paidCount)
        } catch (e: JSONException) {
            // ignore
        }

        ThinkingDataManager.trackInternalEvent("ws_app_ad_revenue", common)
        // Firebase 上报广告展示收益事件 ad_impression
        val params = Bundle()
        // When mediationName is null, "appLovin" is used. The value is sent in USD.
        params.putString("ad_platform", adInfo.mediationName ?: "appLovin")
        params.putString("ad_unit_name", adInfo.adUnitId)
        params.putString("ad_format", adInfo.adType)
        params.putString("ad_source", adInfo.networkName)
        params.putDouble("value", revenue)
        params.putString("currency", "USD")
        // Sends a Firebase ad_impression event with the application as the Context.
        FirebaseManager.logEvent(AppManager.application as Context, "ad_impression", params)

        // adjust 广告收益事件
        trackAdjustEvent(revenue)
        totalRevenue = 0.0
    }

    // Adjust 上报广告事件
    private fun trackAdjustEvent(revenue: Double) {
        // The event token comes from the config key adjust_event_token_ads. The revenue is sent in
        // USD.
        val event = AdjustEvent(ConfigManager.getString("adjust_event_token_ads"))
        event.setRevenue(revenue, "USD")
        Adjust.trackEvent(event)
        if (enableLog) {
            Log.i(ws.TAG, "Adjust.trackEvent: revenue=[$revenue] token=[${event.eventToken}]")
        }
    }

    /* Wrap data */
    private fun updateAdInfo(adInfo: AdInfo) {
        // The callback's object becomes the session's AdInfo. Fields the mediation cannot know are
        // then overwritten: ad type, tuId, preload, waterfall labels and the per-type fill index.
        this.adInfo = adInfo
        this.adInfo.adType = adType.toString()
        this.adInfo.tuId = this.tuId
        adInfo.tuId = this.tuId
        adInfo.isPreload = isPreload
        adInfo.waterfallName = this.name
        adInfo.waterfallTag = this.tag

        if (adType == ADType.RewardVideo) {
            adInfo.rewardLoadedIndex = curAdTypeAdLoadedIndex
        } else if (adType == ADType.Interstitial) {
            adInfo.interstitialLoadedIndex = curAdTypeAdLoadedIndex
        }
    }

    /**
     * Builds the base payload for every lifecycle event from the current AdInfo. The waterfall
     * managers are queried on each call, so their values reflect the moment of the event, not the
     * request. Caller extras replace base keys, and the policy snapshot is applied last. On an
     * exception, the partly filled object is returned.
     */
    private fun commonData(): JSONObject {
        val adInfoTmp = adInfo
        val commonData = JSONObject()
        try {
            commonData.put("ad_mediation_name", adInfoTmp.mediationName)
            commonData.put("ad_tu_id", adInfoTmp.tuId)
            commonData.put("ad_network_name", adInfoTmp.networkName)
            commonData.put("ad_placement", adInfoTmp.networkPlacement)
            commonData.put("adunit_id", adInfoTmp.adUnitId)
            commonData.put("ad_type", adType)
            commonData.put("estimated_revenue", adInfoTmp.revenue)
            commonData.put("precision", adInfoTmp.revenuePrecision)
            commonData.put("origin_revenue", adInfoTmp.revenue)
            commonData.put("priority_revenue", adInfoTmp.priorityRevenue)
            commonData.put("session_uuid", sessionId)
            commonData.put("ad_abtest_name", adInfoTmp.abtestName)
            commonData.put("ad_load_source", loadSource)
            commonData.put("ad_creative_id", adInfoTmp.creativeIdentifier)
            commonData.put("ad_review_creative_id", adInfoTmp.adReviewCreativeIdentifier)
            commonData.put("ad_waterfall_name", name)
            commonData.put("ad_waterfall_tag", tag)
            commonData.put("max_backup_fill_revenue", AdsManager.getWaterfallManager(adType)?.getBackupEcpm()?.div(1000) ?: 0.0)
            commonData.put("max_winner_fill_revenue", AdsManager.getWaterfallManager(adType)?.ecpm?.div(1000) ?: 0.0)
            commonData.put("ws_winner_fill_revenue", AdsManager.getWSWaterfallManager(adType)?.ecpm?.div(1000) ?: 0.0)

            if (adInfoTmp.mediationName == "WS") {
                commonData.put("ad_config_tag", AdsManager.getWSWaterfallManager(adType)?.configTag ?: "")
                commonData.put("ad_config_version", AdsManager.getWSWaterfallManager(adType)?.configVersion ?: "")
                commonData.put("ad_sub_config_tag", AdsManager.getWSWaterfallManager(adType)?.subConfigTag ?: "")
            } else {
                commonData.put("ad_config_tag", AdsManager.getWaterfallManager(adType)?.configTag ?: "")
                commonData.put("ad_config_version", AdsManager.getWaterfallManager(adType)?.configVersion ?: "")
                commonData.put("ad_sub_config_tag", AdsManager.getWaterfallManager(adType)?.subConfigTag ?: "")
            }
            if (adType == ADType.RewardVideo) {
                commonData.put("ad_reward_loaded_avg_ecpm", curAdTypeAdLoadedAvgEcpm)
                commonData.put("ad_reward_loaded_index", curAdTypeAdLoadedIndex)
            } else if (adType == ADType.Interstitial) {
                commonData.put("ad_interstitial_loaded_avg_ecpm", curAdTypeAdLoadedAvgEcpm)
                commonData.put("ad_interstitial_loaded_index", curAdTypeAdLoadedIndex)
            }
            otherCommonData?.let { data ->
                for (key in data.keys()) {
                    commonData.put(key, data.get(key))
                }
            }
            AdsManager.appendStrategyEventMetadata(adType, commonData)
            appendRequestPolicySnapshot(commonData)
        } catch (e: Exception) {
            if (enableLog) {
                Log.e(ws.TAG, "AdsManager.commonData e=[$e]")
            }
        }
        return commonData
    }

    /**
     * Gives elapsedRealtime in seconds, which is monotonic and not affected by wall-clock changes.
     * It is rounded to milliseconds with Locale.US so the parse works. For example, 123456789 ms
     * becomes 123456.789.
     */
    private fun currentTime(): Double {
        return String.format(Locale.US, "%.3f", SystemClock.elapsedRealtime().toDouble() / 1000).toDouble()
    }

    internal fun isLoading(): Boolean {
        return state == STATE.Loading
    }

    /**
     * Uses put, so snapshot keys replace any keys of the same name already in the target.
     */
    private fun appendRequestPolicySnapshot(commonData: JSONObject) {
        for (key in requestPolicyMetadata.keys()) {
            commonData.put(key, requestPolicyMetadata.get(key))
        }
    }

    // 激励/插页广告填充收益均值、次数、首次收益及最近收益列表存储
    private fun saveAdLoadedEcpmInfo(curEcpm: Float) {
        // Keeps a running mean. With a count of 4, an average of 2.0 and a new eCPM of 3.0, the
        // result is (8 + 3) / 5 = 2.2 with a count of 5.
        val curFillCount = Settings.getInt(settingsKeyFillCount, 0)
        val curAvgEcpm = Settings.getFloat(settingsKeyAvgEcpm, 0f)

        val newAvgEcpm = (curAvgEcpm * curFillCount + curEcpm) / (curFillCount + 1)
        val newFillCount = curFillCount + 1

        val editor = Settings.edit()
        // 均价
        editor.putInt(settingsKeyFillCount, newFillCount)
        editor.putFloat(settingsKeyAvgEcpm, newAvgEcpm)
        // 首次收益
        val firstEcpm = Settings.getFloat(settingsKeyFirstEcpm, -1f)
        if (firstEcpm < 0) { // 第一次广告
            if (enableLog) {
                Log.d(ws.TAG, "AdSession set first ecpm=[$curEcpm] adType=[${adType}] ")
            }
            editor.putFloat(settingsKeyFirstEcpm, curEcpm)
        }
        // 收益列表
        val curEcpmList = Settings.getString(settingsKeyEcpmList, "")
        var newEcpmList: JSONArray? = null
        try {
            // A blank or unparsable stored list is replaced by an empty array.
            newEcpmList = if (curEcpmList.isBlank()) null else JSONArray(curEcpmList)
        } catch (e: Exception) {
            // ignore
        }
        if (newEcpmList == null) {
            newEcpmList = JSONArray()
        }
        // When exactly ten entries are stored, the oldest at index 0 is dropped before the new one
        // is added.
        if (newEcpmList.length() == AdsWaterfallManager.USER_VALUE_RECENT_ECPM_COUNT) { // 最多保留 10 个元素
            newEcpmList.remove(0)
        }
        newEcpmList.put(curEcpm)
        editor.putString(settingsKeyEcpmList, newEcpmList.toString())

        // All four values are committed together by one asynchronous apply.
        editor.apply()
    }

}
