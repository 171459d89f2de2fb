/*
 * Connects the Vungle SDK to IWSAdsAdapter for the rewarded and interstitial formats. Each load
 * builds a fresh RewardedAd or InterstitialAd and keeps it in a field. It also attaches a listener
 * that turns SDK events into calls on the InternalAdsListener given to that load. The matching
 * show method only plays the stored object, so show-time events go to the load-time listener and
 * AdInfo. A readiness flag is cleared at the start of each load, set by onAdLoaded, and cleared
 * again on load failure, play failure or ad end.
 */
package com.bribetec.wssdk.ads.ws.adapters

import android.app.Activity
import android.content.Context
import com.vungle.ads.AdConfig
import com.vungle.ads.BaseAd
import com.vungle.ads.InterstitialAd
import com.vungle.ads.InterstitialAdListener
import com.vungle.ads.RewardedAd
import com.vungle.ads.RewardedAdListener
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleError
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.InternalAdsListener
import com.bribetec.wssdk.ads.ws.IAdapterInitListener
import com.bribetec.wssdk.ads.ws.IWSAdsAdapter
import com.bribetec.wssdk.base.AppManager

internal class VungleAdapter : IWSAdsAdapter {
    /**
     * Latest rewarded ad object; it is null until the first loadRewardedAd and replaced on every
     * later one.
     */
    private var rewardAd: RewardedAd? = null
    private var interstitialAd: InterstitialAd? = null
    /**
     * Tracks whether the current rewardAd has loaded and has not yet ended or failed.
     */
    private var isRewardedReady: Boolean = false
    private var isInterstitialReady: Boolean = false

    override fun initialize(
        appId: String,
        listener: IAdapterInitListener
    ) {
        // Passes the application context, not an Activity; results arrive through the
        // VungleInitializationListener wrapper around listener.
        VungleAds.init(
            AppManager.application as Context,
            appId,
            VungleInitializationListener(listener)
        )
    }

    override fun isInitialized() = VungleAds.isInitialized()

    override fun isRewardedAdReady() = isRewardedReady

    override fun isInterstitialAdReady() = isInterstitialReady

    override fun loadRewardedAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        // Cleared before the new object replaces the old one, so the flag never reports a previous
        // ad as ready while the new one loads.
        isRewardedReady = false
        // A null networkPlacement becomes an empty placement id here instead of stopping the load.
        rewardAd = RewardedAd(activity, adInfo.networkPlacement ?: "", AdConfig())
        // Attached before load() is called below, so this object's load callbacks reach this
        // listener.
        rewardAd!!.adListener = object : RewardedAdListener {
            override fun onAdLoaded(baseAd: BaseAd) {
                isRewardedReady = true
                listener.onAdLoaded(adInfo)
            }

            // The impression, not onAdStart, is what gets reported as shown.
            override fun onAdImpression(baseAd: BaseAd) {
                listener.onAdShown(adInfo)

            }

            // The reward arrives on its own event, separate from onAdEnd, so the order of
            // onUserRewarded and onAdClosed follows the SDK.
            override fun onAdRewarded(baseAd: BaseAd) {
                listener.onUserRewarded(adInfo)

            }

            override fun onAdLeftApplication(baseAd: BaseAd) {

            }

            override fun onAdEnd(baseAd: BaseAd) {
                isRewardedReady = false
                listener.onAdClosed(adInfo)
            }

            override fun onAdClicked(baseAd: BaseAd) {
                listener.onAdClicked(adInfo)
            }

            override fun onAdFailedToLoad(
                baseAd: BaseAd,
                adError: VungleError,
            ) {
                isRewardedReady = false
                // The error code is the SDK's own numeric code, not an enum position.
                adInfo.errorCode = adError.code
                adInfo.errorMessage = adError.errorMessage
                listener.onAdLoadFailed(adInfo)
            }

            override fun onAdFailedToPlay(
                baseAd: BaseAd,
                adError: VungleError,
            ) {
                // A play failure drops readiness; the failed ad is not offered again.
                isRewardedReady = false
                adInfo.errorCode = adError.code
                adInfo.errorMessage = adError.errorMessage
                listener.onAdShowFailed(adInfo)
            }

            override fun onAdStart(baseAd: BaseAd) {

            }

        }
        rewardAd!!.load()
    }

    override fun showRewardedAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        // Playback events reach the listener attached in loadRewardedAd, not this call's
        // arguments. If no load has run, rewardAd is null and the call returns without any
        // callback.
        if (rewardAd != null) {
            rewardAd!!.play(activity)
        }
    }

    override fun loadInterstitialAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        // Same load cycle as loadRewardedAd, tracked by isInterstitialReady and the interstitialAd
        // field.
        isInterstitialReady = false
        interstitialAd = InterstitialAd(activity, adInfo.networkPlacement ?: "", AdConfig())
        interstitialAd!!.adListener = object : InterstitialAdListener {
            override fun onAdClicked(baseAd: BaseAd) {
                listener.onAdClicked(adInfo)
            }

            // Ending the interstitial consumes it, so readiness drops before the close is
            // reported.
            override fun onAdEnd(baseAd: BaseAd) {
                isInterstitialReady = false
                listener.onAdClosed(adInfo)
            }

            override fun onAdFailedToLoad(
                baseAd: BaseAd,
                adError: VungleError
            ) {
                isInterstitialReady = false
                adInfo.errorCode = adError.code
                adInfo.errorMessage = adError.errorMessage
                listener.onAdLoadFailed(adInfo)
            }

            override fun onAdFailedToPlay(
                baseAd: BaseAd,
                adError: VungleError
            ) {
                isInterstitialReady = false
                adInfo.errorCode = adError.code
                adInfo.errorMessage = adError.errorMessage
                listener.onAdShowFailed(adInfo)
            }

            override fun onAdImpression(baseAd: BaseAd) {
                listener.onAdShown(adInfo)
            }

            override fun onAdLeftApplication(baseAd: BaseAd) {

            }

            override fun onAdLoaded(baseAd: BaseAd) {
                isInterstitialReady = true
                listener.onAdLoaded(adInfo)
            }

            override fun onAdStart(baseAd: BaseAd) {

            }

        }
        interstitialAd!!.load()
    }

    override fun showInterstitialAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        if (interstitialAd != null) {
            // Events from this play go to the listener set in loadInterstitialAd; without a prior
            // load the call is skipped with no callback.
            interstitialAd!!.play()
        }
    }

}
