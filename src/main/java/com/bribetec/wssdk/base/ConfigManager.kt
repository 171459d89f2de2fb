/*
 * Gathers SDK configuration from a bundled JSON asset, Firebase Remote Config, the operations
 * remote config held by ThinkingDataManager, and app-supplied defaults. init parses the asset once
 * into a local map. The plain getters check that map before Firebase. The WSRemoteConfig getters
 * rank the operations platform first, then Firebase, then the defaults. A snapshot of the
 * operations config is taken by captureWSRemoteConfigSnapshot and read by
 * getWSRemoteConfigSnapshot under the object's lock; it lapses after 24 hours or when the user
 * identity changes. Listeners are called whenever the defaults are replaced.
 */
package com.bribetec.wssdk.base

import android.content.Context
import android.util.Log
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.bribetec.wssdk.WSSdkBuild
import com.bribetec.wssdk.firebase.FirebaseManager
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import com.bribetec.wssdk.utils.JsonUtils
import com.bribetec.wssdk.ws
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

object ConfigManager {
    private const val CONFIG_GROUP_BASE = "base"
    private const val CONFIG_GROUP_ADJUST = "adjust"
    private const val CONFIG_GROUP_THINKINGDATA = "thinkingdata"

    const val APPLOVIN_MAX_SDK_KEY = "ads_applovin_sdk_key"

    /**
     * These four keys, like the other base keys below, are copied from the asset's base group by
     * init and read back through getString.
     */
    const val ADS_DEFUALT_R = "tu_default_r"
    const val ADS_DEFUALT_I = "tu_default_i"
    const val ADS_DEFUALT_B = "tu_default_b"
    const val ADS_PROBE_ADUNIT = "tu_val_r"

    // adjust
    const val ADJUST_APP_TOKEN = "adjust_app_token"
    /**
     * init copies every key of the adjust group that starts with this prefix, so new event tokens
     * need no new constant.
     */
    const val ADJUST_EVENT_TOKEN_PREFIX = "adjust_event_token_"
    const val ADJUST_EVENT_TOKEN_ACTIVATE = "adjust_event_token_activate"
    const val ADJUST_EVENT_TOKEN_ADS = "adjust_event_token_ads"
    const val ADJUST_EVENT_TOKEN_PURCHASE = "adjust_event_token_purchase"

    // thinkingdata
    const val TD_APP_ID = "td_app_id"
    const val TD_SERVER_URL = "td_server_url"
    const val TD_APP_PROPERTY_PREFIX = "td_app_property_prefix"
    const val TD_ENABLE_TRACK_LOG = "td_log"

    const val DEFAULT_KEY_SUFFIX = "_default"

    const val SERVER_ADDRESS = "server_address"
    const val ADS_CONFIG = "ads_config"
    const val ADS_CONFIG_INTERSTITIAL = "ads_config_interstitial"

    const val WS_ADS_CONFIG = "ws_ads_config"
    const val WS_ADS_CONFIG_INTERSTITIAL = "ws_ads_config_interstitial"
    const val WS_ADS_PANGLE_COUNTRY = "ws_ads_pangle_country"

    const val DATA_SAMPLING_CONFIG = "data_sampling_config"
    const val MEDIA_EVENT_TRACK_CONFIG = "media_event_track_config"
    const val FIREBASE_USER_PROPERTY = "firebase_user_property"

    private const val CONFIG_FILE_NAME = "ws_config.json"
    /**
     * Filled only by init from the asset; a key present here hides the Firebase value of the same
     * name in getString, getLong, getDouble and getBoolean.
     */
    private val configValueMap = mutableMapOf<String, Any>()

    /**
     * Replaced as a whole by setWSRemoteConfigDefaults. Values are primitives or JSON text, and
     * are used as the last fallback by the WSRemoteConfig getters.
     */
    private val wsRemoteConfigDefaults: MutableMap<String, Any> = mutableMapOf()
    /**
     * A copy-on-write list, so notifyWSRemoteConfigUpdated iterates a fixed copy and a listener
     * added during a notification is not called in that pass.
     */
    private val wsRemoteConfigUpdateListeners = CopyOnWriteArrayList<() -> Unit>()

    internal fun addWSRemoteConfigUpdateListener(listener: () -> Unit) {
        wsRemoteConfigUpdateListeners.add(listener)
    }

    private var remoteSnapshot: JSONObject? = null
    private var remoteSnapshotAt: Long = 0L
    private var remoteSnapshotOwner: String = ""

    /**
     * Picks the first non-blank id in the order login id, activation user id, ThinkingData
     * distinct id, and returns "" when none is set. The prefix keeps equal ids from different
     * sources apart, so switching from "activation:42" to "account:42" still counts as a new
     * owner.
     */
    internal fun wsRemoteConfigIdentity(): String {
        val accountId = Settings.getString(Settings.ID.USER_LOGIN_ID.toString())
        if (accountId.isNotBlank()) return "account:$accountId"
        val userId = Settings.getString(Settings.ID.USER_ID.toString())
        if (userId.isNotBlank()) return "activation:$userId"
        val distinctId =
            try { ThinkingDataManager.getDistinctId() } catch (_: Exception) { "" }
        return if (distinctId.isNotBlank()) "distinct:$distinctId" else ""
    }

    @Synchronized
    internal fun captureWSRemoteConfigSnapshot() {
        val identity = wsRemoteConfigIdentity()
        val root = com.bribetec.wssdk.thinkingdata.ThinkingDataManager.opsRemoteConfigRoot() ?: return
        remoteSnapshot = JSONObject(root.toString())
        remoteSnapshotOwner = identity
        remoteSnapshotAt = System.currentTimeMillis()
    }

    @Synchronized
    internal fun getWSRemoteConfigSnapshot(key: String, configId: String = key): WSRemoteConfigSnapshot {
        val identity = wsRemoteConfigIdentity()
        // An identity change drops the old user's snapshot, so the next reads report "td_pending"
        // until a new capture.
        if (identity != remoteSnapshotOwner) {
            remoteSnapshot = null
            remoteSnapshotAt = 0L
            remoteSnapshotOwner = identity
        }
        val now = System.currentTimeMillis()
        val hasFreshSnapshot = identity.isNotBlank() &&
            remoteSnapshotAt > 0L &&
            now >= remoteSnapshotAt &&
            now - remoteSnapshotAt <= 24 * 60 * 60 * 1000L
        // The reason is "td_pending" when nothing is captured, "td_expired" when the snapshot is
        // stale or the identity is blank, and "td_empty" when a fresh snapshot simply lacks the
        // key. It shows up only if every source is empty.
        val failureReason = when {
            remoteSnapshotAt == 0L -> "td_pending"
            !hasFreshSnapshot -> "td_expired"
            else -> "td_empty"
        }
        val td = if (hasFreshSnapshot) {
            remoteSnapshot?.optJSONObject(configId)?.opt(key)?.takeIf { it != JSONObject.NULL }?.toString().orEmpty()
        } else {
            ""
        }
        val firebase = try { FirebaseManager.getValue(key)?.asString().orEmpty() } catch (_: Exception) { "" }
        val defaults = wsRemoteConfigDefaults[key]?.toString().orEmpty()
        return resolveWSRemoteConfigSnapshot(key, td, firebase, defaults, failureReason)
    }

    /**
     * Ranks the candidates TD, then Firebase, then defaults. Blank values are skipped, and a TD
     * value of "[]" (after trimming) counts as empty. When all three are empty, the result has
     * source "none" and carries the failure reason.
     */
    internal fun resolveWSRemoteConfigSnapshot(
        key: String,
        td: String,
        firebase: String,
        defaults: String,
        reason: String
    ): WSRemoteConfigSnapshot {
        if (key == "ad_request_policy") {
            // ad_request_policy：仅当 firebase 配置 enabled=false 时由 firebase 覆盖
            val firebaseObj = try { JSONObject(firebase) } catch (_: Exception) { null }
            // opt returns a Boolean only for a JSON boolean, so {"enabled":false} overrides TD,
            // while {"enabled":"false"} or unparsable text does not.
            if (firebaseObj?.opt("enabled") == false) {
                return WSRemoteConfigSnapshot(firebase, "firebase")
            }
        }
        if (td.isNotBlank() && td.trim() != "[]") return WSRemoteConfigSnapshot(td, "TD")
        if (firebase.isNotBlank()) return WSRemoteConfigSnapshot(firebase, "firebase")
        if (defaults.isNotBlank()) return WSRemoteConfigSnapshot(defaults, "default")
        return WSRemoteConfigSnapshot("", "none", reason)
    }

    /**
     * Each listener runs in turn. An exception is logged and does not stop the remaining
     * listeners.
     */
    internal fun notifyWSRemoteConfigUpdated() {
        for (listener in wsRemoteConfigUpdateListeners) {
            try {
                listener()
            } catch (e: Exception) {
                Log.w(ws.TAG, "ConfigManager.notifyWSRemoteConfigUpdated listener error", e)
            }
        }
    }

    /**
     * Throws when the asset is missing, so callers must handle failure. Keys absent from the asset
     * or set to JSON null are not stored, so the getters fall through to Firebase for them.
     */
    fun init(context: Context) {
        val configJson = JsonUtils.loadJSONFromAsset(context, CONFIG_FILE_NAME)
            ?: throw Exception("$CONFIG_FILE_NAME is not found")

        configJson.optJSONObject(CONFIG_GROUP_ADJUST)?.apply {
            putString(ADJUST_APP_TOKEN, this)
            keys().forEach {
                if (it.startsWith(ADJUST_EVENT_TOKEN_PREFIX)) {
                    putString(it, this)
                }
            }

            Log.i(ws.TAG, "ConfigManager.init().adjust appToken=[${this@ConfigManager.getString(ADJUST_APP_TOKEN)}] event_token_activate=[${this@ConfigManager.getString(
                ADJUST_EVENT_TOKEN_ACTIVATE)}] event_token_purchase=[${this@ConfigManager.getString(ADJUST_EVENT_TOKEN_PURCHASE)}]")
            Log.i(ws.TAG, "ConfigManager.init().adjust config=[${configValueMap}]")
        }

        val thinkingDataObj = configJson.optJSONObject(CONFIG_GROUP_THINKINGDATA)
        // Called even when the thinkingdata group is absent, in which case it receives null.
        WSSdkBuild.readThinkingDataConfig(thinkingDataObj)
        thinkingDataObj?.apply {
            putString(TD_APP_ID, this)
            putString(TD_SERVER_URL, this)
            putString(TD_APP_PROPERTY_PREFIX, this)
            // Stored as a Boolean, unlike the string keys, so it must be read with getBoolean.
            putBoolean(TD_ENABLE_TRACK_LOG, this)

            Log.i(ws.TAG, "ConfigManager.init().td ta_app_id=[${this@ConfigManager.getString(TD_APP_ID)}] te_server_url=[${this@ConfigManager.getString(TD_SERVER_URL)}] log=[${this@ConfigManager.getBoolean(TD_ENABLE_TRACK_LOG)}]")
        }

        configJson.optJSONObject(CONFIG_GROUP_BASE)?.apply {
            putString(SERVER_ADDRESS, this)
            putString(APPLOVIN_MAX_SDK_KEY, this)

            putString(ADS_DEFUALT_R, this)
            putString(ADS_DEFUALT_I, this)
            putString(ADS_DEFUALT_B, this)

            putString(ADS_PROBE_ADUNIT, this)

            putString(ADS_CONFIG, this)
            putString(ADS_CONFIG_INTERSTITIAL, this)

            putString(WS_ADS_CONFIG, this)
            putString(WS_ADS_CONFIG_INTERSTITIAL, this)
            putString(WS_ADS_PANGLE_COUNTRY, this)
            putString(DATA_SAMPLING_CONFIG, this)
            putString(FIREBASE_USER_PROPERTY, this)

            Log.i(ws.TAG, "ConfigManager.init().base server_address=[${this@ConfigManager.getString(SERVER_ADDRESS)}]")
        }
    }

    /**
     * The cast assumes the type written by init: keys stored with putString must be read here, and
     * keys from putBoolean with getBoolean. A key not in the map returns Firebase's value, or null
     * when FirebaseManager has none.
     */
    fun getString(key: String): String? {
        if (configValueMap.containsKey(key)) {
            return configValueMap[key] as String
        }

        return FirebaseManager.getValue(key)?.asString()
    }

    fun getLong(key: String): Long? {
        if (configValueMap.containsKey(key)) {
            return configValueMap[key] as Long
        }

        return FirebaseManager.getValue(key)?.asLong()
    }

    fun getDouble(key: String): Double? {
        if (configValueMap.containsKey(key)) {
            return configValueMap[key] as Double
        }

        return FirebaseManager.getValue(key)?.asDouble()
    }

    fun getBoolean(key: String): Boolean? {
        if (configValueMap.containsKey(key)) {
            return configValueMap[key] as Boolean
        }

        return FirebaseManager.getValue(key)?.asBoolean()
    }

    /**
     * isNull is true both for a missing key and for JSON null, so neither overwrites the map.
     * optString turns a number such as 5 into "5".
     */
    private fun putString(key: String, obj: JSONObject){
        if (!obj.isNull(key)) {
            configValueMap[key] = obj.optString(key)
        }
    }

    private fun putLong(key: String, obj: JSONObject){
        if (!obj.isNull(key)) {
            configValueMap[key] = obj.optLong(key)
        }
    }

    private fun putDouble(key: String, obj: JSONObject){
        if (!obj.isNull(key)) {
            configValueMap[key] = obj.optDouble(key)
        }
    }

    private fun putBoolean(key: String, obj: JSONObject){
        if (!obj.isNull(key)) {
            configValueMap[key] = obj.optBoolean(key)
        }
    }

    // ==================== 运营 Remote Config 相关方法 ====================

    /**
     * 解析 JSON 字符串作为运营 Remote Config 默认值（替换原有默认值），并通知监听者
     */
    fun setWSRemoteConfigDefaults(jsonStr: String): Boolean {
        // A blank input returns false and leaves the current defaults untouched.
        if (jsonStr.isBlank()) {
            Log.w(ws.TAG, "ConfigManager.setWSRemoteConfigDefaults: jsonStr is blank")
            return false
        }
        try {
            val jsonObject = JSONObject(jsonStr)
            val map = mutableMapOf<String, Any>()
            // Null entries are skipped. Nested objects and arrays are kept as JSON text, and
            // numbers, booleans and strings keep their parsed types for the typed getters.
            jsonObject.keys().forEach { key ->
                if (!jsonObject.isNull(key)) {
                    val value = jsonObject.get(key)
                    // JSONObject/JSONArray 转换为 String 存储
                    val converted = when (value) {
                        is JSONObject -> value.toString()
                        is JSONArray -> value.toString()
                        else -> value
                    }
                    map[key] = converted
                }
            }
            // Clearing happens only after the whole input parsed, so a parse error leaves the
            // previous defaults in place.
            wsRemoteConfigDefaults.clear()
            wsRemoteConfigDefaults.putAll(map)
            Log.i(ws.TAG, "ConfigManager.setWSRemoteConfigDefaults: size=[${wsRemoteConfigDefaults.size}]")
            notifyWSRemoteConfigUpdated()
            return true
        } catch (e: Exception) {
            Log.e(ws.TAG, "ConfigManager.setWSRemoteConfigDefaults: parse error", e)
            return false
        }
    }

    /**
     * 以 configId 与 templateId 查询配置；入参 key 当作 templateId。
     */
    data class OpsRemoteConfigLookup(
        val configId: String,
        val templateId: String
    )

    /**
     * The configId falls back to the key when it is empty, and the key is always the template id.
     * For example, ("a","") gives ("a","a") and ("a","c") gives ("c","a").
     */
    fun resolveOpsRemoteConfigLookup(key: String, configId: String): OpsRemoteConfigLookup {
        val resolvedConfigId = configId.ifEmpty { key }
        return OpsRemoteConfigLookup(configId = resolvedConfigId, templateId = key)
    }

    /**
     * 数组类远程配置按 config_priority 从大到小排序；缺省=0。
     * 排序为稳定排序，config_priority 相同时保持源数组顺序。
     */
    fun sortOpsRemoteConfigArrayByPriority(rawValue: String): String {
        // Returns the input unchanged when it is not a JSON array, or when any element is not an
        // object; the return inside map exits the whole function. For example, priorities 1, "3"
        // and missing give the order second, first, third. Output is re-serialized, so whitespace
        // is not kept.
        return try {
            val array = JSONArray(rawValue)
            val sorted = (0 until array.length())
                .map { index -> Triple(index, priorityOf(array.opt(index) as? JSONObject ?: return rawValue), array.opt(index)) }
                .sortedWith(compareByDescending<Triple<Int, Double, Any?>> { it.second }.thenBy { it.first })
            JSONArray().apply { sorted.forEach { put(it.third) } }.toString()
        } catch (_: Exception) {
            rawValue
        }
    }

    /**
     * A numeric string is trimmed and parsed. Anything else, including NaN or infinite results,
     * counts as 0.
     */
    private fun priorityOf(obj: JSONObject): Double = when (val value = obj.opt("config_priority")) {
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull() ?: 0.0
        else -> 0.0
    }.takeIf { !it.isNaN() && !it.isInfinite() } ?: 0.0

    /**
     * 获取运营 Remote Config 配置值（String类型）
     * @param key templateId
     * @return 配置值，如果不存在返回默认值
     */
    fun getWSRemoteConfigStringValue(key: String, configId: String): String {
        // 优先从运营配置平台获取
        if (key.isNotEmpty()) {
            // Exceptions from the operations platform are logged and the lookup falls through to
            // Firebase. A blank result or exactly "[]" also falls through, and array results come
            // back sorted by priority.
            try {
                val lookup = resolveOpsRemoteConfigLookup(key = key, configId = configId)
                val value = com.bribetec.wssdk.thinkingdata.ThinkingDataManager.opsGetRemoteConfigAllData(
                    configId = lookup.configId,
                    templateId = lookup.templateId
                )
                if (!value.isNullOrBlank() && value != "[]") {
                    return sortOpsRemoteConfigArrayByPriority(value)
                }
            } catch (e: Exception) {
                Log.w(ws.TAG, "ConfigManager.getWSRemoteConfigStringValue: td error key=[$key]", e)
            }
        }

        // 运营平台没有，从 Firebase 获取；media_event_track_config 只允许 RC online 值。
        val firebaseValue = FirebaseManager.getValue(key)
        // For this key only a value whose Firebase source is remote is accepted; otherwise "" is
        // returned without consulting the defaults.
        if (key == MEDIA_EVENT_TRACK_CONFIG) {
            return firebaseValue?.takeIf { it.source == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE }?.asString() ?: ""
        }
        // An empty Firebase string counts as missing, so the defaults map is tried next.
        val firebaseStr = firebaseValue?.asString()?.takeIf { it.isNotEmpty() }
        if (firebaseStr != null) {
            return firebaseStr
        }

        // 从默认值获取
        return wsRemoteConfigDefaults[key]?.toString() ?: ""
    }

    /**
     * 获取 Remote Config 配置值（Boolean类型）
     * 优先从 Firebase 获取，其次使用 wsRemoteConfigDefaults
     */
    fun getWSRemoteConfigBoolValue(key: String): Boolean {
        // 直接从 Firebase 获取
        val remoteValue = FirebaseManager.getValue(key)
        // A non-empty Firebase string is converted with asBoolean. If that conversion throws, the
        // defaults are used instead.
        if (remoteValue != null) {
            try {
                val s = remoteValue.asString()
                if (!s.isNullOrEmpty()) {
                    return remoteValue.asBoolean()
                }
            } catch (_: Exception) {
                // 取值失败时回退到默认值
            }
        }

        // Firebase 未返回时，兜底 wsRemoteConfigDefaults
        val defaultValue = wsRemoteConfigDefaults[key] ?: return false
        // A default string is true only for "true" in any case or "1". A number counts as true
        // when its truncated long is non-zero, so 0.5 gives false and 2 gives true. A missing key
        // gives false.
        return when (defaultValue) {
            is Boolean -> defaultValue
            is String -> defaultValue.equals("true", ignoreCase = true) || defaultValue == "1"
            is Number -> defaultValue.toLong() != 0L
            else -> false
        }
    }

    /**
     * 获取 Remote Config 配置值（Long类型）
     */
    fun getWSRemoteConfigLongValue(key: String): Long {
        // 直接从 Firebase 获取
        val remoteValue = FirebaseManager.getValue(key)
        // Same order as the boolean getter: a non-empty Firebase value is converted, and a
        // throwing conversion falls back to the defaults.
        if (remoteValue != null) {
            try {
                val s = remoteValue.asString()
                if (!s.isNullOrEmpty()) {
                    return remoteValue.asLong()
                }
            } catch (_: Exception) {
                // 取值失败时回退到默认值
            }
        }

        // Firebase 未返回时，兜底 wsRemoteConfigDefaults
        val defaultValue = wsRemoteConfigDefaults[key] ?: return 0L
        // A number is truncated, so 2.9 gives 2. A boolean maps to 1 or 0, and a string must parse
        // as a whole long, so "1.5" gives 0.
        return when (defaultValue) {
            is Number -> defaultValue.toLong()
            is Boolean -> if (defaultValue) 1L else 0L
            is String -> defaultValue.toLongOrNull() ?: 0L
            else -> 0L
        }
    }

    /**
     * 获取 Remote Config 配置值（Double类型）
     */
    fun getWSRemoteConfigDoubleValue(key: String): Double {
        // 直接从 Firebase 获取
        val remoteValue = FirebaseManager.getValue(key)
        // A non-empty Firebase value is converted with asDouble. A throwing conversion falls back
        // to the defaults.
        if (remoteValue != null) {
            try {
                val s = remoteValue.asString()
                if (!s.isNullOrEmpty()) {
                    return remoteValue.asDouble()
                }
            } catch (_: Exception) {
                // 取值失败时回退到默认值
            }
        }

        // Firebase 未返回时，兜底 wsRemoteConfigDefaults
        val defaultValue = wsRemoteConfigDefaults[key] ?: return 0.0
        // A boolean maps to 1.0 or 0.0, an unparsable string gives 0.0, and a missing key gives
        // 0.0.
        return when (defaultValue) {
            is Number -> defaultValue.toDouble()
            is Boolean -> if (defaultValue) 1.0 else 0.0
            is String -> defaultValue.toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
    }

    /**
     * The source is "TD", "firebase", "default" or "none". The reason is filled only with "none",
     * where it holds one of the td_ failure codes.
     */
    data class WSRemoteConfigSnapshot(
        val value: String,
        val source: String,
        val reason: String = ""
    )
}
