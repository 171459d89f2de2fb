/*
 * Wraps Pangle (PAGSdk) rewarded and interstitial ads behind the WS adapter interface, gated by
 * the user's country. Each load first checks the country against a remotely configured list or a
 * built-in default. It then requests an ad for the placement in AdInfo and stores the returned ad
 * object together with a ready flag. Show attaches an interaction listener to that stored ad just
 * before displaying it, so show events reach the listener passed to show, while load events reach
 * the one passed to load. Setup goes through PAGSdk.init with the application context and the
 * given app id.
 */
package com.bribetec.wssdk.ads.ws.adapters

import android.app.Activity
import android.content.Context

import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.InternalAdsListener
import com.bribetec.wssdk.ads.ws.IAdapterInitListener
import com.bribetec.wssdk.ads.ws.IWSAdsAdapter
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.ws

import java.util.Locale

class PangleAdapter : IWSAdsAdapter {
    /**
     * Lowercase two-letter country codes, used when the remote config key is absent or empty.
     */
    private val ENABLED_COUNTRY_DEFAULT = setOf(
        "jp", "kr", "tw", "id", "th", "vn", "my", "ph", "sg", "kh",
        "sa", "ae", "tr", "il", "kz", "pk", "kw", "iq",
        "qa", "jo", "om", "bh", "lb", "lk", "az", "by", "rs",
        "ca", "mx", "br", "ar", "pe", "co", "cl", "uy", "ec", "py", "bo",
        "eg", "za", "ma", "ke", "dz",
        "au", "nz"
    )

    /**
     * The remote value is a comma-separated list: "ca,mx" yields {"ca","mx"}. Pieces are neither
     * trimmed nor lowercased, so "ca, mx" yields " mx", which never matches the lowercased country
     * code.
     */
    private fun getEnabledCountry(): Set<String> {
        val countryConfig = ConfigManager.getString("ws_ads_pangle_country")
        if (countryConfig.isNullOrEmpty()) {
            return ENABLED_COUNTRY_DEFAULT
        }
        return countryConfig.split(",").toSet()
    }

    private fun isEnabled(): Boolean {
        val set = getEnabledCountry()
        // Locale.ROOT keeps the lowercasing independent of the device locale; for example, "JP"
        // becomes "jp" before the lookup.
        val countryCode = ws.getCountryCode().lowercase(Locale.ROOT)
        return set.contains(countryCode)
    }

    override fun initialize(appId: String, listener: IAdapterInitListener) {
        // Only the app id is set; every other PAGConfig option stays at its builder default.
        val config = PAGConfig.Builder().run {
            appId(appId)
            build()
        }

        PAGSdk.init(
            AppManager.application as Context,
            config,
            object : PAGSdk.PAGInitCallback {
                override fun success() {
                    listener.onInitialized()
                }

                override fun fail(code: Int, msg: String?) {
                    // A null message becomes an empty string before it reaches the init listener.
                    listener.onInitializeFailed(code, msg ?: "")
                }
            }
        )
    }

    override fun isInitialized(): Boolean {
        return PAGSdk.isInitSuccess()
    }

    /**
     * Set only by a successful load and never cleared, so show reuses whatever ad was stored last.
     */
    private var rewardAd: PAGRewardedAd? = null

    /**
     * Set true on load success and cleared by a load error or by dismissal; showing alone does not
     * clear it.
     */
    private var isRewardedReady = false
    override fun isRewardedAdReady(): Boolean {
        return isRewardedReady
    }

    private var interstitialAd: PAGInterstitialAd? = null

    private var isInterstitialReady = false
    override fun isInterstitialAdReady(): Boolean {
        return isInterstitialReady
    }

    override fun loadRewardedAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        // Outside the enabled countries the call returns without notifying the listener, so no
        // load callback arrives at all.
        if (!isEnabled()) {
            return
        }

        val request = PAGRewardedRequest()
        // A null networkPlacement likewise skips the request and sends no callback.
        adInfo.networkPlacement?.let { placement ->
            PAGRewardedAd.loadAd(placement, request, object : PAGRewardedAdLoadListener {
                override fun onError(code: Int, message: String?) {
                    isRewardedReady = false
                    adInfo.errorCode = code
                    adInfo.errorMessage = message
                    listener.onAdLoadFailed(adInfo)
                }

                override fun onAdLoaded(ad: PAGRewardedAd?) {
                    rewardAd = ad
                    isRewardedReady = true
                    listener.onAdLoaded(adInfo)
                }
            })
        }
    }

    override fun showRewardedAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        // The interaction listener is attached at show time, so callbacks go to the listener given
        // here. If no ad has loaded, both calls are skipped and nothing is reported.
        rewardAd?.setAdInteractionListener(object : PAGRewardedAdInteractionListener {
            override fun onAdShowed() {
                listener.onAdShown(adInfo)
            }

            override fun onAdClicked() {
                listener.onAdClicked(adInfo)
            }

            override fun onAdDismissed() {
                isRewardedReady = false
                listener.onAdClosed(adInfo)
            }

            override fun onUserEarnedReward(item: PAGRewardItem?) {
                listener.onUserRewarded(adInfo)
            }

            // A failed reward is reported as a show failure carrying Pangle's code and message;
            // the ready flag is left unchanged.
            override fun onUserEarnedRewardFail(errorCode: Int, errorMsg: String?) {
                adInfo.errorCode = errorCode
                adInfo.errorMessage = errorMsg
                listener.onAdShowFailed(adInfo)
            }

        })
        rewardAd?.show(activity)
    }

    override fun loadInterstitialAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        if (!isEnabled()) {
            return
        }

        // The request carries no extra parameters; the placement comes from AdInfo.
        val request = PAGInterstitialRequest()
        adInfo.networkPlacement?.let { placement ->
            PAGInterstitialAd.loadAd(placement, request, object : PAGInterstitialAdLoadListener {
                override fun onError(code: Int, message: String?) {
                    isInterstitialReady = false
                    adInfo.errorCode = code
                    adInfo.errorMessage = message
                    listener.onAdLoadFailed(adInfo)
                }

                override fun onAdLoaded(ad: PAGInterstitialAd?) {
                    isInterstitialReady = true
                    interstitialAd = ad
                    listener.onAdLoaded(adInfo)
                }
            })
        }
    }

    override fun showInterstitialAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        // Follows the rewarded pattern: the listener is attached just before show, and only
        // dismissal clears the ready flag.
        interstitialAd?.setAdInteractionListener(object : PAGInterstitialAdInteractionListener {
            override fun onAdShowed() {
                listener.onAdShown(adInfo)
            }

            override fun onAdClicked() {
                listener.onAdClicked(adInfo)
            }

            override fun onAdDismissed() {
                isInterstitialReady = false
                listener.onAdClosed(adInfo)
            }

        })
        interstitialAd?.show(activity)
    }
}
