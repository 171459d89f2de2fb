/*
 * One ad instance with load, show and a readiness check; the unit id is given at load time.
 */
package com.bribetec.wssdk.ads

/**
 * 单个广告对象：加载、展示、是否就绪
 */
interface WsAd {
    fun loadAd(adUnitId: String)
    fun showAd()
    fun isReady(): Boolean
}
