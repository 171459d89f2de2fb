/*
 * Eight callbacks, each carrying the AdInfo of the ad concerned, cover load, show, close, click,
 * reward and paid revenue, with failure forms for load and show.
 */
package com.bribetec.wssdk.ads

/**
 * SDK 内部广告回调（以 AdInfo 为参数），由广告对象经瀑布流、管理器逐层上报到 AdsManager
 */
interface InternalAdsListener {
    fun onAdLoaded(adInfo: AdInfo)
    fun onAdLoadFailed(adInfo: AdInfo)
    fun onAdShown(adInfo: AdInfo)
    fun onAdShowFailed(adInfo: AdInfo)
    fun onAdClosed(adInfo: AdInfo)
    fun onAdClicked(adInfo: AdInfo)
    fun onUserRewarded(adInfo: AdInfo)
    fun onAdRevenuePaid(adInfo: AdInfo)
}
