/*
 * Decides per event name whether an analytics event is sent, using a per-install sampling score
 * and a list of sampling rules read from remote config. updateSamplingConfig must run first: it
 * loads or computes the score, parses the config JSON (falling back to the last cached copy) into
 * samplingConfigList, and stores the version and rates in Settings. Until it runs, samplingScore
 * stays null and shouldTrackEvent passes every event. A whitelist flag in Settings lets events
 * with the app prefix skip the rules, and adding the current user to the whitelist reports an add
 * event only the first time.
 */
package com.bribetec.wssdk.thinkingdata

import android.util.Log
import cn.thinkingdata.analytics.TDAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.ws
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

object SamplingHandler {
    private const val EVENT_PREFIX_APP = "game_app_"
    private const val WHITELIST_REASON_IAP_VERIFY_SUCCESS = "iap_verify_success"

    /**
     * One rule from an entry of config_list; a keep match is checked before a sampling match, and
     * a blank prefix matches nothing.
     */
    class DataSamplingConfig {
        var name: String = ""
        /**
         * The score must be below this to keep a matching event, so 1 keeps every user (scores are
         * below 1) and 0 drops every user.
         */
        var samplingRate: Float = 1f
        var keepEventPrefix: String = ""
        var keepEventSet: Set<String> = setOf()
        var samplingEventPrefix: String = ""
        var samplingEventSet: Set<String> = setOf()
        override fun toString(): String {
            return "DataSamplingConfig(name='$name', samplingRate=$samplingRate, keepEventPrefix='$keepEventPrefix samplingEventPrefix='$samplingEventPrefix', keepEventSet=$keepEventSet, samplingEventSet=$samplingEventSet)"
        }
    }

    /**
     * Rebuilt by updateSamplingConfig; order follows config_list, and the first rule that matches
     * decides.
     */
    private val samplingConfigList = mutableListOf<DataSamplingConfig>()
    private val samplingWhitelistLock = Any()
    /**
     * In [0, 1) once set; null until updateSamplingScore runs, which turns sampling off.
     */
    private var samplingScore: Float? = null

    internal fun shouldTrackEvent(event: String): Boolean {
        return doShouldTrackEvent(event)
    }

    private fun doShouldTrackEvent(event: String): Boolean {
        // The whitelist only lifts sampling for app-prefixed events; other events still go through
        // the rules.
        if (event.startsWith(EVENT_PREFIX_APP) && isCurrentUserInSamplingWhitelist()) {
            return true
        }
        if (null == samplingScore) {
            return true
        }

        // Example: score 0.6789 against a matching rule with rate 0.5 drops the event, and with
        // rate 0.7 keeps it.
        for (samplingConfig in samplingConfigList) {
            if (samplingConfig.keepEventSet.contains(event) || (samplingConfig.keepEventPrefix.isNotBlank() && event.startsWith(
                    samplingConfig.keepEventPrefix
                ))
            ) {
                // A keep match stops the scan and falls through to the final return true, so later
                // rules never drop it.
                break
            }
            if (samplingConfig.samplingEventSet.contains(event) || (samplingConfig.samplingEventPrefix.isNotBlank() && event.startsWith(
                    samplingConfig.samplingEventPrefix
                ))
            ) {
                return samplingScore!! < samplingConfig.samplingRate
            }
        }
        // Events that match no rule are sent.
        return true
    }

    private fun updateSamplingScore() {
        // The default -1 is outside the valid range, so a missing value forces a fresh score.
        samplingScore =
            Settings.getFloat(Settings.ID.DATA_SAMPLING_SCORE.toString(), -1f)
        // Any stored value outside [0, 1) is recomputed and overwritten.
        if (!(samplingScore!! >= 0f && samplingScore!! < 1f)) {
            val distinctId = TDAnalytics.getDistinctId()
            val distinctIdHash = abs(distinctId.hashCode().toLong())
            // Example: hash 123456789 gives 6789 / 10000 = 0.6789; the same distinct id always
            // yields the same score, and storing it lets later calls reuse it.
            samplingScore = (distinctIdHash % 10000) / 10000f
            Settings.putFloat(
                Settings.ID.DATA_SAMPLING_SCORE.toString(),
                samplingScore!!
            )
            Log.i(
                ws.TAG,
                "TD.updateSamplingScore: distinctId=[$distinctId] hash=[$distinctIdHash] samplingScore=[$samplingScore]"
            )
        }
    }

    internal fun addCurrentUserToSamplingWhitelist(reason: String): Boolean {
        return doAddCurrentUserToSamplingWhitelist(reason)
    }

    internal fun addCurrentUserToSamplingWhitelistByIapVerifySuccess(): Boolean {
        return doAddCurrentUserToSamplingWhitelist(WHITELIST_REASON_IAP_VERIFY_SUCCESS)
    }

    private fun isCurrentUserInSamplingWhitelist(): Boolean {
        // Before Settings is ready no user counts as whitelisted, so early app events are sampled
        // normally.
        if (!Settings.isInitialized()) {
            return false
        }
        return Settings.getBoolean(Settings.ID.DATA_SAMPLING_WHITELIST.toString(), false)
    }

    /**
     * Returns false only when Settings is not initialized; otherwise it sets the flag and returns
     * true, even if the user was already whitelisted.
     */
    private fun doAddCurrentUserToSamplingWhitelist(reason: String): Boolean {
        if (!Settings.isInitialized()) {
            Log.w(
                ws.TAG,
                "TD.addCurrentUserToSamplingWhitelist ignored: Settings not initialized"
            )
            return false
        }
        val trackAddEvent: Boolean
        // The lock keeps the read of the tracked flag and its write together, so two calls in this
        // object cannot both decide to report the add event.
        synchronized(samplingWhitelistLock) {
            val alreadyTracked =
                Settings.getBoolean(Settings.ID.DATA_SAMPLING_WHITELIST_ADD_EVENT_TRACKED.toString(), false)
            trackAddEvent = !alreadyTracked
            val editor = Settings.edit()
            editor.putBoolean(Settings.ID.DATA_SAMPLING_WHITELIST.toString(), true)
            if (!alreadyTracked) {
                editor.putBoolean(Settings.ID.DATA_SAMPLING_WHITELIST_ADD_EVENT_TRACKED.toString(), true)
            }
            // Both flags go out in one edit.
            editor.apply()
        }
        if (trackAddEvent) {
            // Reported outside the lock, using the decision made inside it.
            ThinkingDataManager.trackSamplingWhitelistAddEvent(reason)
        }
        Log.i(
            ws.TAG,
            "TD.addCurrentUserToSamplingWhitelist: reason=[$reason] trackAddEvent=[$trackAddEvent]"
        )
        return true
    }

    internal fun updateSamplingConfig() {
        updateSamplingScore()
        // The list is cleared before parsing, so a blank config leaves no rules and every event
        // passes.
        samplingConfigList.clear()

        // data_sampling_config 为空时使用上次缓存的配置
        val samplingConfigStr = ConfigManager.getString("data_sampling_config").takeUnless { it.isNullOrBlank() }
            ?: Settings.getString(Settings.ID.DATA_SAMPLING_LAST_CONFIG.toString(), "")
        // This string is blank only when both the remote value and the cached copy are blank.
        if (samplingConfigStr.isBlank()) {
            // 为空，重置采样配置
            Log.d(ws.TAG, "TD.initSamplingConfig  samplingConfigStr blank")
            resetSamplingConfig()
            return
        }
        try {
            val samplingJsonObj = JSONObject(samplingConfigStr)
            // A missing version is stored as 0.
            val versionCode = samplingJsonObj.optInt("version", 0)
            Settings.putInt(
                Settings.ID.DATA_SAMPLING_VERSION_CODE.toString(),
                versionCode
            )
            // Cached once the text parses as a JSON object, even if a later entry fails.
            Settings.putString(
                Settings.ID.DATA_SAMPLING_LAST_CONFIG.toString(),
                samplingConfigStr
            )

            val gson = Gson()
            val setType = object : TypeToken<Set<String?>?>() {}.type

            // A missing config_list gives no rules, yet the version and cache are still stored.
            val configList = samplingJsonObj.optJSONArray("config_list") ?: JSONArray()
            for (i in 0 until configList.length()) {
                // Each entry is read as a string and parsed again; an entry that is not an object
                // throws and sends the whole update to the catch.
                val configItem = JSONObject(configList.optString(i))
                val config = DataSamplingConfig()
                config.name = configItem.optString("name", "")
                config.samplingRate = configItem.optDouble("sampling_rate", 1.0).toFloat()
                config.keepEventPrefix = configItem.optString("keep_event_prefix", "")
                // A missing list becomes an empty set.
                config.keepEventSet = gson.fromJson(
                    configItem.optJSONArray("keep_event_list")?.toString() ?: "[]",
                    setType
                )
                config.samplingEventPrefix = configItem.optString("sampling_event_prefix", "")
                config.samplingEventSet = gson.fromJson(
                    configItem.optJSONArray("sampling_event_list")?.toString() ?: "[]",
                    setType
                )
                samplingConfigList.add(config)
                // Only rules named sdk_event or game_event store their rate; other names just join
                // the rule list.
                if (config.name == "sdk_event") {
                    Settings.putFloat(
                        Settings.ID.DATA_SAMPLING_RATE_SDK.toString(),
                        config.samplingRate
                    )
                } else if (config.name == "game_event") {
                    Settings.putFloat(
                        Settings.ID.DATA_SAMPLING_RATE_GAME.toString(),
                        config.samplingRate
                    )
                }
                Log.d(ws.TAG, "TD.samplingConfig: config=[$config]")
            }
            ThinkingDataManager.setUserProperty()
            ThinkingDataManager.setStaticSuperProperty()
        } catch (e: Exception) {
            Log.e(ws.TAG, "TD.initSamplingConfig error: ${e.message}")
            // Rules added before the failure stay in the list, while the stored version and rates
            // go back to defaults.
            resetSamplingConfig()
        }
    }

    /**
     * Restores the stored version and both rates to defaults; the cached config string and the
     * score are left as they are.
     */
    private fun resetSamplingConfig() {
        Log.d(ws.TAG, "TD.resetSamplingConfig")
        Settings.putInt(Settings.ID.DATA_SAMPLING_VERSION_CODE.toString(), 0)
        Settings.putFloat(Settings.ID.DATA_SAMPLING_RATE_SDK.toString(), 1f)
        Settings.putFloat(Settings.ID.DATA_SAMPLING_RATE_GAME.toString(), 1f)
        ThinkingDataManager.setUserProperty()
        ThinkingDataManager.setStaticSuperProperty()
    }
}
