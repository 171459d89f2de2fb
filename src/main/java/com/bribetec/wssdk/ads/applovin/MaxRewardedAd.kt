/*
 * Wraps a MAX rewarded ad in the WsAd calls, obtained through the SDK's getInstance for the given
 * unit id. The caller's rewarded and revenue listeners are attached directly, so reward and
 * display events go straight to them. loadAd acts only for its own unit id, and showAd displays
 * the ad only once the SDK reports it ready.
 */
package com.bribetec.wssdk.ads.applovin

import android.app.Activity
import android.util.Log

import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxRewardedAdListener
import com.bribetec.wssdk.ads.WsAd
import com.bribetec.wssdk.ws

class MaxRewardedAd(adUnitId: String, activity: Activity, adslistener: MaxRewardedAdListener, revenueListener: MaxAdRevenueListener) : WsAd {
    private var adUnitId: String? = null
    private var rewardedAd: com.applovin.mediation.ads.MaxRewardedAd? = null
    override fun loadAd(adUnitId: String) {
        // Ids of other units return without loading.
        if (adUnitId != this.adUnitId) {
            return
        }
        Log.i(ws.TAG, "MaxRewardedAd.loadAd adUnitId=[$adUnitId]")
        rewardedAd!!.loadAd()
        rewardedAd!!.adUnitId
    }

    override fun showAd() {
        Log.i(ws.TAG, "MaxRewardedAd.showAd adUnitId=[" + adUnitId + "] isReady=[" + rewardedAd!!.isReady.toString() + "]")
        // When the ad is not ready, showAd does nothing and no callback is fired.
        if (rewardedAd!!.isReady) {
            rewardedAd!!.showAd()
        }
    }

    override fun isReady(): Boolean {
        return rewardedAd!!.isReady
    }

    init {
        this.adUnitId = adUnitId
        rewardedAd = com.applovin.mediation.ads.MaxRewardedAd.getInstance(adUnitId, activity)
        rewardedAd!!.setListener(adslistener)
        rewardedAd!!.setRevenueListener(revenueListener)
    }
}
