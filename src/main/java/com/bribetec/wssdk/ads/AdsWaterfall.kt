/*
 * Wraps one ad unit in at most one AdSession, creating it on load, discarding it when invalid or
 * after a failed load, and delegating show and banner-view calls to it. It also serves as the
 * session's listener. Every callback goes on to the owning listener, while load results update
 * failedCount. That count resets on success and is passed into each new load and its event data.
 * The config set through setConfig supplies the name and tag copied onto new sessions.
 */
package com.bribetec.wssdk.ads

import android.util.Log
import com.bribetec.wssdk.ws
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class AdsWaterfall(
    private val mediationImp: IMediation,
    val adType: ws.ADType,
    val adUnitId: String,
    internal var listener: InternalAdsListener
) : InternalAdsListener {
    /**
     * Null until setConfig is called; the session name and tag then fall back to empty strings.
     */
    internal var config: AdsWaterfallConfig? = null
    private var adSession: AdSession? = null
    /**
     * Consecutive load failures since the last successful load; the scheduler reads it to choose
     * between the retry interval and the normal delay.
     */
    internal var failedCount = 0

    companion object {
        const val PRELOAD_TYPE_INIT = "init"
        const val PRELOAD_TYPE_AUTOFILL = "autofill"
        const val PRELOAD_TYPE_OPTIMIZE = "optimize"
        const val PRELOAD_TYPE_RETRY = "retry"
        const val PRELOAD_TYPE_BACKUP = "backup"
    }

    /**
     * Returns 0 when no session is ready. Otherwise it takes the price times 1000, rounded to six
     * decimals through a Locale.US string so the decimal separator is a dot. For example, price
     * 0.0012345678 gives 1.2345678, which is formatted and parsed back as 1.234568.
     */
    val ecpm: Double get() {
        if (!isReady()) return 0.0
        return String.format(Locale.US, "%.6f", adSession?.getPrice()?.times(1000) ?: 0.0)
            .toDouble()
    }

    override fun toString(): String =
        " [$adUnitId] - ${config?.name} - ${config?.tag} "

    class AdsWaterfallConfig {
        var name: String = ""
        var tag: String = ""
        var adUnitId: String = ""
        var adType = ws.ADType.RewardVideo
        var benchmark: Boolean = false
        var disableMAXB2B: Boolean = false
        var ecpmMin: Double = 0.0
        var ecpmMax: Double = Double.MAX_VALUE

        override fun toString(): String =
            "AdsWaterfallConfig(name='$name', tag='$tag', benchmark=$benchmark, ecpmMin=$ecpmMin, " +
                    "ecpmMax=$ecpmMax, adUnitId='$adUnitId', adType='$adType' disableMAXB2B='$disableMAXB2B') "
    }

    fun setConfig(config: AdsWaterfallConfig) {
        this.config = config
    }

    @Throws(JSONException::class)
    fun loadAd(tuId: String, isPreload: Boolean = false, reason: String = "", commonData: JSONObject?=null) {
        // An invalid session is destroyed and dropped so the next block builds a fresh one; a
        // valid existing session is reused for the new load.
        if (adSession?.isInvalid() == true) {
            adSession?.destroy()
            adSession = null
        }
        Log.d(ws.TAG, "AdsWaterfall.loadAd tuId=[$tuId] adUnitId=[$adUnitId] reason=[$reason]")
        if (adSession == null){
            adSession = AdSession(adUnitId, adType, this)
            // Name and tag are copied only when a session is created, so a later setConfig does
            // not reach a session that already exists.
            adSession?.name = config?.name ?: ""
            adSession?.tag = config?.tag ?: ""
        }
        // Written into the caller's object before the load, so the event data and the session
        // receive the same failure count.
        commonData?.put("ad_load_failed_count",failedCount)
        adSession?.loadAd(mediationImp, tuId, isPreload, failedCount, commonData)
    }

    // 展示广告
    fun showAd(tuId: String) {
        if (isReady()) {
            adSession?.showAd(tuId)
        }
    }

    fun isReady(): Boolean {
        return adSession?.isReady() == true
    }

    internal fun isLoading(): Boolean {
        return adSession?.isLoading() == true
    }

    fun hideAdView(tuId: String) {
        adSession?.hideAdView(tuId)
    }

    fun destroyAdView(tuId: String) {
        adSession?.destroyAdView(tuId)
        // Clearing the reference makes the next loadAd create a new session.
        adSession = null
    }

    fun setAdViewPosition(tuId: String, adPosition: ws.ADPosition) {
        adSession?.setAdViewPosition(tuId, adPosition)
    }

    fun startAdViewAutoRefresh(tuId: String) {
        adSession?.startAdViewAutoRefresh(tuId)
    }

    fun stopAdViewAutoRefresh(tuId: String) {
        adSession?.stopAdViewAutoRefresh(tuId)
    }

    override fun onAdLoaded(adInfo: AdInfo) {
        // A successful load resets the failure streak.
        failedCount = 0
        listener.onAdLoaded(adInfo)
    }

    override fun onAdLoadFailed(adInfo: AdInfo) {
        // Counted before forwarding, so the listener and the next load see the new total. The
        // session is then torn down only when the info carries a tuId.
        failedCount++
        listener.onAdLoadFailed(adInfo)
        val tuId = adInfo.tuId
        if (tuId != null)
            destroyAdView(tuId)
    }

    override fun onAdShown(adInfo: AdInfo) {
        listener.onAdShown(adInfo)
    }

    override fun onAdShowFailed(adInfo: AdInfo) {
        listener.onAdShowFailed(adInfo)
    }

    override fun onAdClosed(adInfo: AdInfo) {
        listener.onAdClosed(adInfo)
    }

    override fun onAdClicked(adInfo: AdInfo) {
        listener.onAdClicked(adInfo)
    }

    override fun onUserRewarded(adInfo: AdInfo) {
        listener.onUserRewarded(adInfo)
    }

    override fun onAdRevenuePaid(adInfo: AdInfo) {
        listener.onAdRevenuePaid(adInfo)
    }
}
