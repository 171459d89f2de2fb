/*
 * Bridges Mintegral (MBridge) rewarded and interstitial video to the WS adapter interface, turning
 * each handler callback into an InternalAdsListener event that carries the same AdInfo. Each load
 * call builds a fresh handler for the placement in AdInfo, installs a listener that flips the
 * matching volatile ready flag, then starts the load. The show methods clear the flag and call
 * show on whatever handler the last load created, so a load must come before a show. SDK setup is
 * not done here; SDK readiness is read from MBridge's plugin load status.
 */
package com.bribetec.wssdk.ads.ws.adapters

import android.app.Activity

import com.mbridge.msdk.MBridgeSDK
import com.mbridge.msdk.interstitialvideo.out.InterstitialVideoListener
import com.mbridge.msdk.interstitialvideo.out.MBInterstitialVideoHandler
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.InternalAdsListener
import com.bribetec.wssdk.ads.ws.IAdapterInitListener
import com.bribetec.wssdk.ads.ws.IWSAdsAdapter

class MintegralAdapter : IWSAdsAdapter {
    /**
     * Replaced on every loadInterstitialAd call; showInterstitialAd acts on the latest handler and
     * does nothing while it is still null.
     */
    private var interstitialHandler: MBInterstitialVideoHandler? = null
    private var rewardHandler: MBRewardVideoHandler? = null

    /**
     * Volatile so that writes made inside SDK callbacks are visible to readers on other threads.
     */
    @Volatile
    private var isRewardedReady = false

    @Volatile
    private var isInterstitialReady = false

    /**
     * Always reports failure with code -1 and sets nothing up, so callers must rely on
     * isInitialized, which checks MBridge's own status.
     */
    override fun initialize(appId: String, listener: IAdapterInitListener) {
        // WS necessitates using max to initialize the Mintegral SDK.

        listener.onInitializeFailed(-1, "wait MAX to init MBridge SDK")
    }

    override fun isInitialized(): Boolean {
        // Any throwable, including the NullPointerException from !! when the factory returns null,
        // yields false instead of propagating.
        return try {
            MBridgeSDKFactory.getMBridgeSDK()!!.getStatus() === MBridgeSDK.PLUGIN_LOAD_STATUS.COMPLETED
        } catch (_: Throwable) {
            false
        }
    }

    override fun isRewardedAdReady() = isRewardedReady

    override fun loadRewardedAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        // Cleared before the new handler replaces the old one, so a ready flag left by an earlier
        // load cannot describe this handler.
        isRewardedReady = false
        rewardHandler =
            MBRewardVideoHandler(activity, "", adInfo.networkPlacement)
        rewardHandler!!.setRewardVideoListener(object : RewardVideoListener {
            // Readiness waits for onVideoLoadSuccess instead, so this callback is left empty.
            override fun onLoadSuccess(mBridgeIds: MBridgeIds?) {

            }

            override fun onVideoLoadSuccess(mBridgeIds: MBridgeIds?) {
                isRewardedReady = true
                listener.onAdLoaded(adInfo)
            }

            override fun onVideoLoadFail(mBridgeIds: MBridgeIds?, errorMessage: String?) {
                isRewardedReady = false
                // MBridge supplies only a message here, so the fixed code -1 is stored with it.
                adInfo.errorCode = -1
                adInfo.errorMessage = errorMessage
                listener.onAdLoadFailed(adInfo)
            }

            override fun onAdShow(mBridgeIds: MBridgeIds?) {
                isRewardedReady = false
                listener.onAdShown(adInfo)
            }

            override fun onAdClose(mBridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {
                isRewardedReady = false
                listener.onAdClosed(adInfo)
            }

            override fun onShowFail(mBridgeIds: MBridgeIds?, errorMessage: String?) {
                isRewardedReady = false
                adInfo.errorCode = -1
                adInfo.errorMessage = errorMessage
                listener.onAdShowFailed(adInfo)
            }

            override fun onVideoAdClicked(mBridgeIds: MBridgeIds?) {
                listener.onAdClicked(adInfo)
            }

            override fun onVideoComplete(mBridgeIds: MBridgeIds?) {
                // The reward is granted when the video completes; the RewardInfo passed to
                // onAdClose is ignored.
                listener.onUserRewarded(adInfo)
            }

            override fun onEndcardShow(mBridgeIds: MBridgeIds?) {

            }
        })
        rewardHandler!!.load()
    }

    override fun showRewardedAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        // Cleared before showing, so isRewardedAdReady reports false during the show; the outcome
        // goes to the listener installed at load time, not to this method's listener.
        isRewardedReady = false
        rewardHandler?.show()
    }

    override fun isInterstitialAdReady() = isInterstitialReady

    override fun loadInterstitialAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        isInterstitialReady = false
        interstitialHandler =
            MBInterstitialVideoHandler(activity, "", adInfo.networkPlacement)
        interstitialHandler!!.setInterstitialVideoListener(object : InterstitialVideoListener {
            override fun onLoadSuccess(mBridgeIds: MBridgeIds?) {

            }

            override fun onVideoLoadSuccess(mBridgeIds: MBridgeIds?) {
                isInterstitialReady = true
                listener.onAdLoaded(adInfo)
            }

            override fun onVideoLoadFail(mBridgeIds: MBridgeIds?, errorMessage: String?) {
                isInterstitialReady = false
                adInfo.errorCode = -1
                adInfo.errorMessage = errorMessage
                listener.onAdLoadFailed(adInfo)
            }

            override fun onAdShow(mBridgeIds: MBridgeIds?) {
                isInterstitialReady = false
                listener.onAdShown(adInfo)
            }

            override fun onAdClose(mBridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {
                isInterstitialReady = false
                listener.onAdClosed(adInfo)
            }

            override fun onShowFail(mBridgeIds: MBridgeIds?, errorMessage: String?) {
                isInterstitialReady = false
                adInfo.errorCode = -1
                adInfo.errorMessage = errorMessage
                listener.onAdShowFailed(adInfo)
            }

            override fun onVideoAdClicked(mBridgeIds: MBridgeIds?) {
                listener.onAdClicked(adInfo)
            }

            // Interstitials grant no reward, so completion, end card and the IV-reward close
            // callbacks are left empty.
            override fun onVideoComplete(mBridgeIds: MBridgeIds?) {

            }

            override fun onEndcardShow(mBridgeIds: MBridgeIds?) {

            }

            override fun onAdCloseWithIVReward(mBridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {

            }
        })
        interstitialHandler!!.load()
    }

    override fun showInterstitialAd(
        adInfo: AdInfo,
        activity: Activity,
        listener: InternalAdsListener
    ) {
        isInterstitialReady = false
        interstitialHandler?.show()
    }
}
