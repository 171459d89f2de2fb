/*
 * Adapts Unity Ads initialization callbacks to IAdapterInitListener, passing success straight
 * through.
 */
package com.bribetec.wssdk.ads.ws.adapters

import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.bribetec.wssdk.ads.ws.IAdapterInitListener

/**
 * 将 Unity Ads 初始化结果转给适配器的 IAdapterInitListener；错误码取枚举序号（与加载、展示错误一致）
 */
internal class UnityAdsInitializationListener(
    private val listener: IAdapterInitListener
) : IUnityAdsInitializationListener {
    override fun onInitializationComplete() {
        listener.onInitialized()
    }

    override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError, message: String?) {
        // The error enum's ordinal becomes the numeric code, so the code depends on that enum's
        // declaration order; a null message becomes an empty string because the listener takes
        // non-null text.
        listener.onInitializeFailed(error.ordinal, message ?: "")
    }
}
