/*
 * Holds one waterfall's settings and turns a JSON array of placement entries into AdsPidConfig
 * items. Each item keeps its floor price and a priority price taken from extra_value.
 * initFromConfig has to run before updatePriorityPrice, because the update walks the list that
 * initFromConfig builds.
 */
package com.bribetec.wssdk.ads.ws

import com.bribetec.wssdk.ws.ADType
import org.json.JSONArray

// 内部的瀑布流
class WSOriginWaterfallConfig {

    internal var waterfallId: String = ""
    internal var watefallName: String = ""
    internal var adType: ADType = ADType.RewardVideo
    internal var minPrice = 0.0
    /**
     * The default upper bound is unlimited.
     */
    internal var maxPrice = Double.MAX_VALUE
    internal var pidList: List<AdsPidConfig>? = null

    internal var platformName: String = ""
    internal var platformAppId: String = ""
    internal var pidRequstIntervalMillis: Long = 0

    class AdsPidConfig(
        val platform: String,
        val adType: ADType,
        val pid: String,
        val floorPrice: Double,
        var priorityPrice: Double
    ) {
        override fun toString(): String {
            return "AdsPidConfig(platform=[$platform] adType=[$adType] pid=[$pid] floorPrice=[$floorPrice] p-Price=[$priorityPrice])"
        }
    }

    fun initFromConfig(waterfallId: String, watefallName: String, adType: ADType, arrayObj: JSONArray) {
        this.waterfallId = waterfallId
        this.watefallName = watefallName
        this.adType = adType

        val list = mutableListOf<AdsPidConfig>()
        for (i in 0 until arrayObj.length()) {
            val item = arrayObj.optJSONObject(i)

            // For a missing or non-numeric "price", optDouble returns NaN.
            val price = item.optDouble("price")
            val extraValue = item.optString("extra_value", "")
            // A blank platform falls back to the waterfall name.
            val platform = item.optString("platform").ifBlank { watefallName }
            // These are overwritten on each entry, so the last entry's platform and app id win.
            platformName = platform
            platformAppId = item.optString("app_id", "")
            val pid = item.optString("pid")

            val priceValue = getPriorityPrice(price, extraValue)
            list.add(AdsPidConfig(platform, adType, pid, price, priceValue))
        }

        this.pidList = list
    }

    fun updatePriorityPrice(extraValue: String) {
        pidList?.forEach {
            // Only entries with no priority price yet (0.0) or none above the floor are
            // recomputed.
            if (it.priorityPrice == 0.0 || it.priorityPrice == it.floorPrice) {
                it.priorityPrice = getPriorityPrice(it.floorPrice, extraValue)
            }
        }
    }

    /**
     * A trailing '%' marks up the origin price, so "10%" with 2.0 gives 1.1 × 2.0 = 2.2. Any other
     * text is read as an absolute price, so "3.5" gives 3.5. Empty text, text that does not parse,
     * or a result of zero returns the origin price.
     */
    private fun getPriorityPrice(originPrice: Double, extraValue: String): Double {
        var priceValue = 0.0

        try {
            if (extraValue.isNotEmpty()) {
                if (extraValue.last() == '%') {
                    // 百分比
                    val percent = extraValue.substring(0, extraValue.length - 1).toDouble()
                    priceValue = (1 + percent / 100) * originPrice
                } else {
                    priceValue = extraValue.toDouble().plus(0.0)
                }
            }

        } catch (e: Exception) {
            // unparsable value: fall back to the origin price below
        }

        return if (priceValue != 0.0) priceValue else originPrice
    }
}
