/*
 * Flattens one AdInfo and a callback state string into a JSONObject with fixed snake_case keys.
 * Every key is always written: null strings become empty strings, and revenue is cleaned of null,
 * NaN and infinity before eCPM is derived from it, so each value is legal in JSON.
 */
package com.bribetec.wssdk.ads

import org.json.JSONObject

/**
 * 广告回调详细数据封装
 */
object AdCallbackDetail {

    /**
     * 广告回调数据转换为 JSON 对象
     *
     * @param state 广告回调状态
     * @param adInfo 广告信息数据
     * @return JSON 对象，包含 20 个字段
     */
    fun toJson(state: String, adInfo: AdInfo): JSONObject {
        // Cleaning first matters because JSONObject.put rejects NaN and infinite doubles with a
        // JSONException; a null revenue is reported as 0.0.
        val estimatedRevenue = adInfo.revenue.sanitizeDouble()
        // eCPM is revenue per thousand impressions, for example 0.0025 gives 2.5. It is cleaned
        // again because multiplying a very large finite revenue by 1000 can overflow to infinity.
        val eCpm = (estimatedRevenue * 1000).sanitizeDouble()
        val json = JSONObject()
        json.put("state", state)                                    // 回调状态
        json.put("ad_tu_id", adInfo.tuId ?: "")                  // 广告代码位
        json.put("ad_type", adInfo.adType ?: "")                    // 广告类型
        json.put("adunit_id", adInfo.adUnitId ?: "")             // 广告单元 ID
        json.put("ad_mediation_name", adInfo.mediationName ?: "")           // 中介平台
        json.put("ad_network_name", adInfo.networkName ?: "")         // 子平台
        json.put("ad_placement", adInfo.networkPlacement ?: "")       // 子平台 PlacementId
        json.put("estimated_revenue", estimatedRevenue)         // 预估收入
        json.put("ad_ecpm", eCpm)            // ECPM
        json.put("precision", adInfo.revenuePrecision ?: "")                       // 广告收入精度
        json.put("ad_waterfall_name", adInfo.waterfallName ?: "")                    // 瀑布流广告名
        json.put("ad_waterfall_tag", adInfo.waterfallTag ?: "")                      // 瀑布流广告组
        // The counters and flags from here down have non-null defaults in AdInfo, so they are put
        // as they are, with no fallback.
        json.put("ad_reward_loaded_index", adInfo.rewardLoadedIndex)              // 激励广告缓存池序号
        json.put("ad_interstitial_loaded_index", adInfo.interstitialLoadedIndex)      // 插屏广告缓存池序号
        json.put("wf_ad_loaded_count", adInfo.adLoadedCount)            // 瀑布流已加载广告数
        json.put("wf_ad_load_failed_count", adInfo.adLoadFailedCount)       // 瀑布流加载失败广告数
        json.put("wf_ad_not_start_count", adInfo.adNotStartCount)         // 瀑布流未开始拉取广告数
        json.put("wf_winner_index", adInfo.winnerIndex)                     // 瀑布流广告位最终展示的位置
        json.put("wf_winner_is_bidding", adInfo.winnerIsBidding)             // 瀑布流广告位最终展示的是否为竞价
        json.put("is_preload", adInfo.isPreload)                     // 是否为预加载广告代码位
        return json
    }

    /**
     * 清理 Double 值，将 null/NaN/Infinite 替换为 0.0
     */
    private fun Double?.sanitizeDouble(): Double =
        if (this == null || this.isNaN() || this.isInfinite()) 0.0 else this
}
