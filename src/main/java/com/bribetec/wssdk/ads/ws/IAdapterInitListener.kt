/*
 * An adapter reports either success, or a network error code with its message.
 */
package com.bribetec.wssdk.ads.ws

/**
 * 广告网络适配器初始化结果回调
 */
interface IAdapterInitListener {
    fun onInitialized()
    fun onInitializeFailed(errorCode: Int, errorMessage: String)
}
