/*
 * Holds the RELEASE build type and applies this variant's settings, putting ThinkingData remote
 * config into NORMAL mode.
 */
package com.bribetec.wssdk

import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings
import org.json.JSONObject

/**
 * SDK 构建变体（RELEASE）。
 */
object WSSdkBuild {
    const val TYPE = "RELEASE"

    fun configureRemoteConfig(settings: TDRemoteConfigSettings) {
        settings.mode = TDRemoteConfigSettings.TDRemoteConfigMode.NORMAL
    }

    fun readThinkingDataConfig(config: JSONObject?) {
    }
}
