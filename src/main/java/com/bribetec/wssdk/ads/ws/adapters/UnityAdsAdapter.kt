/*
 * Connects the Unity Ads SDK to the IWSAdsAdapter contract for the rewarded and interstitial
 * formats. Initialization and the initialized check go straight to the static UnityAds API. Loads
 * and shows go through UnityAds.load and UnityAds.show, keyed by adInfo.networkPlacement. Each SDK
 * callback becomes a call on the InternalAdsListener passed to that load or show, always with the
 * same AdInfo object. The two readiness flags are the only state: a successful load sets its flag,
 * and a load failure, show failure or show completion clears it. The show methods never read the
 * flags, so readiness checks are left to callers through isRewardedAdReady and
 * isInterstitialAdReady.
 */
package com.bribetec.wssdk.ads.ws.adapters

import android.app.Activity
import android.content.Context
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsShowOptions
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.InternalAdsListener
import com.bribetec.wssdk.ads.ws.IAdapterInitListener
import com.bribetec.wssdk.ads.ws.IWSAdsAdapter
import com.bribetec.wssdk.base.AppManager

internal class UnityAdsAdapter : IWSAdsAdapter {
    /**
     * True from a successful rewarded load until a show fails or completes or a later load fails.
     * It is one flag for every rewarded placement, since nothing here keys it by placementId.
     */
    private var isRewardedReady = false
    /**
     * Interstitial counterpart of isRewardedReady, set and cleared by the interstitial load and
     * show callbacks only.
     */
    private var isInterstitialReady = false

    override fun initialize(
        appId: String,
        listener: IAdapterInitListener
    ) {
        // Passes the application context rather than an Activity; the init result reaches the
        // caller through the UnityAdsInitializationListener wrapper around listener.
        UnityAds.initialize(
            AppManager.application as Context,
            appId,
            UnityAdsInitializationListener(listener)
        )
    }

    override fun isInitialized() = UnityAds.isInitialized()

    override fun isRewardedAdReady() = isRewardedReady

    override fun isInterstitialAdReady() = isInterstitialReady

    override fun loadRewardedAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        // No ad object is kept here; showRewardedAd later shows by the same networkPlacement
        // string.
        UnityAds.load(adInfo.networkPlacement, object : IUnityAdsLoadListener {
            override fun onUnityAdsAdLoaded(placementId: String) {
                isRewardedReady = true
                listener.onAdLoaded(adInfo)
            }

            override fun onUnityAdsFailedToLoad(
                placementId: String,
                error: UnityAds.UnityAdsLoadError,
                message: String
            ) {
                isRewardedReady = false
                // The error code is the enum ordinal, so the number depends on the declaration
                // order of UnityAdsLoadError, e.g. its first constant gives 0.
                adInfo.errorCode = error.ordinal
                adInfo.errorMessage = message
                listener.onAdLoadFailed(adInfo)
            }

        })
    }

    override fun showRewardedAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener,
    ) {
        // Show events are reported to the listener passed to this call, which need not be the one
        // given at load.
        UnityAds.show(
            activity,
            adInfo.networkPlacement,
            UnityAdsShowOptions(),
            object : IUnityAdsShowListener {
                override fun onUnityAdsShowFailure(
                    placementId: String,
                    error: UnityAds.UnityAdsShowError,
                    message: String
                ) {
                    isRewardedReady = false
                    adInfo.errorCode = error.ordinal
                    adInfo.errorMessage = message
                    listener.onAdShowFailed(adInfo)
                }

                // Playback start counts as shown, but readiness stays true until completion or
                // failure.
                override fun onUnityAdsShowStart(placementId: String) {
                    listener.onAdShown(adInfo)
                }

                override fun onUnityAdsShowClick(placementId: String) {
                    listener.onAdClicked(adInfo)
                }

                override fun onUnityAdsShowComplete(
                    placementId: String,
                    state: UnityAds.UnityAdsShowCompletionState
                ) {
                    // Any completion state uses up the loaded ad, so readiness is cleared before
                    // deciding on a reward.
                    isRewardedReady = false
                    // Only a fully watched ad earns the reward; SKIPPED or any other state goes
                    // straight to onAdClosed. When rewarded, onUserRewarded always comes before
                    // onAdClosed.
                    if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                        listener.onUserRewarded(adInfo)
                    }

                    listener.onAdClosed(adInfo)
                }
            }
        )
    }

    override fun loadInterstitialAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        // Same flow as loadRewardedAd, but it tracks isInterstitialReady instead.
        UnityAds.load(adInfo.networkPlacement, object : IUnityAdsLoadListener {
            override fun onUnityAdsAdLoaded(placementId: String) {
                isInterstitialReady = true
                listener.onAdLoaded(adInfo)
            }

            override fun onUnityAdsFailedToLoad(
                placementId: String,
                error: UnityAds.UnityAdsLoadError,
                message: String
            ) {
                isInterstitialReady = false
                adInfo.errorCode = error.ordinal
                adInfo.errorMessage = message
                listener.onAdLoadFailed(adInfo)
            }

        })
    }

    override fun showInterstitialAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        UnityAds.show(
            activity,
            adInfo.networkPlacement,
            UnityAdsShowOptions(),
            object : IUnityAdsShowListener {
                override fun onUnityAdsShowFailure(
                    placementId: String,
                    error: UnityAds.UnityAdsShowError,
                    message: String
                ) {
                    isInterstitialReady = false
                    adInfo.errorCode = error.ordinal
                    adInfo.errorMessage = message
                    listener.onAdShowFailed(adInfo)
                }

                override fun onUnityAdsShowStart(placementId: String) {
                    listener.onAdShown(adInfo)
                }

                override fun onUnityAdsShowClick(placementId: String) {
                    listener.onAdClicked(adInfo)
                }

                override fun onUnityAdsShowComplete(
                    placementId: String,
                    state: UnityAds.UnityAdsShowCompletionState
                ) {
                    // Interstitials carry no reward, so every completion state just clears
                    // readiness and reports the ad closed.
                    isInterstitialReady = false
                    listener.onAdClosed(adInfo)
                }
            }
        )
    }

}
