/*
 * A mediation platform is started through initialize, which reports completion to
 * InitializationListener; createAd then builds a nullable WsAd for one ad type, unit id and
 * activity, sending its events to the given InternalAdsListener.
 */
package com.bribetec.wssdk.ads

import android.app.Activity
import android.content.Context
import com.bribetec.wssdk.ws

/**
 * 聚合平台（MAX、WS）：初始化，并按广告类型创建广告对象
 */
interface IMediation {
    val name: String

    fun initialize(context: Context, listener: InitializationListener)

    fun createAd(adType: ws.ADType, adUnitId: String, activity: Activity, listener: InternalAdsListener): WsAd?

    interface InitializationListener {
        fun onInitialized()
    }
}
