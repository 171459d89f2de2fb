/*
 * Connects the SDK's generic mediation layer to AppLovin MAX. It starts the MAX SDK once an
 * activity exists, creates rewarded, interstitial and banner ad wrappers for an ad unit, and turns
 * MAX callbacks into AdInfo objects for an InternalAdsListener. When no activity is current,
 * initialization waits on an activity-lifecycle callback. On completion it records the time taken
 * and the MAX country code, then notifies the caller. The listener classes share makeAdInfo and
 * updateAdInfoForWaterfall, which flatten a MaxAd and its waterfall into counts, per-network
 * average latencies and the winning position.
 */
package com.bribetec.wssdk.ads.applovin

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxNetworkResponseInfo
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.facebook.ads.AdSettings
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.IMediation
import com.bribetec.wssdk.ads.InternalAdsListener
import com.bribetec.wssdk.ads.WsAd
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.firebase.FirebaseManager
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import com.bribetec.wssdk.ws.ADType
import com.bribetec.wssdk.ws.TAG
import org.json.JSONException
import org.json.JSONObject

object AppLovinManager : IMediation {
    /**
     * Returned as mediationName in every AdInfo this object builds, including load-failure infos.
     */
    override val name: String get() = "MAX"

    /**
     * Set only inside the MAX completion callback. initSDK therefore returns early only after an
     * initialization has finished, not while one is still running.
     */
    private var initialized = false

    /**
     * Compile-time false, so the waterfall dump branches in the rewarded listener do not run as
     * built.
     */
    private const val DEBUG = false

    override fun initialize(context: Context, listener: IMediation.InitializationListener) {
        init(context, listener)
    }

    fun init(context: Context, listener: IMediation.InitializationListener) {
        Log.i(TAG, "AppLovinManager.init")
        // MAX starts only when an activity is current. Otherwise the work goes to an
        // AppLovinManagerInitCallback registered on the application. If AppManager.application is
        // null, nothing is registered and the listener is not called from here.
        if (AppManager.getCurrentActivity() != null) {
            initSDK(context, listener)
        } else {
            AppManager.application?.registerActivityLifecycleCallbacks(
                AppLovinManagerInitCallback(context, listener)
            )
        }
    }

    internal fun initSDK(context: Context, listener: IMediation.InitializationListener) {
        if (initialized) {
            return
        }
        Log.i(TAG, "AppLovinManager.initSDK")
        // Taken before the config is built, so the reported cost covers the whole setup, not just
        // the SDK call.
        val start = System.nanoTime()

        // The SDK key comes from remote or local config under ads_applovin_sdk_key.
        val initConfig = AppLovinSdkInitializationConfiguration
            .builder(
                ConfigManager.getString("ads_applovin_sdk_key"),
                context
            )
            .setMediationProvider("max")
            .build()

        val settings = AppLovinSdk.getInstance(context).settings
        // The user identifier is put on the settings before initialize runs, so it is in place
        // when the SDK starts.
        settings.userIdentifier = Settings.getString(Settings.ID.THINKING_DATA_ID.toString())

        AdSettings.setDataProcessingOptions(arrayOf())
        AppLovinSdk.getInstance(context).initialize(initConfig) { sdkConfig ->
            Log.i(TAG, "AppLovinSdk.initializeSdk OK")

            initialized = true
            val data = JSONObject()
            // Elapsed nanoseconds divided by 1000 three times gives seconds. For example,
            // 2,500,000,000 ns becomes 2.5.
            data.put("cost", (System.nanoTime() - start) / 1000.0 / 1000.0 / 1000.0)
            ThinkingDataManager.trackInternalEvent("ws_app_applovin_init", data)
            //保存国家地区的数据
            Settings.edit().putString(
                Settings.ID.USER_COUNTRY_MAX.toString(),
                AppLovinSdk.getInstance(context).configuration.countryCode
            ).apply()

            // Called last, after the event is tracked and USER_COUNTRY_MAX is written, so the
            // listener can read the stored country code.
            listener.onInitialized()
        }
    }

    fun disableMAXAutoRetry(context: Context, adType: ADType) {
        // Only these three types map to a MAX format name. Any other type yields an empty string,
        // and no extra parameter is set.
        val sAdType = when (adType) {
            ADType.RewardVideo -> "REWARDED"
            ADType.Interstitial -> "INTER"
            ADType.Banner -> "BANNER"
            else -> ""
        }
        if (sAdType.isNotEmpty()) {
            AppLovinSdk.getInstance(context).settings.setExtraParameter(
                "disable_auto_retry_ad_formats",
                sAdType
            )
        }
    }

    fun disableMAXB2BAdUnit(context: Context, adUnitList: List<String>) {
        // Unit ids are joined with commas, for example ["u1","u2"] gives "u1,u2". An empty list
        // gives an empty string and skips the call.
        val sAdUnitIds = adUnitList.joinToString(",")
        if (sAdUnitIds.isNotEmpty()) {
            Log.i(TAG, "AppLovinManager.disableMAXB2BAdUnit.adUnitStr=[${sAdUnitIds}]")
            AppLovinSdk.getInstance(context).settings.setExtraParameter(
                "disable_b2b_ad_unit_ids",
                sAdUnitIds
            )
        }
    }

    override fun createAd(
        adType: ADType,
        adUnitId: String,
        activity: Activity,
        listener: InternalAdsListener
    ): WsAd? {
        Log.i(TAG, "AppLovinManager.createAd type=[${adType}] adUnitId=[${adUnitId}]")
        var ad: WsAd? = null
        when (adType) {
            ADType.RewardVideo -> {
                // One listener object is passed both as the ad listener and as the revenue
                // listener. Load, show and revenue events for this ad therefore reach the same
                // InternalAdsListener.
                val listner = InternalMaxRewardedListner(listener)
                ad = MaxRewardedAd(adUnitId, activity, listner, listner)
            }
            ADType.Interstitial -> {
                val listner = InternalMaxAdListener(listener)
                ad = MaxInterstitialAd(adUnitId, activity, listner, listner)
            }
            ADType.Banner -> {
                // Banners share the interstitial listener class, so a banner show failure carries
                // no error code.
                val listner = InternalMaxAdListener(listener)
                ad = MaxBannerAd(adUnitId, activity, listner, listner)
            }
            else -> {
                Log.w(
                    TAG,
                    "xxx ----- AppLovinManager.loadAd not support adType=[${adType}]"
                )
            }
        }
        // Stays null for unsupported ad types, so callers must handle a null ad.
        return ad
    }

    /**
     * A null ad still produces an AdInfo, with empty strings and zero numbers, and the waterfall
     * step is skipped.
     */
    private fun makeAdInfo(ad: MaxAd?): AdInfo {
        val info = AdInfo().apply {
            mediationName = this@AppLovinManager.name
            adUnitId = ad?.adUnitId ?: ""
            networkName = ad?.networkName ?: ""
            networkPlacement = ad?.networkPlacement ?: ""

            creativeIdentifier = ad?.creativeId ?: ""
            adReviewCreativeIdentifier = ad?.adReviewCreativeId ?: ""

            revenue = ad?.revenue ?: 0.0
            // priorityRevenue starts out equal to the MAX revenue.
            priorityRevenue = revenue

            revenuePrecision = ad?.revenuePrecision ?: ""
            requestLatencyMillis = ad?.requestLatencyMillis ?: 0
        }
        updateAdInfoForWaterfall(info, ad?.waterfall)

        return info
    }

    private fun updateAdInfoForWaterfall(
        adInfo: AdInfo,
        waterfall: MaxAdWaterfallInfo?
    ) {
        // Without a waterfall or response list, all waterfall fields keep their AdInfo defaults.
        if (waterfall != null && waterfall.networkResponses != null) {
            adInfo.waterfallNetworkResponseSize = waterfall.networkResponses.size
            adInfo.abtestName = waterfall.testName

            //各种状态信息
            val statusMap = mutableMapOf(
                MaxNetworkResponseInfo.AdLoadState.AD_LOADED to 0,
                MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD to 0,
                MaxNetworkResponseInfo.AdLoadState.AD_LOAD_NOT_ATTEMPTED to 0
            )
            // The map is seeded with zeros, so the !! lookups below always find a key. eachCountTo
            // adds onto those zeros: responses LOADED, FAILED, FAILED give 1 loaded, 2 failed, 0
            // not attempted.
            waterfall.networkResponses.groupingBy { it.adLoadState }.eachCountTo(statusMap)
            adInfo.adLoadedCount = statusMap[MaxNetworkResponseInfo.AdLoadState.AD_LOADED]!!
            adInfo.adLoadFailedCount =
                statusMap[MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD]!!
            adInfo.adNotStartCount =
                statusMap[MaxNetworkResponseInfo.AdLoadState.AD_LOAD_NOT_ATTEMPTED]!!

            //各种网络加载的耗时（并进行平均值计算）
            waterfall.networkResponses.filter {
                // Responses that were never attempted are dropped, so their latency does not pull
                // the averages down. The rest are converted to seconds and averaged per network
                // name, e.g. 200 ms and 400 ms give 0.3.
                it.adLoadState != MaxNetworkResponseInfo.AdLoadState.AD_LOAD_NOT_ATTEMPTED
            }.groupBy {
                it.mediatedNetwork.name
            }.mapValues { (_, list) ->
                list.map { it.latencyMillis / 1000.0 }.average()
            }.let {
                adInfo.networkCostMap = it
            }

            //最终广告的索引位置在请求列表中的位置，从1开始（如果找不到则赋值为0）
            try {
                // A response matches only if it loaded and its placement_id credential equals the
                // ad's networkPlacement. With no match, indexOfFirst gives -1 and winnerIndex is
                // stored as 0. The list access then throws and is caught, leaving winnerIsBidding
                // at its previous value.
                val winnerIndex = waterfall!!.networkResponses.indexOfFirst {
                    return@indexOfFirst it.adLoadState == MaxNetworkResponseInfo.AdLoadState.AD_LOADED &&
                            adInfo.networkPlacement == it.credentials.getString("placement_id")
                }
                adInfo.winnerIndex = winnerIndex + 1
                adInfo.winnerIsBidding = waterfall.networkResponses[winnerIndex].isBidding
            } catch (exp: Exception) {
                Log.i(TAG, "AppLovinSdk.exp e=[${exp.message}]")
            }
        }
    }

    /**
     * Forwards MAX interstitial and banner events to the InternalAdsListener, building each
     * payload with makeAdInfo. It is open, so it can be subclassed.
     */
    open class InternalMaxAdListener(private val listener: InternalAdsListener) : MaxAdListener, MaxAdRevenueListener {
        override fun onAdLoaded(ad: MaxAd) {
            Log.d(TAG, "Max.onAdLoaded ad=[${ad}]")
            listener.onAdLoaded(makeAdInfo(ad))
        }

        override fun onAdDisplayed(ad: MaxAd) {
            Log.d(TAG, "Max.onAdDisplayed ad=[${ad}]")
            listener.onAdShown(makeAdInfo(ad))
        }

        override fun onAdHidden(ad: MaxAd) {
            Log.d(TAG, "Max.onAdHidden ad=[${ad}]")
            listener.onAdClosed(makeAdInfo(ad))
        }

        override fun onAdClicked(ad: MaxAd) {
            Log.d(TAG, "Max.onAdClicked ad=[${ad}]")
            listener.onAdClicked(makeAdInfo(ad))
        }

        /**
         * MAX supplies no MaxAd on load failure. The info therefore holds only the unit id and the
         * error, with no waterfall data.
         */
        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            Log.d(TAG, "Max.onAdLoadFailed adUnitId=[${adUnitId}] error=[${error}]")
            val info = AdInfo().apply {
                mediationName = AppLovinManager.name
                this.adUnitId = adUnitId
                errorCode = error.code
                errorMessage = error.message
            }
            listener.onAdLoadFailed(info)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            Log.d(TAG, "Max.onAdDisplayFailed ad=[${ad}] error=[${error}]")
            // Only ad fields are passed on here; the MAX error code and message are not copied
            // into the info.
            listener.onAdShowFailed(makeAdInfo(ad))
        }

        override fun onAdRevenuePaid(ad: MaxAd) {
            listener.onAdRevenuePaid(makeAdInfo(ad))
        }
    }

    /**
     * Reports paid impressions to analytics instead of to an InternalAdsListener.
     */
    class InternalMaxRevenueListener : MaxAdRevenueListener {
        override fun onAdRevenuePaid(ad: MaxAd) {
            // Banner revenue is ignored, so only full-screen formats produce these events.
            if (ad.format == MaxAdFormat.BANNER) {
                return
            }
            Log.i(
                TAG,
                "Max.onAdRevenuePaid" +
                        " ad=[$ad]" +
                        " revenue=[${ad!!.revenue}]" +
                        " revenuePrecision=[${ad.revenuePrecision}]"
            )
            // Each report builds its own payload. A JSONException is swallowed, so the event is
            // still sent with whatever fields were added before the failure.
            run {
                val data = JSONObject()
                try {
                    data.put("revenue", ad.revenue)
                    data.put(
                        "countryCode",
                        AppLovinSdk.getInstance(AppManager.application!!).configuration.countryCode
                    )
                    data.put("networkName", ad.networkName)
                    data.put("adUnitId", ad.adUnitId)
                    data.put("adFormat", ad.format)
                    data.put("placement", ad.placement)
                } catch (e: JSONException) {
                }
                ThinkingDataManager.trackInternalEvent("ws_app_applovin_sdk_ad_revenue", data)
            }
            run {
                val data = JSONObject()
                try {
                    data.put("mediation_name", "MAX")
                    data.put("ad_revenue", ad.revenue)
                    data.put("ad_revenue_precision", ad.revenuePrecision)
                    data.put("ad_network_name", ad.networkName)
                    data.put("adunit_id", ad.adUnitId)
                    data.put("ad_formant", ad.format)
                    data.put("ad_placement", ad.placement)
                    data.put("ad_creative_id", ad.creativeId)
                } catch (e: JSONException) {
                }
                ThinkingDataManager.trackInternalEvent("ws_app_ad_revenue", data)
            }
            // Sent as Firebase ad_impression with the currency fixed to USD and the revenue as
            // value.
            run {
                val bundle = Bundle().apply {
                    putString("ad_platform", "appLovin")
                    putString("ad_unit_name", ad.adUnitId)
                    putString("ad_format", ad.format.label)
                    putString("ad_source", ad.networkName)
                    putDouble("value", ad.revenue)
                    putString("currency", "USD")
                }
                FirebaseManager.logEvent(
                    AppManager.application!!,
                    "ad_impression",
                    bundle
                )
            }
        }
    }

    /**
     * Differs from InternalMaxAdListener in three ways. Load failures carry waterfall statistics,
     * display failures carry the error code and message, and reward grants are forwarded.
     */
    class InternalMaxRewardedListner(private val listener: InternalAdsListener) : MaxRewardedAdListener, MaxAdRevenueListener {
        override fun onAdLoaded(ad: MaxAd) {
            Log.d(TAG, "Max.onAdLoaded ad=[${ad}]")
            if (DEBUG) {
                dumpWaterfall(ad.waterfall)
            }
            listener.onAdLoaded(makeAdInfo(ad))
        }

        override fun onAdDisplayed(ad: MaxAd) {
            Log.d(TAG, "Max.onAdDisplayed ad=[${ad}]")
            listener.onAdShown(makeAdInfo(ad))
        }

        override fun onAdHidden(ad: MaxAd) {
            Log.d(TAG, "Max.onAdHidden ad=[${ad}]")
            listener.onAdClosed(makeAdInfo(ad))
        }

        override fun onAdClicked(ad: MaxAd) {
            Log.d(TAG, "Max.onAdClicked ad=[${ad}]")
            listener.onAdClicked(makeAdInfo(ad))
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            Log.d(TAG, "Max.onAdLoadFailed adUnitId=[${adUnitId}] error=[${error}]")

            if (DEBUG) {
                val waterfall = error.waterfall
                Log.d(TAG, "-----------------")
                Log.d(
                    TAG,
                    "code=[${error.code}] requestLatencyMillis=[${error.requestLatencyMillis}] mediatedNetworkErrorCode=[${error.mediatedNetworkErrorCode}] mediatedNetworkErrorCode=[${error.mediatedNetworkErrorMessage}]"
                )
                dumpWaterfall(waterfall)
            }
            val info = AdInfo().apply {
                mediationName = AppLovinManager.name
                this.adUnitId = adUnitId
                errorCode = error.code
                errorMessage = error.message
            }
            // The waterfall comes from the error, so failed loads still report response counts and
            // per-network latencies.
            updateAdInfoForWaterfall(info, error!!.waterfall)
            listener.onAdLoadFailed(info)
        }

        /**
         * Logs every network response with its placement id, load state, latency and bidding flag.
         * It is reached only when DEBUG is true.
         */
        private fun dumpWaterfall(waterfall: MaxAdWaterfallInfo?) {
            Log.d(TAG, "waterfall=[${waterfall}]")
            Log.d(TAG, "waterfall.name=[${waterfall?.name}]")
            Log.d(TAG, "waterfall.latencyMillis=[${waterfall?.latencyMillis}]")
            waterfall?.networkResponses!!.forEachIndexed { index, info ->
                Log.d(TAG, "-")
                Log.d(TAG, "-------------------- ${index}")
                Log.d(
                    TAG,
                    "network=[${info.getMediatedNetwork().name}] placement_id=[${info.getCredentials().getString("placement_id")}] adLoadState=[${info.adLoadState}]"
                )
                Log.d(
                    TAG,
                    "latencyMillis=[${info.latencyMillis}] isBidding=[${info.isBidding}]   error=[${info.error}] "
                )
            }
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            Log.d(TAG, "Max.onAdDisplayFailed ad=[${ad}] error=[${error}]")
            // The info starts from the ad's fields and then has the display error attached.
            val info = makeAdInfo(ad)
            info.apply {
                errorCode = error.code
                errorMessage = error.message
            }
            listener.onAdShowFailed(info)
        }

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            // Only ad details are forwarded. The MaxReward amount and label are not included in
            // the info.
            listener.onUserRewarded(makeAdInfo(ad))
        }

        override fun onAdRevenuePaid(ad: MaxAd) {
            listener.onAdRevenuePaid(makeAdInfo(ad))
        }
    }
}
