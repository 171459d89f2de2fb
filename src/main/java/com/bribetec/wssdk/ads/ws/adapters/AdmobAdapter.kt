/*
 * Bridges the Google Mobile Ads SDK to the waterfall: it initializes the SDK, loads rewarded and
 * interstitial ads for the placement in adInfo.networkPlacement, and shows them. Each successful
 * load stores the ad object and sets a ready flag. A load failure, a dismissal or a show failure
 * clears them, so one instance holds at most one ad of each type. SDK callbacks are turned into
 * InternalAdsListener calls that carry the caller's adInfo, and error codes and messages are
 * copied into it first.
 */
package com.bribetec.wssdk.ads.ws.adapters

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.InternalAdsListener
import com.bribetec.wssdk.ads.ws.IAdapterInitListener
import com.bribetec.wssdk.ads.ws.IWSAdsAdapter
import com.bribetec.wssdk.base.AppManager

class AdmobAdapter : IWSAdsAdapter {
    /**
     * Each ready flag stays true from load until dismissal or show failure, so it still reads true
     * while an ad is on screen.
     */
    var isRewardedReady = false
    var isInterstitialReady = false
    var rewaredAd: RewardedAd? = null
    var interstitialAd: InterstitialAd? = null

    override fun isInitialized(): Boolean {
            // Any exception, or a missing status or entry, yields false.
            return try {
                MobileAds.getInitializationStatus()?.adapterStatusMap?.get("com.google.android.gms.ads.MobileAds")?.initializationState == AdapterStatus.State.READY;
            } catch (ignore: Exception) {
                false
            }
        }

    override fun initialize(appId: String, listener: IAdapterInitListener) {
        // appId is not passed to the SDK. On completion, readiness is checked again through
        // isInitialized, and any state other than READY is reported as failure code -1.
        MobileAds.initialize(AppManager.application as Context) { status ->
            if (this.isInitialized()) {
                listener.onInitialized()
            } else {
                listener.onInitializeFailed(-1, "")
            }
        }
    }

    override fun isRewardedAdReady(): Boolean {
        return isRewardedReady
    }

    override fun isInterstitialAdReady(): Boolean {
        return isInterstitialReady
    }

    override fun loadRewardedAd(adInfo: AdInfo, activity: Activity, listener: InternalAdsListener) {
        val adRequest = AdRequest.Builder().build()
        // When networkPlacement is null, nothing is requested and no listener callback is made.
        adInfo.networkPlacement?.let {
            RewardedAd.load(
                activity,
                it,
                adRequest,
                object : RewardedAdLoadCallback() {
                    // The ad is stored before the listener hears of it, so isReady already returns
                    // true inside that callback.
                    override fun onAdLoaded(ad: RewardedAd) {
                        this@AdmobAdapter.rewaredAd = ad
                        this@AdmobAdapter.isRewardedReady = true
                        listener.onAdLoaded(adInfo)
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        this@AdmobAdapter.rewaredAd = null
                        this@AdmobAdapter.isRewardedReady = false
                        adInfo.errorCode = adError.code
                        adInfo.errorMessage = adError.message
                        listener.onAdLoadFailed(adInfo)
                    }
                })
        }
    }

    override fun showRewardedAd(adInfo: AdInfo, activity: Activity, listener: InternalAdsListener) {
        // The callback is set before show so that impression, click, dismissal and failure are all
        // reported. If no ad is held, the safe calls skip both setting the callback and showing,
        // and the listener is not called.
        rewaredAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
            }

            override fun onAdDismissedFullScreenContent() {
                this@AdmobAdapter.rewaredAd = null
                this@AdmobAdapter.isRewardedReady = false
                listener.onAdClosed(adInfo)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                this@AdmobAdapter.rewaredAd = null
                this@AdmobAdapter.isRewardedReady = false
                adInfo.errorCode = adError.code
                adInfo.errorMessage = adError.message
                listener.onAdShowFailed(adInfo)
            }

            // onAdShown is sent on impression, because onAdShowedFullScreenContent does nothing.
            override fun onAdImpression() {
                listener.onAdShown(adInfo)
            }

            override fun onAdClicked() {
                listener.onAdClicked(adInfo)
            }
        }
        if (rewaredAd != null) {
            // Only the fact of the reward is forwarded; the reward item's type and amount are not
            // copied into adInfo.
            rewaredAd?.show(
                activity,
                OnUserEarnedRewardListener { rewardItem ->
                    listener.onUserRewarded(adInfo)
                })
        }
    }

    override fun loadInterstitialAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        var adRequest = AdRequest.Builder().build()
        // As with rewarded loads, a null placement means no request and no callback.
        adInfo.networkPlacement?.let {
            InterstitialAd.load(
                activity,
                it,
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        this@AdmobAdapter.interstitialAd = null
                        this@AdmobAdapter.isInterstitialReady = false
                        adInfo.errorCode = adError.code
                        adInfo.errorMessage = adError.message
                        listener.onAdLoadFailed(adInfo)
                    }

                    // The ad and its flag are set before notifying, so isReady is already true
                    // when the listener runs.
                    override fun onAdLoaded(ad: InterstitialAd) {
                        this@AdmobAdapter.interstitialAd = ad
                        this@AdmobAdapter.isInterstitialReady = true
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
        // This mirrors the rewarded case: dismissal and show failure both drop the ad, so each
        // loaded interstitial can be shown once.
        interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {

            }

            override fun onAdDismissedFullScreenContent() {
                this@AdmobAdapter.interstitialAd = null
                this@AdmobAdapter.isInterstitialReady = false
                listener.onAdClosed(adInfo)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                this@AdmobAdapter.interstitialAd = null
                this@AdmobAdapter.isInterstitialReady = false
                adInfo.errorCode = adError.code
                adInfo.errorMessage = adError.message
                listener.onAdShowFailed(adInfo)
            }

            // The impression, not the showed-full-screen event, drives onAdShown.
            override fun onAdImpression() {
                listener.onAdShown(adInfo)
            }

            override fun onAdClicked() {
                listener.onAdClicked(adInfo)
            }
        }
        // With no interstitial held, nothing is shown and the listener gets no callback.
        if (interstitialAd != null) {
            interstitialAd?.show(activity)
        }
    }
}
