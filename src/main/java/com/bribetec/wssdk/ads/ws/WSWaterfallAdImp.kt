/*
 * Runs a rewarded or interstitial ad load as a waterfall over the configured pid list, trying one
 * pid at a time through the adapter that WSAdapterFactory returns for that pid's platform. loadAd
 * picks a starting pid by price band and calls loadAdInternal. Each adapter failure comes back
 * through onAdLoadFailed, which either moves to the next in-band pid after the configured interval
 * or reports final failure to listener. One adInfo object is passed to every adapter and callback,
 * and it collects placement, counts, timing and revenue for the run. showAd and isReady use
 * whichever adapter last had a load dispatched to it.
 */
package com.bribetec.wssdk.ads.ws

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.InternalAdsListener
import com.bribetec.wssdk.ads.WsAd
import com.bribetec.wssdk.ads.ws.adapters.WSAdapterFactory
import com.bribetec.wssdk.ws

// 激励与插屏共用同一实现，按 pid 配置的广告类型分支
typealias WSRewardedAd = WSWaterfallAdImp
typealias WSInterstitialAd = WSWaterfallAdImp

/**
 * 瀑布流广告实现类
 */
class WSWaterfallAdImp(
    private val waterfallConfig: WSOriginWaterfallConfig,
    val activity: Activity,
    val listener: InternalAdsListener
) : WsAd, InternalAdsListener {

    companion object {
        /**
         * initializeCount is never reset, so at most three initialize calls are made over this
         * object's life. After that, loadAdInternal reports the pid as failed, so the next pid is
         * tried or the load fails.
         */
        private const val MAX_INIT_COUNT = 3
    }

    /**
     * Adapters receive this same instance, write error fields into it and pass it back to the
     * callbacks below, so its fields hold the latest pid's state.
     */
    private val adInfo = AdInfo()
    private var initializeCount = 0
    /**
     * curPidLoadIndex is the pid being tried, and startPidLoadIndex is where the current run
     * began; onRequestFinish uses the two to count the pids tried.
     */
    private var curPidLoadIndex: Int = 0
    private var startPidLoadIndex: Int = 0
    private var firstRequestTime: Long = 0
    private var mainHandler = Handler(Looper.getMainLooper())
    private var adsAdapter: IWSAdsAdapter? = null
    /**
     * Blocks overlapping runs. It is cleared when a run ends (loaded or finally failed) and when
     * an ad is closed.
     */
    private var isLoading = false

    override fun loadAd(adUnitId: String) {
        // curPidLoadIndex never passes the last index, because loadNextPid only advances while
        // hasNextPid holds, so this returns only for a null or empty pid list.
        if (curPidLoadIndex >= (waterfallConfig.pidList?.size ?: 0)) {
            isLoading = false
            return
        }
        // 如果广告正在加载中，则不重复加载
        if (isLoading) return
        isLoading = true

        firstRequestTime = System.nanoTime()
        adInfo.mediationName = "WS"
        adInfo.adUnitId = adUnitId
        // For example, floors [50, 30, 10] with a band of 5..40 start at index 1.
        curPidLoadIndex = getMaxPricePidIndex()
        startPidLoadIndex = curPidLoadIndex
        // Counts the pids not yet dispatched; loadAdInternal subtracts one each time it actually
        // posts a load.
        adInfo.adNotStartCount = getPidSize()
        loadAdInternal()
    }

    override fun showAd() {
        // Posted to the main looper so the adapter's show call runs on the main thread.
        mainHandler.post {
            // 根据广告类型显示广告
            if (adInfo.adType == ws.ADType.RewardVideo.toString()) {
                adsAdapter?.showRewardedAd(adInfo, activity, this)
            } else if (adInfo.adType == ws.ADType.Interstitial.toString()) {
                adsAdapter?.showInterstitialAd(adInfo, activity, this)
            }
        }
    }

    /**
     * 检查广告是否准备就绪
     * @return 广告是否准备就绪
     */
    override fun isReady(): Boolean {
        if (adInfo.adType == ws.ADType.RewardVideo.toString()) {
            return adsAdapter?.isRewardedAdReady() == true
        } else if (adInfo.adType == ws.ADType.Interstitial.toString()) {
            return adsAdapter?.isInterstitialAdReady() == true
        }
        return false
    }

    /**
     * 获取当前请求循序的pid数量
     * @return 当前请求循序的pid数量
     */
    private fun getPidSize(): Int {
        return waterfallConfig.pidList?.size ?: 0
    }

    /**
     * 加载广告,如果初始化失败,则延时0.5s后重试,超过MAX_INIT_COUNT次则不再重试
     */
    internal fun loadAdInternal() {
        val pidConfing = waterfallConfig.pidList?.get(curPidLoadIndex) ?: return
        // A platform with no adapter counts as a failed pid, so the waterfall moves on through
        // onAdLoadFailed.
        val adapter = WSAdapterFactory.getAdapter(pidConfing.platform) ?: run {
            adInfo.networkName = pidConfing.platform
            mainHandler.post { onAdLoadFailed(adInfo) }
            return
        }
        if (!adapter.isInitialized()) {
            // One counter is shared by every platform in the list and by every run.
            initializeCount++
            if (initializeCount <= MAX_INIT_COUNT) {
                adapter.initialize(waterfallConfig.platformAppId, object : IAdapterInitListener {
                    override fun onInitialized() {
                        loadAdInternal()
                    }

                    // The same pid is retried after 500 ms. Each retry increments initializeCount
                    // again, so a platform that keeps failing reaches the else branch.
                    override fun onInitializeFailed(errorCode: Int, errorMessage: String) {
                        // 重试当前广告
                        Handler(Looper.getMainLooper()).postDelayed({ // 使用 Looper.getMainLooper() 来切换到主线程
                            loadAdInternal()
                        }, 500)
                    }
                })
            } else {
                adInfo.networkName = pidConfing.platform
                onAdLoadFailed(adInfo)
            }
        } else {
            // adInfo is filled for this pid before the load is posted, because adapters such as
            // AdmobAdapter read networkPlacement as the placement id.
            adInfo.adType = pidConfing.adType.toString()
            adInfo.networkName = pidConfing.platform
            adInfo.networkPlacement = pidConfing.pid
            adInfo.adNotStartCount -= 1
            mainHandler.post {
                if (adInfo.adType == ws.ADType.RewardVideo.toString()) {
                    adapter.loadRewardedAd(adInfo, activity, this)
                } else if (adInfo.adType == ws.ADType.Interstitial.toString()) {
                    adapter.loadInterstitialAd(adInfo, activity, this)
                }
            }

            // From here on, isReady and showAd target this adapter.
            adsAdapter = adapter
        }
    }

    /**
     * 获取最大价格的pid索引
     * @return 最大价格的pid索引
     */
    private fun getMaxPricePidIndex(): Int {
        // Returns the first index whose floor lies in the band, or the last index if none does.
        for (i in 0 until getPidSize()) {
            val pidConfing = waterfallConfig.pidList?.get(i)
            if (waterfallConfig.minPrice <= pidConfing!!.floorPrice && pidConfing.floorPrice <= waterfallConfig.maxPrice) {
                return i
            }
        }
        return getPidSize() - 1
    }

    /**
     * 加载下一个pid
     */
    private fun loadNextPid() {
        // Only the very next pid is checked, so an out-of-band pid ends the waterfall. With floors
        // [50, 30, 100, 20] and a band of 10..60, indexes 0 and 1 are tried and the run then
        // stops.
        if (!hasNextPid()) return
        curPidLoadIndex++
        Handler(Looper.getMainLooper()).postDelayed({
            loadAdInternal()
        }, waterfallConfig.pidRequstIntervalMillis)
    }

    /**
     * 是否有下一个pid
     * @return 是否有下一个pid
     */
    private fun hasNextPid(): Boolean {
        // There is no next pid at the last index.
        if (getPidSize() == 0 || curPidLoadIndex >= getPidSize() - 1) return false
        val pidConfing = waterfallConfig.pidList?.get(curPidLoadIndex + 1)
        if (waterfallConfig.minPrice <= pidConfing!!.floorPrice && pidConfing.floorPrice <= waterfallConfig.maxPrice) {
            return true
        }
        return false
    }

    /**
     *  请求完成,统中计算请求耗时
     */
    private fun onRequestFinish() {
        isLoading = false
        // Integer division truncates, so 1,999,999 ns gives 1 ms.
        adInfo.requestLatencyMillis = (System.nanoTime() - firstRequestTime) / 1_000_000 //毫秒
        // The total is spread over the pids tried from the start index: 1200 ms from index 0 to 2
        // gives 400.0, from index 1 to 2 gives 600.0.
        adInfo.networkCostMap =
            mutableMapOf(
                adInfo.networkName!! to adInfo.requestLatencyMillis.toDouble() / (curPidLoadIndex - startPidLoadIndex + 1)
            )
    }

    override fun onAdLoaded(adInfo: AdInfo) {
        adInfo.adLoadedCount += 1
        // winnerIndex is the position in pidList, not a count of attempts.
        adInfo.winnerIndex = curPidLoadIndex
        for (i in waterfallConfig.pidList!!) {
            // The first entry with a matching pid supplies the prices, which are divided by 1000;
            // a floor of 2500 gives revenue 2.5.
            if (i.pid == adInfo.networkPlacement) {
                adInfo.revenue = i.floorPrice / 1000.0
                adInfo.priorityRevenue = i.priorityPrice / 1000.0
                break
            }
        }
        onRequestFinish()
        listener.onAdLoaded(adInfo)
    }

    override fun onAdLoadFailed(adInfo: AdInfo) {
        // Nothing in this class resets the counts on adInfo, so they add up across runs.
        adInfo.adLoadFailedCount += 1
        if (hasNextPid()) {
            loadNextPid()
            return
        }
        onRequestFinish()
        listener.onAdLoadFailed(adInfo)
    }

    override fun onAdShown(adInfo: AdInfo) {
        listener.onAdShown(adInfo)
    }

    override fun onAdShowFailed(adInfo: AdInfo) {
        listener.onAdShowFailed(adInfo)
    }

    override fun onAdClosed(adInfo: AdInfo) {
        // Clearing isLoading on close lets the next loadAd start.
        isLoading = false
        listener.onAdClosed(adInfo)
    }

    override fun onAdClicked(adInfo: AdInfo) {
        listener.onAdClicked(adInfo)
    }

    override fun onUserRewarded(adInfo: AdInfo) {
        listener.onUserRewarded(adInfo)
    }

    override fun onAdRevenuePaid(adInfo: AdInfo) {
        listener.onAdRevenuePaid(adInfo)
    }
}
