/*
 * Holds the mutable details of one ad event, filled in field by field and read by
 * AdCallbackDetail.toJson and by AdProbeManager's logging. Nullable fields stay null when a value
 * is unknown, while counters default to 0 and flags to false.
 */
package com.bribetec.wssdk.ads

/**
 * 广告信息数据类
 */
class AdInfo {
    var tuId: String? = null
    var isPreload = false
    var adType: String? = null
    var adUnitId: String? = null
    var adReviewCreativeIdentifier: String? = null
    var creativeIdentifier: String? = null
    var mediationName: String? = null
    var networkName: String? = null
    var networkPlacement: String? = null
    /**
     * Null here is reported as 0.0 by toJson and by the AdProbeManager load log.
     */
    var revenue: Double? = null
    var priorityRevenue: Double? = null
    var revenuePrecision: String? = null
    /**
     * AdProbeManager logs this field and errorMessage when a probe load fails.
     */
    var errorCode: Int? = null
    var errorMessage: String? = null
    var waterfallName: String? = null
    var waterfallTag: String? = null
    var rewardLoadedIndex = 0
    var interstitialLoadedIndex = 0
    var adLoadedCount = 0
    var adLoadFailedCount = 0
    var adNotStartCount = 0
    var networkCostMap: Map<String, Double>? = null
    var abtestName: String? = null
    var requestLatencyMillis: Long = 0
    var winnerIndex = 0
    var winnerIsBidding = false

    var waterfallNetworkResponseSize: Int = 0


}
