/*
 * Keeps a set of user properties up to date and tells registered listeners when any of them
 * change. The properties are install attribution, impression campaigns, first reward eCPM and
 * country, and they come from a server attribution fetch and locally reported attribution. init
 * restores persisted retry state, subscribes to Settings changes and may start a fetch; the fetch
 * runs only for new users with a Google ad id and retries with growing delays until it succeeds. A
 * successful fetch writes attribution keys into Settings, whose change callbacks reach
 * onSPChanged, which queues coalesced notifications for listeners. Getters resolve each property
 * from server values first, then in-memory local values, then persisted local values.
 */
package com.bribetec.wssdk.base

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.applovin.sdk.AppLovinSdk
import com.bribetec.wssdk.UserPropertyChangedListener
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import com.bribetec.wssdk.ws

import java.io.IOException
import java.util.LinkedHashMap

import kotlin.text.Regex

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

object UserPropertyManager : Settings.SPChangedListener {
    private const val DEBUG = false
    private const val UP_INSTALL_CAMPAIGN = "install_campaign"
    private const val UP_INSTALL_MEDIA_SOURCE = "install_media_source"
    private const val UP_INSTALL_MEDIA_ADGROUP_NAME = "install_media_adgroup_name"
    private const val UP_INSTALL_MEDIA_AD_NAME = "install_media_ad_name"
    private const val UP_IMP_CAMPAIGN = "imp_campaign"
    private const val UP_FIRST_ECPM = "first_ecpm"
    private const val UP_COUNTRY = "country"

    // fetch 重试策略配置
    private const val FETCH_RETRY_MAX_COUNT = 10
    /**
     * Base retry delay in milliseconds; it is both the floor applied by scheduleFetchRetry and the
     * multiplier in onFetchError.
     */
    private const val FETCH_RETRY_DELAY_MILLIS_DEFAULT = 20000L

    /**
     * In-memory copies of the last setLocalAttribution call; they are empty after a restart, so
     * the getters then fall back to the persisted USER_MEDIA_* values.
     */
    private var appMediaSource: String = ""
    private var appCampaignName: String = ""
    private var appAdGroupName: String = ""
    private var appAdName: String = ""

    /**
     * Number of fetch attempts started since the last success; it is persisted so the retry
     * schedule survives a restart, and it is reset to 0 on success.
     */
    private var fetchTryCount = 0
    /**
     * Last delay used or computed for a retry, persisted so a restart with a non-zero try count
     * resumes at that delay instead of fetching immediately.
     */
    private var fetchRetryDelayMillis = 0L
    /**
     * Ensures at most one delayed retry is posted at a time; the posted runnable clears it before
     * fetching.
     */
    private var fetchRetryScheduled = false

    /**
     * Maps each listener to the property names it wants, where an empty set means all properties.
     * Re-adding a listener replaces its set, and LinkedHashMap keeps dispatch in registration
     * order.
     */
    private val userPropertyListenerMap = LinkedHashMap<UserPropertyChangedListener, Set<String>>()
    /**
     * Property names changed since the last dispatch, guarded together with notifyScheduled by
     * locking this set.
     */
    private val pendingKeys: MutableSet<String> = mutableSetOf()

    // 需要监听变化的 SP 配置项
    private val DEPENDENCY_LIST = listOf(
        Settings.ID.GOOGLE_AD_ID,
        Settings.ID.ACTIVATION_FIRST_VERSION_CODE,
        Settings.ID.ATTRIBUTION_INSTALL_CAMPAIGN,
        Settings.ID.ATTRIBUTION_INSTALL_MEDIA_SOURCE,
        Settings.ID.ATTRIBUTION_INSTALL_MEDIA_ADGROUP_NAME,
        Settings.ID.ATTRIBUTION_INSTALL_MEDIA_AD_NAME,
        Settings.ID.ATTRIBUTION_IMP_CAMPAIGNS,
        Settings.ID.ADS_REWARD_FILL_ECPM_FIRST,
        Settings.ID.USER_COUNTRY_MAX
    )


    /**
     * Returns without touching anything when Settings is not ready, because every step below reads
     * or writes Settings.
     */
    fun init() {
        // Settings 未初始化时跳过
        if (!Settings.isInitialized()) {
            Log.w(ws.TAG, "UserPropertyManager.init: Settings not initialized, skip")
            return
        }
        // The retry state is restored before the listener is registered and
        // checkAndFetchAttribution runs, because that check branches on fetchTryCount.
        try {
            // 恢复 fetch 重试状态
            fetchTryCount = Settings.getInt(Settings.ID.ATTRIBUTION_FETCH_TRY_COUNT.toString(), 0)
            fetchRetryDelayMillis = Settings.getLong(Settings.ID.ATTRIBUTION_FETCH_RETRY_DELAY_MILLIS.toString(), 0L)
            // 冷启动时若 fetchTryCount 已超过上限，重置为 0 以重新启动 fetch 流程
            if (fetchTryCount > FETCH_RETRY_MAX_COUNT) {
                Log.i(ws.TAG, "UserPropertyManager.init: fetchTryCount=[$fetchTryCount] exceeded, reset on cold start")
                fetchTryCount = 0
                Settings.edit().putInt(Settings.ID.ATTRIBUTION_FETCH_TRY_COUNT.toString(), 0).apply()
            }
            // 监听 SP 变化
            Settings.addSPChangeListener(this, DEPENDENCY_LIST)
            // 尝试触发 fetchAttribution（前提：新用户 + 未 fetched + 有 adId）
            checkAndFetchAttribution()
        } catch (t: Throwable) {
            Log.e(ws.TAG, "UserPropertyManager.init error", t)

        }
    }

    /**
     * The ad id and the activation version code are both preconditions of
     * checkAndFetchAttribution, so a change to either re-runs the check. Each attribution key maps
     * to its user property name. Keys such as USER_MEDIA_* fall into the else branch, so
     * setLocalAttribution does not notify listeners by itself.
     */
    override fun onSPChanged(key: Settings.ID) {
        when (key) {
            Settings.ID.GOOGLE_AD_ID, Settings.ID.ACTIVATION_FIRST_VERSION_CODE ->
                checkAndFetchAttribution()

            Settings.ID.ATTRIBUTION_INSTALL_CAMPAIGN ->
                notifyUserPropertyChanged(UP_INSTALL_CAMPAIGN)

            Settings.ID.ATTRIBUTION_INSTALL_MEDIA_SOURCE ->
                notifyUserPropertyChanged(UP_INSTALL_MEDIA_SOURCE)

            Settings.ID.ATTRIBUTION_INSTALL_MEDIA_ADGROUP_NAME ->
                notifyUserPropertyChanged(UP_INSTALL_MEDIA_ADGROUP_NAME)

            Settings.ID.ATTRIBUTION_INSTALL_MEDIA_AD_NAME ->
                notifyUserPropertyChanged(UP_INSTALL_MEDIA_AD_NAME)

            Settings.ID.ATTRIBUTION_IMP_CAMPAIGNS ->
                notifyUserPropertyChanged(UP_IMP_CAMPAIGN)

            Settings.ID.ADS_REWARD_FILL_ECPM_FIRST ->
                notifyUserPropertyChanged(UP_FIRST_ECPM)

            Settings.ID.USER_COUNTRY_MAX ->
                notifyUserPropertyChanged(UP_COUNTRY)

            else -> {}
        }
    }

    /**
     * A null or empty keys list subscribes to every property. The listener immediately receives
     * the properties that already have values, so it does not miss values that were set before it
     * registered.
     */
    fun addUserPropertyChangedListener(keys: List<String>?, listener: UserPropertyChangedListener) {
        val keySet = if (!keys.isNullOrEmpty()) HashSet(keys) else emptySet()
        synchronized(userPropertyListenerMap) {
            userPropertyListenerMap[listener] = keySet
        }
        // 立即回放当前已有值的字段
        replayCurrentValuesTo(listener, keySet)
    }

    // 注册时回放当前已有值的用户属性；之后的变化通过 notifyUserPropertyChanged 增量通知。
    private fun replayCurrentValuesTo(listener: UserPropertyChangedListener, keySet: Set<String>) {
        // The capacity of 7 matches the seven properties checked below. A property counts as
        // available when its string is non-empty or, for eCPM, when it is above 0. Because a
        // successful fetch always stores imp_campaigns, even "[]" makes UP_IMP_CAMPAIGN available.
        val available = ArrayList<String>(7)
        if (getInstallCampaign().isNotEmpty()) available.add(UP_INSTALL_CAMPAIGN)
        if (getInstallMediaSource().isNotEmpty()) available.add(UP_INSTALL_MEDIA_SOURCE)
        if (getInstallMediaAdgroupName().isNotEmpty()) available.add(UP_INSTALL_MEDIA_ADGROUP_NAME)
        if (getInstallMediaAdName().isNotEmpty()) available.add(UP_INSTALL_MEDIA_AD_NAME)
        if (getImpCampaignsRaw().isNotEmpty()) available.add(UP_IMP_CAMPAIGN)
        if (getFirstEcpm() > 0) available.add(UP_FIRST_ECPM)
        if (getCountry().isNotEmpty()) available.add(UP_COUNTRY)

        val filtered = if (keySet.isEmpty()) available else available.filter { keySet.contains(it) }
        if (filtered.isEmpty()) return

        AppManager.sendExternalCallback {
            listener.onUserPropertyChanged(filtered)
        }
    }

    fun removeUserPropertyChangedListener(listener: UserPropertyChangedListener) {
        synchronized(userPropertyListenerMap) {
            userPropertyListenerMap.remove(listener)
        }
    }

    /**
     * Several Settings changes that arrive before the queued callback runs are merged into one
     * dispatch. For example, a change to install_campaign and then to install_media_source yields
     * one call with both names, and repeated names collapse because pendingKeys is a set.
     */
    private fun notifyUserPropertyChanged(changedKey: String) {
        // alreadyScheduled is true when a dispatch is already queued. In that case the key only joins
        // pendingKeys and rides along with that dispatch.
        val alreadyScheduled: Boolean = synchronized(pendingKeys) {
            pendingKeys.add(changedKey)
            val wasScheduled = notifyScheduled
            if (!wasScheduled) notifyScheduled = true
            wasScheduled
        }
        // 已安排过分发时本次只合并到 pending 中，由同一次回调统一通知。
        if (alreadyScheduled) return
        // The snapshot, the clear and the flag reset happen under one lock, so a key added after
        // the snapshot sees notifyScheduled false and queues a fresh dispatch instead of being
        // lost.
        AppManager.sendExternalCallback {
            val keys: List<String> = synchronized(pendingKeys) {
                val snapshot: List<String> = pendingKeys.toList()
                pendingKeys.clear()
                notifyScheduled = false
                snapshot
            }
            dispatchToAllListeners(keys)
        }
    }

    /**
     * Listeners are called on a copy of the map, so a listener may add or remove listeners during
     * dispatch. Each listener gets only the changed names in its key set and is skipped when none
     * match. An exception from one listener is logged and does not stop the others.
     */
    private fun dispatchToAllListeners(changedKeys: List<String>) {
        if (changedKeys.isEmpty()) return
        val snapshot = synchronized(userPropertyListenerMap) {
            userPropertyListenerMap.toMap()
        }
        if (snapshot.isEmpty()) return
        for ((listener, keySet) in snapshot) {
            val filtered =
                if (keySet.isEmpty()) changedKeys else changedKeys.filter { keySet.contains(it) }
            if (filtered.isEmpty()) continue
            try {
                listener.onUserPropertyChanged(filtered)
            } catch (t: Exception) {
                Log.e(ws.TAG, "UserPropertyManager.dispatchToAllListeners: listener throw, keys=[$filtered]", t)
            }
        }
    }


    // ==================== Attribution 服务端追踪 ====================

    private var notifyScheduled: Boolean = false

    /**
     * Values are kept in memory for the current process and persisted for later launches.
     * Persistence failures are logged and the in-memory values remain set.
     */
    internal fun setLocalAttribution(
        mediaSource: String,
        campaignName: String,
        adGroupName: String,
        adName: String
    ) {
        Log.d(ws.TAG, "UserPropertyManager.setLocalAttribution mediaSource=[$mediaSource] campaignName=[$campaignName]")
        appMediaSource = mediaSource
        appCampaignName = campaignName
        appAdGroupName = adGroupName
        appAdName = adName
        // 持久化到 SP
        try {
            val editor = Settings.edit()
            editor.putString(Settings.ID.USER_MEDIA_SOURCE.toString(), mediaSource)
            editor.putString(Settings.ID.USER_MEDIA_CAMPAIGN_NAME.toString(), campaignName)
            editor.putString(Settings.ID.USER_MEDIA_ADGROUP_NAME.toString(), adGroupName)
            editor.putString(Settings.ID.USER_MEDIA_AD_NAME.toString(), adName)
            editor.apply()
        } catch (t: Exception) {
            Log.w(ws.TAG, "UserPropertyManager.setLocalAttribution: persist error", t)
        }
    }

    /**
     * Once this flag is true, both checkAndFetchAttribution and fetchAttribution return early, so
     * no further requests or retries occur.
     */
    private fun isAttributionFetched(): Boolean =
        Settings.getBoolean(Settings.ID.ATTRIBUTION_FETCHED.toString(), false)

    private fun setAttributionFetched(value: Boolean) {
        Settings.edit().putBoolean(Settings.ID.ATTRIBUTION_FETCHED.toString(), value).apply()
    }

    /**
     * A user counts as new only when a first activation version code above 0 has been recorded.
     */
    private fun isNewUser(): Boolean =
        Settings.getInt(Settings.ID.ACTIVATION_FIRST_VERSION_CODE.toString(), 0) > 0

    /**
     * With no previous failures this fetches at once; otherwise it waits the saved delay. A fetch
     * may therefore be deferred until the ad id or activation code arrives through onSPChanged.
     */
    private fun checkAndFetchAttribution() {
        // 仅新用户且尚未拉取过归因时才 fetch
        if (!isNewUser()) return
        if (isAttributionFetched()) return
        val adId = Settings.getString(Settings.ID.GOOGLE_AD_ID.toString())
        if (adId.isEmpty()) return

        if (fetchTryCount == 0) {
            fetchAttribution()
        } else {
            // 已经有失败记录，按保存的延迟重新调度
            scheduleFetchRetry(fetchRetryDelayMillis)
        }
    }

    /**
     * The attempt counter is incremented and persisted before the request is sent, so an attempt
     * counts even if the process dies before a response arrives.
     */
    private fun fetchAttribution() {
        if (isAttributionFetched()) return
        fetchTryCount++
        Settings.edit().putInt(Settings.ID.ATTRIBUTION_FETCH_TRY_COUNT.toString(), fetchTryCount).apply()

        val req = JSONObject().apply {
            put("ad_id", Settings.getString(Settings.ID.GOOGLE_AD_ID.toString()))
            put("adjust_id", Settings.getString(Settings.ID.ADJUST_ID.toString()))
            put("package_name", AppManager.application?.packageName ?: "")
            put("uid", Settings.getString(Settings.ID.USER_ID.toString()))
        }

        Log.d(ws.TAG, "UserPropertyManager.fetchAttribution: tryCount=[$fetchTryCount] req=[$req]")

        // Every failure path calls onFetchError: a network error, a non-200 code, a blank body, an
        // err_code other than success, a missing data object, or an exception while parsing.
        HttpClient.send(HttpClient.CMD_GET_ATTRIBUTION, req, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.d(ws.TAG, "UserPropertyManager.fetchAttribution onFailure: $e")
                onFetchError()
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val body = response.body?.string()
                    if (body.isNullOrBlank() || response.code != 200) {
                        Log.d(ws.TAG, "UserPropertyManager.fetchAttribution fail: code=[${response.code}] body=[$body]")
                        onFetchError()
                        return
                    }
                    val json = JSONObject(body)
                    val errCode = json.optInt("err_code", 0)
                    json.optString("err_msg", "")
                    if (errCode != HttpClient.ERR_CODE_SUCCESS) {
                        onFetchError()
                        return
                    }
                    val data = json.optJSONObject("data") ?: run {
                        onFetchError()
                        return
                    }
                    onAttributionFetched(data)
                } catch (e: Exception) {
                    Log.e(ws.TAG, "UserPropertyManager.fetchAttribution onResponse error", e)
                    onFetchError()
                }
            }
        })
    }

    /**
     * The counter resets before any data is stored. imp_campaigns is always written, as "[]" when
     * absent, while each install field is written only when non-empty, so an empty response field
     * keeps any earlier value. Each write can fire onSPChanged and a notification. Marking the
     * fetch done stops further attempts, and a failure to report the event is ignored.
     */
    internal fun onAttributionFetched(data: JSONObject) {
        fetchTryCount = 0
        Settings.edit().putInt(Settings.ID.ATTRIBUTION_FETCH_TRY_COUNT.toString(), 0).apply()
        val impCampaigns = data.optJSONArray("imp_campaigns") ?: JSONArray()
        Settings.edit().putString(Settings.ID.ATTRIBUTION_IMP_CAMPAIGNS.toString(), impCampaigns.toString()).apply()
        val installCampaign = data.optString("install_campaign", "")
        if (installCampaign.isNotEmpty()) {
            Settings.edit().putString(Settings.ID.ATTRIBUTION_INSTALL_CAMPAIGN.toString(), installCampaign).apply()
        }
        val installMediaSource = data.optString("install_media_source", "")
        if (installMediaSource.isNotEmpty()) {
            Settings.edit().putString(Settings.ID.ATTRIBUTION_INSTALL_MEDIA_SOURCE.toString(), installMediaSource).apply()
        }
        val installMediaAdgroupName = data.optString("install_media_adgroup_name", "")
        if (installMediaAdgroupName.isNotEmpty()) {
            Settings.edit().putString(Settings.ID.ATTRIBUTION_INSTALL_MEDIA_ADGROUP_NAME.toString(), installMediaAdgroupName).apply()
        }
        val installMediaAdName = data.optString("install_media_ad_name", "")
        if (installMediaAdName.isNotEmpty()) {
            Settings.edit().putString(Settings.ID.ATTRIBUTION_INSTALL_MEDIA_AD_NAME.toString(), installMediaAdName).apply()
        }
        Log.i(ws.TAG, "UserPropertyManager.onAttributionFetched imp_campaigns=[$impCampaigns] install_campaign=[$installCampaign] install_media_source=[$installMediaSource] install_media_adgroup_name=[$installMediaAdgroupName] install_media_ad_name=[$installMediaAdName]")
        setAttributionFetched(true)
        // 上报归因拉取结果事件
        val payload = JSONObject()
        try {
            payload.put("imp_campaigns", impCampaigns)
            payload.put("install_campaign", installCampaign)
            payload.put("install_media_source", installMediaSource)
            payload.put("install_media_adgroup_name", installMediaAdgroupName)
            payload.put("install_media_ad_name", installMediaAdName)
            ThinkingDataManager.trackInternalEvent("ws_app_get_attribution", payload)
        } catch (e: Exception) {
        }
    }

    /**
     * Delay grows with the square of the try count: after attempt 1 it is 1*1*20000 = 20000 ms,
     * after attempt 3 it is 9*20000 = 180000 ms, and after attempt 10 it is 2000000 ms.
     */
    internal fun onFetchError() {
        scheduleFetchRetry(fetchTryCount * fetchTryCount * FETCH_RETRY_DELAY_MILLIS_DEFAULT)
    }

    /**
     * Delays below 20000 ms are raised to 20000, so the saved 0 from a fresh install still waits
     * 20 s. The delay is persisted even when the limit stops scheduling. Since the count is
     * checked after incrementing, attempt 11 failing (121*20000 ms saved) ends retries until init
     * resets the count on the next cold start.
     */
    private fun scheduleFetchRetry(delayMillis: Long) {
        if (fetchRetryScheduled) return
        fetchRetryDelayMillis = if (delayMillis < FETCH_RETRY_DELAY_MILLIS_DEFAULT)
            FETCH_RETRY_DELAY_MILLIS_DEFAULT else delayMillis
        Settings.edit().putLong(Settings.ID.ATTRIBUTION_FETCH_RETRY_DELAY_MILLIS.toString(), fetchRetryDelayMillis).apply()
        if (fetchTryCount > FETCH_RETRY_MAX_COUNT) return
        fetchRetryScheduled = true
        // The runnable is posted to the main looper. Clearing the flag before fetching lets a
        // failure inside that fetch schedule the next retry.
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.postDelayed({
            fetchRetryScheduled = false
            try {
                fetchAttribution()
            } catch (t: Exception) {
            }
        }, fetchRetryDelayMillis)
    }

    internal fun onFirstFillEcpmReady(firstFillEcpm: Double) {
    }

    /**
     * 广告请求策略使用的用户等级。SDK 中没有记录游戏等级的地方，因此总是返回 null，
     * 设置了 min_user_level 的规则不会命中。
     */
    internal fun gameLevel(identity: String): Int? = null

    /**
     * Exposes all properties plus device model, manufacturer and brand as one JSON string. If any
     * put throws, the remaining keys are skipped and the partial object is still returned. An
     * empty or invalid imp_campaigns value is written as JSON null rather than omitted.
     */
    fun getAllUserPropertyJson(): String {
        val props = JSONObject()
        try {
            props.put(UP_INSTALL_CAMPAIGN, getInstallCampaign())
            props.put(UP_INSTALL_MEDIA_SOURCE, getInstallMediaSource())
            props.put(UP_INSTALL_MEDIA_ADGROUP_NAME, getInstallMediaAdgroupName())
            props.put(UP_INSTALL_MEDIA_AD_NAME, getInstallMediaAdName())
            var impcampaigns = getImpCampaignsRaw()
            Log.d(ws.TAG, "UserPropertyManager.raw=[$impcampaigns] ")
            Log.d(ws.TAG, "UserPropertyManager.getImpCampaignUserPropertyValue=[${getImpCampaignUserPropertyValue(impcampaigns)}] ")
            Log.d(ws.TAG, "UserPropertyManager.UP_IMP_CAMPAIGN=[${getImpCampaignUserPropertyValue(getImpCampaignsRaw())}] ")
            props.put(UP_IMP_CAMPAIGN, getImpCampaignUserPropertyValue(getImpCampaignsRaw())?:JSONObject.NULL)
            props.put(UP_FIRST_ECPM, getFirstEcpm())
            props.put("device_model", Build.MODEL ?: "")
            props.put("device_manufacturer", Build.MANUFACTURER ?: "")
            props.put("device_brand", Build.BRAND ?: "")
            props.put(UP_COUNTRY, getCountry())
        } catch (t: Exception) {
            Log.e(ws.TAG, "UserPropertyManager.getAllUserPropertyJson error", t)
        }
        return props.toString()
    }

    // install_campaign：优先服务端字段，其次本地 adjust 回传的 campaign/network；两者都空时再回退到缓存的
    // USER_MEDIA_SOURCE/USER_MEDIA_CAMPAIGN_NAME
    private fun getInstallCampaign(): String {
        // A server campaign wins. Otherwise the in-memory local values are simplified, and if that
        // yields "", the persisted local values are simplified instead.
        val campaign = Settings.getString(Settings.ID.ATTRIBUTION_INSTALL_CAMPAIGN.toString(), "")
        if (campaign.isNotEmpty()) return campaign
        if (appCampaignName.isNotEmpty() || appMediaSource.isNotEmpty()) {
            val simplified = simplifyAdjustCampaign(appMediaSource, appCampaignName)
            if (simplified.isNotEmpty()) return simplified
        }
        val source = Settings.getString(Settings.ID.USER_MEDIA_SOURCE.toString(), "")
        val campaignName = Settings.getString(Settings.ID.USER_MEDIA_CAMPAIGN_NAME.toString(), "")
        if (campaignName.isNotEmpty() || source.isNotEmpty()) {
            return simplifyAdjustCampaign(source, campaignName)
        }
        return ""
    }


    /**
     * Precedence is the server value, then the in-memory local value, then the persisted local
     * value, with "" when all are empty. The two getters below follow the same order.
     */
    private fun getInstallMediaSource(): String {
        val serverSpecified = Settings.getString(Settings.ID.ATTRIBUTION_INSTALL_MEDIA_SOURCE.toString(), "")
        if (serverSpecified.isNotEmpty()) return serverSpecified
        if (appMediaSource.isNotEmpty()) return appMediaSource
        return Settings.getString(Settings.ID.USER_MEDIA_SOURCE.toString(), "")
    }

    private fun getInstallMediaAdgroupName(): String {
        val serverSpecified = Settings.getString(Settings.ID.ATTRIBUTION_INSTALL_MEDIA_ADGROUP_NAME.toString(), "")
        if (serverSpecified.isNotEmpty()) return serverSpecified
        if (appAdGroupName.isNotEmpty()) return appAdGroupName
        return Settings.getString(Settings.ID.USER_MEDIA_ADGROUP_NAME.toString(), "")
    }

    private fun getInstallMediaAdName(): String {
        val serverSpecified = Settings.getString(Settings.ID.ATTRIBUTION_INSTALL_MEDIA_AD_NAME.toString(), "")
        if (serverSpecified.isNotEmpty()) return serverSpecified
        if (appAdName.isNotEmpty()) return appAdName
        return Settings.getString(Settings.ID.USER_MEDIA_AD_NAME.toString(), "")
    }

    // 把 Adjust campaign 字段按渠道前缀 + 活动类型 + 阶段拼成精简的 install_campaign：
    // 1. Organic 网络整体收敛到 "Organic"（不参与渠道判定）；
    // 2. 按 campaign 子串判定渠道前缀（GG-/FB-/MOLOCO-），未识别则渠道前缀为空；
    // 3. 按 campaign 子串判定活动类型（BLD/AD/IAP/MAI/AEO/2.5/ASA/OTHERS），未识别归 OTHERS，
    //    类型为 OTHERS 时只返回渠道前缀 + OTHERS；
    // 4. 按 -d7-/-d28- 子串判定阶段（D7/D28），均未命中则无后缀；
    // 5. campaign 为空直接返回 ""。
    internal fun simplifyAdjustCampaign(network: String?, campaign: String?): String {
        // Only the network is checked for Organic, so any network "Organic" in any case returns
        // "Organic" even with an empty campaign; a null network falls through. For example,
        // "app-gg-bldroas-d7-x" gives channel "GG-", type "BLD" and suffix "-D7", so the result is
        // "GG-BLD-D7".
        if (network.equals("Organic", ignoreCase = true)) return "Organic"
        if (campaign.isNullOrEmpty()) return ""
        val lower = campaign.lowercase()

        val channel = when {
            lower.contains("-gg-") -> "GG-"
            lower.contains("-fb-") -> "FB-"
            lower.contains("-moloco-") -> "MOLOCO-"
            else -> ""
        }

        var campaignType = ""
        // The first matching branch wins, so a campaign containing both "-iap-" and "-gg-2.5" is
        // typed IAP. "-gg-3.0taiji" maps to AD as well.
        when {
            lower.contains("bldroas-") || lower.contains("-bld-") -> {
                campaignType = "BLD"
            }

            lower.contains("adroas-") || lower.contains("-ad-roas-") -> {
                campaignType = "AD"
            }

            // The pattern also catches forms the plain substrings miss; for example "x-iap(ios)"
            // has no "-iap-", but "iap" after "-" and followed by "(" matches.
            lower.contains("iaproas-") || lower.contains("-iap-") || iapObjectivePattern.containsMatchIn(lower) -> {
                campaignType = "IAP"
            }

            lower.contains("-mai-") -> {
                campaignType = "MAI"
            }

            lower.contains("-aeo-") -> {
                campaignType = "AEO"
            }

            lower.contains("-gg-2.5") -> {
                campaignType = "2.5"
            }
            lower.contains("-gg-3.0taiji") -> {
                campaignType = "AD"
            }

            lower.contains("-asa-") -> {
                campaignType = "ASA"
            }

            else -> {
                campaignType = "OTHERS"
            }
        }
        var periodSuffix = ""
        when {
            lower.contains("-d7-") -> {
                periodSuffix = "-D7"
            }

            lower.contains("-d28-") -> {
                periodSuffix = "-D28"
            }

            else -> {
                periodSuffix = ""
            }

        }


        // An OTHERS type drops any period suffix, so "x-fb-install-d7-" gives "FB-OTHERS", not
        // "FB-OTHERS-D7".
        if (campaignType == "OTHERS") return channel + "OTHERS"


        return channel + campaignType + periodSuffix
    }

    // 匹配位于段首（起始位置或 -/_/空白 之后）的 iap 标识，可带数字版本前缀与 roas 后缀，
    // 如 iap、21.0iap、iap_roas；排除 +iapios 这类子串里夹杂的 iap。
    private val iapObjectivePattern = Regex("""(?:^|[-_\s])(?:[0-9]+(?:\.[0-9]+)*[-_]?)?iap(?:[-_]?roas)?(?=$|[-_\s(])""")

    // 归因回包中 imp_campaigns 的原始 JSON 数组字符串
    private fun getImpCampaignsRaw(): String {
        // Returns "" until a fetch succeeds, and at least "[]" afterwards.
        return Settings.getString(Settings.ID.ATTRIBUTION_IMP_CAMPAIGNS.toString(), "")
    }

    /**
     * Returns null when the input is empty or not a valid JSON array, so callers must handle the
     * null.
     */
    internal fun getImpCampaignUserPropertyValue(raw: String): JSONArray? {
        if (raw.isEmpty()) return null
        return try {
            JSONArray(raw)
        } catch (t: Exception) {
            null
        }
    }

    /**
     * The value is stored as a float and widened to Double, and 0 means not yet recorded.
     */
    private fun getFirstEcpm(): Double {
        return Settings.getFloat(Settings.ID.ADS_REWARD_FILL_ECPM_FIRST.toString(), 0f).toDouble()
    }

    // 优先取 AppLovin SDK 配置中的国家码，获取异常时回退到 SP 缓存。
    private fun getCountry(): String {
        // Only an exception falls back to the cached Settings value; a null country code from the
        // SDK yields "" without consulting the cache.
        val fromMax = try {
            AppLovinSdk.getInstance(AppManager.application).configuration.countryCode
        } catch (t: Exception) {
            return Settings.getString(Settings.ID.USER_COUNTRY_MAX.toString(), "")
        }
        return fromMax ?: ""
    }

}
