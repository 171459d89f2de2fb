/*
 * One ad network behind a shared shape: initialize with an app id and an IAdapterInitListener,
 * check isInitialized, load and show rewarded or interstitial ads with an AdInfo and activity, and
 * check readiness separately for each of the two ad types.
 */
package com.bribetec.wssdk.ads.ws

import android.app.Activity
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.InternalAdsListener

/**
 * 广告网络适配器：初始化网络 SDK，加载、展示激励与插屏广告，并以 InternalAdsListener 上报
 */
interface IWSAdsAdapter {
    fun initialize(appId: String, listener: IAdapterInitListener)
    fun isInitialized(): Boolean
    fun isRewardedAdReady(): Boolean
    fun isInterstitialAdReady(): Boolean
    fun loadRewardedAd(adInfo: AdInfo, activity: Activity, listener: InternalAdsListener)
    fun showRewardedAd(adInfo: AdInfo, activity: Activity, listener: InternalAdsListener)
    fun loadInterstitialAd(adInfo: AdInfo, activity: Activity, listener: InternalAdsListener)
    fun showInterstitialAd(adInfo: AdInfo, activity: Activity, listener: InternalAdsListener)
}
