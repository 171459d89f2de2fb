/*
 * Maps a network name to a new adapter instance, but only after it has loaded a marker class from
 * that network's SDK. The caller gets null, not an adapter, when that SDK is absent.
 */
package com.bribetec.wssdk.ads.ws.adapters

import com.bribetec.wssdk.ads.ws.IWSAdsAdapter

internal object WSAdapterFactory {
    /**
     * Names must match exactly, case included. Each call returns a new instance, and both an
     * unknown name and a missing SDK yield null.
     */
    internal fun getAdapter(platformName: String): IWSAdsAdapter? {
        if(!checkPlatform(platformName)) return null
        return when(platformName) {
            "Admob" -> AdmobAdapter()
            "UnityAds" -> UnityAdsAdapter()
            "Mintegral" -> MintegralAdapter()
            "Vungle" -> VungleAdapter()
            "Pangle" -> PangleAdapter()
            else -> null
        }
    }

    // Checks whether the network's SDK is present on the classpath
    private fun checkPlatform(platformName: String): Boolean {
        return try {
            // For an unknown name path is null, and path.toString() gives the text "null", so
            // Class.forName throws and the result is false.
            val path = when(platformName) {
                "Admob" -> "com.google.android.gms.ads.rewarded.RewardedAd"
                "UnityAds" -> "com.unity3d.ads.UnityAds"
                "Mintegral" -> "com.mbridge.msdk.out.MBRewardVideoHandler"
                "Vungle" -> "com.vungle.ads.RewardedAd"
                "Pangle" -> "com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd"
                else -> null
            }
            Class.forName(path.toString())
            true
        } catch (e: java.lang.Exception) {
            false
        }
    }
}
