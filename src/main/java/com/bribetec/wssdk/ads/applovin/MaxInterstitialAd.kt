/*
 * Wraps a MAX interstitial in the WsAd calls. The constructor creates it for one ad unit and hands
 * the caller's listeners straight to it, so load and display events never pass through this class.
 * loadAd ignores any other unit id, and showAd displays the ad only when the SDK reports it ready.
 */
package com.bribetec.wssdk.ads.applovin

import android.app.Activity
import android.util.Log

import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.bribetec.wssdk.ads.WsAd
import com.bribetec.wssdk.ws

class MaxInterstitialAd(adUnitId: String, activity: Activity, adslistener: MaxAdListener, revenueListener: MaxAdRevenueListener) : WsAd {
    private var adUnitId: String? = null
    private var interstitialAd: com.applovin.mediation.ads.MaxInterstitialAd? = null
    override fun loadAd(adUnitId: String) {
        if (adUnitId != this.adUnitId) {
            return
        }
        Log.i(ws.TAG, "MaxInterstitialAd.loadAd adUnitId=[$adUnitId]")
        interstitialAd!!.loadAd()
    }

    override fun showAd() {
        Log.i(ws.TAG, "MaxInterstitialAd.showAd adUnitId=[" + adUnitId + "] isReady=[" + interstitialAd!!.isReady.toString() + "]")
        // Calling showAd before a load completes does nothing, so callers check isReady or wait
        // for onAdLoaded.
        if (interstitialAd!!.isReady) {
            interstitialAd!!.showAd()
        }
    }

    override fun isReady(): Boolean {
        return interstitialAd!!.isReady
    }

    init {
        this.adUnitId = adUnitId
        interstitialAd = com.applovin.mediation.ads.MaxInterstitialAd(adUnitId, activity)
        interstitialAd!!.setListener(adslistener)
        interstitialAd!!.setRevenueListener(revenueListener)
    }
}
