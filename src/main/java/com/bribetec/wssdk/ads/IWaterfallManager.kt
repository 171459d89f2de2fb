/*
 * Waterfall contract keyed by ad unit id: loadAd, which can be marked as a preload, isAdReady and
 * showAd act on one unit, while fill count and ECPM are read through plain getters.
 */
package com.bribetec.wssdk.ads

import com.bribetec.wssdk.ws

/**
 * 瀑布流管理器（MAX、WS）：加载、展示、就绪状态与填充统计
 */
interface IWaterfallManager {
    fun loadAd(adUnitId: String, tuId: String, adType: ws.ADType, isPreload: Boolean = false)
    fun isAdReady(adUnitId: String): Boolean
    fun showAd(adUnitId: String, tuId: String)
    fun logAdShouldShow(tuId: String)
    fun getFillCount(): Int
    fun getEcpm(): Double
    fun dumpWaterfall()
}

// 调用方以属性形式读取填充数与 ECPM
val IWaterfallManager.fillCount: Int get() = getFillCount()
val IWaterfallManager.ecpm: Double get() = getEcpm()
