/*
 * Adapts Vungle initialization callbacks to IAdapterInitListener.
 */
package com.bribetec.wssdk.ads.ws.adapters

import com.vungle.ads.InitializationListener
import com.vungle.ads.VungleError
import com.bribetec.wssdk.ads.ws.IAdapterInitListener

/**
 * 将 Vungle 初始化结果转给适配器的 IAdapterInitListener
 */
internal class VungleInitializationListener(
    private val listener: IAdapterInitListener
) : InitializationListener {
    override fun onSuccess() {
        listener.onInitialized()
    }

    override fun onError(error: VungleError) {
        // VungleError's own code is passed through unchanged; a null errorMessage becomes an empty
        // string, since the listener requires non-null text.
        listener.onInitializeFailed(error.code, error.errorMessage ?: "")
    }
}
