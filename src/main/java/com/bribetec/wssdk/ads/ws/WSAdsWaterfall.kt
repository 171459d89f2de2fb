/*
 * Wraps one ad unit around a single current AdSession, loads it through the given mediation and
 * reports whether it is ready and what its eCPM is. The waterfall passes itself to the session as
 * its listener. It uses the session's callbacks to update its own loading flag and failure count,
 * then forwards every callback to the outer listener. loadAd has to succeed before showAd does
 * anything, and a load is skipped while one is already running or an ad is already ready.
 */
package com.bribetec.wssdk.ads.ws

import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.AdSession
import com.bribetec.wssdk.ads.IMediation
import com.bribetec.wssdk.ads.InternalAdsListener
import com.bribetec.wssdk.ws.ADType
import org.json.JSONObject
import java.util.Locale

internal class WSAdsWaterfall(
    private val mediationImp: IMediation,
    val adType: ADType,
    val adUnitId: String,
    val tag: String,
    private val listener: InternalAdsListener
) : InternalAdsListener {

    override fun toString(): String {
        return "WSAdsWaterfall($adType - $tag - $adUnitId]) " +
                "ecpm=[${ecpm}] " +
                "priorityEcpm=[${priorityEcpm}] "
    }


    private var adSession: AdSession? = null
    private var commonData: JSONObject? = null
    /**
     * Sessions that reported a successful load; an invalid current session is removed from this
     * list before it is replaced.
     */
    private val adLoadedSessionList = mutableListOf<AdSession>()

    /**
     * Counts consecutive load failures. A successful load resets it to zero, and each load request
     * sends it along, also as ad_load_failed_count.
     */
    internal var failedCount = 0
    private var isLoading: Boolean = false

    private var isPreload: Boolean = false
    private var tuId = ""
    private var reason = ""

    val ecpm: Double
        get() {
            return if (!isReady()) 0.0 else
                String.format(Locale.US, "%.6f", (adSession?.getPrice() ?: 0.0) * 1000).toDouble()
        }

    val priorityEcpm: Double
        get() {
            return if (!isReady()) 0.0 else {
                String.format(Locale.US, "%.6f", (adSession?.getPriorityPrice() ?: 0.0) * 1000).toDouble()
            }
        }

    fun loadAd(tuId: String, isPreload: Boolean = false, reason: String = "", commonData: JSONObject? = null) {
        if (isReady() || isLoading) {
            return // 已就绪或正在加载，不再重复加载
        }
        isLoading = true

        this.tuId = tuId
        this.isPreload = isPreload
        this.reason = reason
        this.commonData = commonData

        // An invalid session is destroyed and dropped so that a fresh one is created below.
        if (adSession?.isInvalid() == true) {
            adSession?.destroy()
            adSession?.let { adLoadedSessionList.remove(it) }
            adSession = null
        }

        if (adSession == null) {
            adSession = AdSession(adUnitId, adType, this, false)
        }

        // This writes into the caller's JSON object, so the caller sees the failure count too.
        commonData?.put("ad_load_failed_count", failedCount)
        adSession?.loadAd(mediationImp, tuId, isPreload, failedCount, commonData)
        // If the session is not in the Loading state right after the call, the flag is cleared
        // here so that later loadAd calls are not blocked.
        if (adSession?.state != AdSession.STATE.Loading) {
            isLoading = false
        }
    }

    fun showAd(tuId: String) {
        if (!isReady()) return

        adSession?.showAd(tuId)
    }

    fun isReady(): Boolean {
        return adSession?.isReady() ?: false
    }

    override fun onAdLoaded(adInfo: AdInfo) {
        failedCount = 0
        isLoading = false

        adSession?.let { adLoadedSessionList.add(it) }

        listener.onAdLoaded(adInfo)
    }

    override fun onAdLoadFailed(adInfo: AdInfo) {
        failedCount++
        isLoading = false

        listener.onAdLoadFailed(adInfo)
    }

    override fun onAdShown(adInfo: AdInfo) = listener.onAdShown(adInfo)

    override fun onAdShowFailed(adInfo: AdInfo) = listener.onAdShowFailed(adInfo)

    override fun onAdClosed(adInfo: AdInfo) {
        // Closing an ad also clears the loading flag so the next loadAd can proceed.
        isLoading = false

        listener.onAdClosed(adInfo)
    }

    override fun onAdClicked(adInfo: AdInfo) = listener.onAdClicked(adInfo)

    override fun onUserRewarded(adInfo: AdInfo) = listener.onUserRewarded(adInfo)

    override fun onAdRevenuePaid(adInfo: AdInfo) = listener.onAdRevenuePaid(adInfo)
}
