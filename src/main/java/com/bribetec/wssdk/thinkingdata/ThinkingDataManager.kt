/*
 * Connects the SDK to ThinkingData analytics and to its OPS remote config and strategy modules.
 * init sets up analytics and pushes user and super properties. It then keeps them current by
 * watching a fixed set of Settings keys and locale or time zone broadcasts, and finally starts
 * OPS. Every tracking entry point checks an event-name prefix, forwards the event to
 * MediaEventTrackManager and applies SamplingHandler before calling TDAnalytics. User properties
 * are compared with a JSON cache kept in Settings, so unchanged values are not resent. The latest
 * remote config status and strategy result are cached and replayed to listeners that register
 * later, always through AppManager.sendExternalCallback.
 */
package com.bribetec.wssdk.thinkingdata

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log

import cn.thinkingdata.analytics.TDAnalytics
import cn.thinkingdata.analytics.TDConfig
import cn.thinkingdata.analytics.TDFirstEvent
import cn.thinkingdata.analytics.TDOverWritableEvent
import cn.thinkingdata.analytics.TDUpdatableEvent
import cn.thinkingdata.analytics.aop.push.TAPushTrackHelper
import cn.thinkingdata.core.TDApp
import cn.thinkingdata.core.TDSettings
import cn.thinkingdata.remoteconfig.TDRemoteConfig
import cn.thinkingdata.strategy.TDStrategy

import com.bribetec.wssdk.ExternalDataHandler
import com.bribetec.wssdk.OPSRemoteConfigFetchListener
import com.bribetec.wssdk.OPSStrategyResultListener
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.Settings as SP
import com.bribetec.wssdk.mediaeventtrack.MediaEventTrackManager
import com.bribetec.wssdk.ws
import com.bribetec.wssdk.ws.TAG

import java.util.Locale
import java.util.TimeZone

import kotlin.math.abs

import org.json.JSONException
import org.json.JSONObject

object ThinkingDataManager : SP.SPChangedListener {

    /**
     * Host-supplied source of extra dynamic super properties; stays null until setDataHandler is
     * called, and then only ts_since_launch is attached to events.
     */
    private var appDataHandler: ExternalDataHandler? = null

    private val TA_APP_ID = ConfigManager.getString("td_app_id")
    private val TE_SERVER_URL = ConfigManager.getString("td_server_url")
    /**
     * Prefix a host property key must carry to be accepted by getAppValidProperty and
     * generateDynamicSuperProperty; defaults to an empty string when no config value exists.
     */
    private val TD_APP_PROPERTY_PREFIX = ConfigManager.getString("td_app_property_prefix") ?: ""

    /**
     * Internal tracking methods drop any event whose name lacks this prefix, and trackAppEvent
     * does the same with EVENT_PREFIX_APP; dropped events produce no log.
     */
    private const val EVENT_PREFIX_INTERNAL: String = "ws_app_"
    private const val EVENT_PREFIX_APP: String = "game_app_"

    /**
     * Stays true until the first remote config callback tracks successfully, so the first report
     * says "fetch" and later ones say "update".
     */
    private var isRemoteConfigFetch = true

    //账户信息
    private val ACCOUNT_TO_BIND_DATA_LIST = listOf(
        SP.ID.USER_ID,
        SP.ID.FIREBASE_APP_INSTANCE_ID,
        SP.ID.ADJUST_ID,
        SP.ID.FIREBASE_FCM_TOKEN,
        SP.ID.USER_LOGIN_ID,
        SP.ID.TD_DISTINCT_ID,
        SP.ID.TD_DEVICE_ID,
        SP.ID.ADS_CONFIG_TAG,
        SP.ID.WS_ADS_CONFIG_TAG,
        SP.ID.USER_COUNTRY_MAX,
        SP.ID.USER_NOTIFICATION_PERMISSION_STATUS
    )

    /**
     * Must run before any other method here that calls TDAnalytics, because TDAnalytics.init is
     * called inside it. The steps run in order: configure and init analytics, set properties,
     * register listeners, then start OPS.
     */
    fun init(context: Context) {

        Log.d(TAG, "TD.init")

        val config =
            TDConfig.getInstance(context, TA_APP_ID, TE_SERVER_URL)
        // Push tracking is enabled on the config object before it is passed to TDAnalytics.init.
        config.enableAutoPush()
        TDAnalytics.init(config)

        //初始化数据采集采样
        SamplingHandler.updateSamplingConfig()

        // Sampling is updated before the property setters below, which read the sampling version,
        // score and rates from Settings.
        WSNtpTimeCalibrator.start()
        setUserProperty()
        setStaticSuperProperty()
        // 业务中的动态公共属性接口
        TDAnalytics.setDynamicSuperProperties { generateDynamicSuperProperty() }

        // 自动采集事件类型掩码
        TDAnalytics.enableAutoTrack(51)

        // The mask value is passed through unchanged to the ThinkingData SDK.
        TDAnalytics.enableThirdPartySharing(260)

        // Copies the distinct id into THINKING_DATA_ID; that key is not in
        // ACCOUNT_TO_BIND_DATA_LIST, so this write triggers no property refresh here.
        bindUserId()
        // From here on, changes to the listed keys reach onSPChanged, which refreshes properties
        // and may log timestamped events.
        SP.addSPChangeListener(this, ACCOUNT_TO_BIND_DATA_LIST)

        // These writes come after the listener is added, so any change notification Settings
        // raises for TD_DISTINCT_ID or TD_DEVICE_ID goes through onSPChanged.
        SP.edit().putString(SP.ID.TD_DISTINCT_ID.toString(), TDAnalytics.getDistinctId()).apply()
        SP.edit().putString(SP.ID.TD_DEVICE_ID.toString(), TDAnalytics.getDeviceId()).apply()

        //时区和语言变化时更新用户属性
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.intent.action.LOCALE_CHANGED");
        intentFilter.addAction("android.intent.action.TIMEZONE_CHANGED");
        //创建广播接收者，用来接受 语言和时区变化 的广播
        val mReceiver = object : BroadcastReceiver() {
            // On each locale or time zone broadcast, all user properties are rebuilt, so
            // app_time_zone and language pick up the new values; only changed values leave the
            // diff cache.
            override fun onReceive(context: Context?, intent: Intent?) {
                TAPushTrackHelper.trackBroadcastReceiverNotification(this, context, intent)
                Log.i(TAG, "onReceive. action=[${intent?.action}]")
                setUserProperty()
            }
        }
        //注册广播接收者：BroadcastReceiver 
        context.registerReceiver(mReceiver, intentFilter)

        //对接TD OPS
        initTdOps(context)
    }

    /**
     * 对接TD OPS
     */
    private fun initTdOps(context: Context) {
        //初始化TDOps SDK
        val options = TDSettings().apply {
            this.appId = TA_APP_ID
            this.serverUrl = TE_SERVER_URL
        }
        // TDApp is initialised with the same app id and server URL as TDAnalytics before any
        // remote config or strategy call.
        TDApp.init(context, options)

        // Captured once, so "cost" always measures from the moment initTdOps ran; for later
        // updates it is the time since initialisation, not since the fetch itself. Example: a
        // callback 1500 ms later reports 1.5.
        val remoteConfigStartTime = System.currentTimeMillis()
        TDRemoteConfig.addConfigFetchListener { statusData ->
            Log.d(TAG, "TDRemoteConfig.onFetchSuccess: statusData=" + statusData)
            try {
                val cost = System.currentTimeMillis() - remoteConfigStartTime
                trackInternalEvent(
                    EVENT_PREFIX_INTERNAL + "remote_config_updated",
                    JSONObject().apply {
                        this.put("platform", "TD")
                        this.put("action", if (isRemoteConfigFetch) "fetch" else "update")
                        this.put("status", "true")
                        this.put("cost", cost.toDouble() / 1000)
                    })
                // Only cleared after tracking succeeds; if building or tracking the event throws,
                // the next callback still reports "fetch".
                isRemoteConfigFetch = false
            } catch (e: Exception) {
                Log.d(TAG, "firebase.remoteConfig.OnCompleteListener: error", e)
            }
            val fetchStatusData = statusData?.toString() ?: ""
            // Cached so setOpsRemoteConfigFetchListener can replay the latest status to a listener
            // added after this callback; a null status is stored as an empty string.
            cachedFetchStatusData = fetchStatusData
            // 拉取完成后保存运营配置快照，供广告请求策略读取
            ConfigManager.captureWSRemoteConfigSnapshot()
            //通知配置表更新
            ConfigManager.notifyWSRemoteConfigUpdated()

            //回调
            AppManager.sendExternalCallback {
                // The log and the listener read opsRemoteConfigFetchListener when the callback
                // runs, so a listener set or cleared in between is the one that receives it.
                Log.d(
                    TAG,
                    "TDRemoteConfig.onFetchSuccess: sendExternalCallback: " + fetchStatusData + " opsRemoteConfigFetchListener=["+opsRemoteConfigFetchListener+"]"
                )
                opsRemoteConfigFetchListener?.onFetchSuccess(fetchStatusData)
            }
        }

        // Any exception from starting the strategy fetch or from registering the trigger listener
        // is logged, and the remote config listener above stays in place.
        try {
            //拉取策略
            TDStrategy.fetch()
            //策略触发回调
            TDStrategy.setTriggerListener { result ->
                Log.d(TAG, "TDStrategy.onResult: " + result)
                // Results for another app id are neither tracked, cached nor passed on.
                if (result.appId != TA_APP_ID) {
                    Log.w(
                        TAG,
                        "TDStrategy.onResult: appId mismatch"
                    )
                    return@setTriggerListener
                }
                //拿到策略结果信息
                val jsonEventProps = JSONObject().apply {
                    this.put("taskId", result.taskId)
                    this.put("channelMsgType", result.channelMsgType)
                    this.put("pushId", result.pushId)
                    this.put("jsonContent", result.content?.toString() ?: "")
                    this.put("jsonUserParams", result.userParams?.toString() ?: "")
                    this.put("jsonOpsProperties", result.opsProperties?.toString() ?: "")
                }
                trackInternalEvent(EVENT_PREFIX_INTERNAL + "strategy_triggered", jsonEventProps)
                //缓存结果
                val strategyResultJson = jsonEventProps.toString()
                // Written before the callback is posted, so a listener registered later replays
                // this exact string.
                cachedStrategyResultJson = strategyResultJson
                //回调
                AppManager.sendExternalCallback {
                    Log.d(
                        TAG,
                        "TDStrategy.onResult: sendExternalCallback: " + strategyResultJson + "  cachedStrategyResultJson=[" + cachedStrategyResultJson + "]"
                    )
                    opsStrategyResultListener?.onResult(strategyResultJson)
                }
            }
        } catch (e: Exception) {
            Log.e(
                TAG,
                "TDStrategy init error",
                e
            )
        }
    }

    fun getDistinctId(): String = TDAnalytics.getDistinctId()
    fun getDeviceId(): String = TDAnalytics.getDeviceId()
    fun getSuperProperties(): JSONObject = TDAnalytics.getSuperProperties()
    /**
     * Preset properties come back in their event-property form through toEventPresetProperties.
     */
    fun getPresetProperties(): JSONObject = TDAnalytics.getPresetProperties().toEventPresetProperties()

    /**
     * Also stores the account under USER_LOGIN_ID. That key is watched, so a change notification
     * leads to the user_login_id_changed timestamp property and event.
     */
    fun login(account: String) {
        Log.i(
            TAG,
            " TD.login  account=[${account}]"
        )
        TDAnalytics.login(account)
        SP.putString(SP.ID.USER_LOGIN_ID.toString(), account)
    }

    fun logout() {
        Log.i(
            TAG,
            " TD.logout"
        )
        TDAnalytics.logout()
        // The blank id is written, so logout also counts as a login-id change for onSPChanged.
        SP.putString(SP.ID.USER_LOGIN_ID.toString(), "")
    }

    private fun bindUserId() {
        SP.edit().putString(SP.ID.THINKING_DATA_ID.toString(), TDAnalytics.getDistinctId()).apply()
    }

    internal fun setDataHandler(dataHandler: ExternalDataHandler) {
        appDataHandler = dataHandler
    }

    /**
     * Sends three groups in turn: app_name as set-once, then activate_id and activate_at as
     * set-once only when USER_ID is non-blank, then the remaining identifiers through userSet.
     * Each group is diffed separately, so a JSON error in one group does not stop the others.
     */
    internal fun setUserProperty() {

        Log.i(
            TAG,
            " TD.setUserProperty"
        )

        try {
            val jsonObject = JSONObject()
            val  appName = AppManager.application?.packageName ?: ""
            jsonObject.put("app_name", appName)
            setUserProperty(jsonObject, true)
        } catch (_: JSONException) {
        }

        val userid = SP.getString(SP.ID.USER_ID.toString())
        if (userid.isNotBlank()) {
            val activationFirstTimestamp =
                SP.getLong(SP.ID.ACTIVATION_FIRST_TIMESTAMP.toString())
            try {
                val properties = JSONObject().apply {
                    this.put("activate_id", userid)
                    // Stays 0 when no activation time has been stored, but set-once keeps
                    // whichever value reaches the cache first.
                    this.put("activate_at", activationFirstTimestamp)
                }
                Log.d(
                    TAG,
                    "ThinkingDataManager.userSetOnce: properties=[$properties]]"
                )
                setUserProperty(properties, true)
            } catch (_: JSONException) {
            }
        }

        try {
            val jsonObject = JSONObject()
            // Locale, time zone and the IDs read from Settings all pass through the diff, so
            // calling this often sends only the values that changed.
            jsonObject.put("app_time_zone", getTimeZone())
            jsonObject.put("language", getLanguage())
            jsonObject.put("ad_id", SP.getString(SP.ID.GOOGLE_AD_ID.toString()))
            jsonObject.put("vendor_id", SP.getString(SP.ID.ANDROID_ID.toString()))
            jsonObject.put("firebase_id", SP.getString(SP.ID.FIREBASE_APP_INSTANCE_ID.toString()))
            jsonObject.put(
                "firebase_installation_id",
                SP.getString(SP.ID.FIREBASE_INSTALLATION_ID.toString())
            )
            jsonObject.put(
                "adjust_id",
                SP.getString(SP.ID.ADJUST_ID.toString())
            )
            jsonObject.put(
                "ad_config_tag",
                SP.getString(SP.ID.ADS_CONFIG_TAG.toString())
            )
            jsonObject.put(
                "ad_config_tag_interstitial",
                SP.getString(SP.ID.ADS_CONFIG_TAG_INTERSTITIAL.toString())
            )
            jsonObject.put(
                "ws_ad_config_tag",
                SP.getString(SP.ID.WS_ADS_CONFIG_TAG.toString())
            )
            jsonObject.put(
                "ws_ad_config_tag_interstitial",
                SP.getString(SP.ID.WS_ADS_CONFIG_TAG_INTERSTITIAL.toString())
            )
            jsonObject.put(
                "sampling_version_code",
                SP.getInt(SP.ID.DATA_SAMPLING_VERSION_CODE.toString(), 0)
            )
            jsonObject.put(
                "permission_post_notification_desc",
                SP.getString(SP.ID.USER_NOTIFICATION_PERMISSION_STATUS.toString())
            )
            Log.d(
                TAG,
                "ThinkingDataManager.userSet: properties=[$jsonObject]]"
            )
            setUserProperty(jsonObject)
        } catch (_: JSONException) {
        }
    }

    /**
     * Returns only the language code, except for Chinese, where the first seven characters of the
     * tag keep the script. Example: "zh-Hans-CN" gives "zh-Hans", while "zh-CN" is shorter than 7
     * and gives "zh".
     */
    private fun getLanguage(): String {
        val lang = Locale.getDefault().language
        return if (lang == "zh") {
            val languageTag = Locale.getDefault().toLanguageTag()
            if (languageTag.length >= 7) languageTag.substring(0, 7) else lang
        } else {
            lang
        }
    }

    /**
     * Formats the current offset in milliseconds as UTC±HHMM. Example: 19800000 ms → 19800 s → 5 h
     * and (19800−18000)/60 = 30 min → "UTC+0530". -12600000 gives "UTC-0330". Offsets over 24
     * hours return an empty string.
     */
    private fun getTimeZone(offset: Int = TimeZone.getDefault().getOffset(System.currentTimeMillis())): String {
        val offsetSeconds =
            abs(((offset) / 1000))
        val hours = offsetSeconds / 3600
        if (hours > 24) {
            return ""
        }
        val minutes = (offsetSeconds - hours * 3600) / 60
        val sign = if (offset >= 0) "+" else "-"
        return "UTC" + sign + "${hours.toString().padStart(2, '0')}" + "${
            minutes.toString().padStart(2, '0')
        }"
    }

    /**
     * Attribution fields go through the regular userSet diff, so repeated calls with the same
     * values send nothing.
     */
    fun setUserAttribution(
        mediaSource: String,
        campaignName: String,
        adGroupName: String,
        adName: String
    ) {
        try {
            val properties = JSONObject().apply {
                this.put("app_media_source", mediaSource)
                this.put("app_media_campaign_name", campaignName)
                this.put("app_media_adgroup_name", adGroupName)
                this.put("app_media_ad_name", adName)
            }
            Log.d(
                TAG,
                "ThinkingDataManager.setAttribution: properties=[$properties]]"
            )
            setUserProperty(properties)
        } catch (_: JSONException) {
        }
    }

    /**
     * The list check guards against keys outside ACCOUNT_TO_BIND_DATA_LIST. Listed keys with no
     * branch below, such as ADJUST_ID or USER_COUNTRY_MAX, only refresh the static super
     * properties.
     */
    override fun onSPChanged(key: SP.ID) {
        if (ACCOUNT_TO_BIND_DATA_LIST.contains(key)) {
            Log.i(
                TAG,
                "ThinkingDataManager.onSPChanged: key=[${key}] userid=[" + SP.getString(SP.ID.USER_ID.toString()) + "] firebase=[" + SP.getString(
                    SP.ID.FIREBASE_APP_INSTANCE_ID.toString()
                ) + "] firebase_installation_id=[" + SP.getString(
                    SP.ID.FIREBASE_INSTALLATION_ID.toString()
                ) + "] adjust=[" + SP.getString(
                    SP.ID.ADJUST_ID.toString()
                ) + "]]distinctId=[" + SP.getString(
                    SP.ID.TD_DISTINCT_ID.toString()
                ) + "]]deviceId=[" + SP.getString(
                    SP.ID.TD_DEVICE_ID.toString()
                ) + "]]"
            )

            when (key) {
                SP.ID.USER_ID, SP.ID.FIREBASE_FCM_TOKEN, SP.ID.ADS_CONFIG_TAG, SP.ID.WS_ADS_CONFIG_TAG -> {
                    setUserProperty()
                }
                SP.ID.TD_DISTINCT_ID -> {
                    setUserPropertyWithTimestamp("td_new_distinct_id")
                }
                SP.ID.TD_DEVICE_ID -> {
                    setUserPropertyWithTimestamp("td_new_device_id")
                }
                SP.ID.USER_LOGIN_ID -> {
                    setUserPropertyWithTimestamp("user_login_id_changed")
                }
                else -> {
                }
            }
            // Runs for every listed key, so super properties such as adjust_id, firebase_id and
            // max_country_code follow the latest Settings values.
            setStaticSuperProperty()
        } else {
            Log.w(TAG, "******  AccountManager.onSPChanged: key=[${key}]]")
        }
    }

    /**
     * Builds the key "app_" + name + "_at" holding epoch seconds, sets it as a user property and
     * tracks the same object as an internal event. Example: "td_new_distinct_id" gives property
     * app_td_new_distinct_id_at and event ws_app_td_new_distinct_id.
     */
    private fun setUserPropertyWithTimestamp(eventName: String) {
        try {
            val properties = JSONObject().apply {
                this.put("app_$eventName" + "_at", System.currentTimeMillis() / 1000)
            }
            Log.d(
                TAG,
                "ThinkingDataManager.setUserPropertyWithTimestamp: properties=[$properties]]"
            )
            setUserProperty(properties)
            trackInternalEvent(EVENT_PREFIX_INTERNAL + eventName, properties)
        } catch (_: JSONException) {
        }
    }

    /**
     * Diffs the input against the JSON cache in USER_PROPERTY. A key already in the cache is
     * skipped when isOnce is true, and otherwise only when its value is equal. Only the remaining
     * keys are sent, and they are merged into the cache.
     */
    private fun setUserProperty(inputProperties: JSONObject, isOnce: Boolean = false) {
        var original = JSONObject()
        val user_set = JSONObject()
        var properties = inputProperties

        try {
            // If reading or parsing the cache throws, the catch leaves properties as the full
            // input and original as the new empty object, so everything is sent and that empty
            // object is what gets stored.
            original = JSONObject(SP.getString(SP.ID.USER_PROPERTY.toString()))

            properties.keys().forEach {
                if (original.has(it) && (isOnce || (properties[it] == original[it]))) {
                    //do nothing
                } else {
                    user_set.put(it, properties[it])
                    original.put(it, properties[it])
                }
            }
            // From here on only the changed keys are sent; with no changes the length check below
            // skips both the SDK call and the cache write.
            properties = user_set
        } catch (_: Exception) {
        }

        if (properties.length() > 0) {
            Log.d(
                TAG,
                "ThinkingDataManager.setUserProperty: userSet=[$properties]]"
            )
            if (isOnce) {
                TDAnalytics.userSetOnce(properties)
            } else {
                TDAnalytics.userSet(properties)
            }
            // The cache is written only after the SDK call, and it holds the merged view of every
            // value sent so far.
            SP.edit().putString(SP.ID.USER_PROPERTY.toString(), original.toString())
                .apply()
        }
    }

    @Throws(JSONException::class)
    fun setAppStaticSuperProperty(property: JSONObject) {
        // Only prefixed keys from the host reach the super properties; with a blank prefix the
        // object passes through unchanged.
        TDAnalytics.setSuperProperties(getAppValidProperty(property))
    }

    @Throws(JSONException::class)
    fun setAppUserProperty(property: JSONObject) {
        // Host user properties are filtered by prefix and then diffed against the same cache as
        // the SDK's own properties.
        setUserProperty(getAppValidProperty(property))
    }

    @Throws(JSONException::class)
    private fun getAppValidProperty(property: JSONObject): JSONObject {
        // A blank prefix turns filtering off. Otherwise a new object keeps only the keys that
        // start with the prefix, so an object with no matching keys becomes empty.
        if (TD_APP_PROPERTY_PREFIX.isBlank()) {
            return property
        }
        val newProperty = JSONObject()
        property.keys().forEach {
            if (it.startsWith(TD_APP_PROPERTY_PREFIX)) {
                newProperty.put(it, property[it])
            }
        }
        return newProperty
    }

    /**
     * Re-run after each watched Settings change so the identifiers attached to every event stay
     * current. Any exception, including a failed cast when there is no application, is logged, and
     * then no super properties are set by this call.
     */
    internal fun setStaticSuperProperty() {
        //节省打点，仅动态属性在打点提交前生成
        try {
            val jsonObject = JSONObject()
            jsonObject.put("app_version_code", (AppManager.application as Context).getAppVersionCode())
            jsonObject.put("sdk_version", ws.version)
            jsonObject.put(
                "activate_id",
                SP.getString(SP.ID.USER_ID.toString())
            )
            jsonObject.put(
                "adjust_id",
                SP.getString(SP.ID.ADJUST_ID.toString())
            )
            jsonObject.put(
                "firebase_id",
                SP.getString(SP.ID.FIREBASE_APP_INSTANCE_ID.toString())
            )
            jsonObject.put(
                "firebase_installation_id",
                SP.getString(SP.ID.FIREBASE_INSTALLATION_ID.toString())
            )
            jsonObject.put(
                "launch_seq_num",
                SP.getInt(SP.ID.LAUNCH_SEQ.toString(), 0)
            )
            jsonObject.put(
                "launch_session_id",
                SP.getString(SP.ID.LAUNCH_SESSION_ID.toString())
            )
            jsonObject.put(
                "install_session_id",
                SP.getString(SP.ID.INSTALL_SESSION_ID.toString())
            )
            jsonObject.put(
                "sampling_version_code",
                SP.getInt(SP.ID.DATA_SAMPLING_VERSION_CODE.toString(), 0)
            )
            // Defaults of -1.0 for the score and 1.0 for the rates are reported when sampling has
            // not stored values yet.
            jsonObject.put(
                "sampling_score",
                SP.getFloat(SP.ID.DATA_SAMPLING_SCORE.toString(), -1.0f)
            )
            jsonObject.put(
                "sampling_rate_sdk",
                SP.getFloat(SP.ID.DATA_SAMPLING_RATE_SDK.toString(), 1.0f)
            )
            jsonObject.put(
                "sampling_rate_game",
                SP.getFloat(SP.ID.DATA_SAMPLING_RATE_GAME.toString(), 1.0f)
            )
            jsonObject.put(
                "max_country_code",
                SP.getString(SP.ID.USER_COUNTRY_MAX.toString())
            )
            jsonObject.put("device_brand", Build.BRAND)
            TDAnalytics.setSuperProperties(jsonObject)
        } catch (e: Exception) {
            Log.e(
                TAG,
                "setStaticSuperProperty error: ${e.message}"
            )
        }
    }

    /**
     * Built at event time: ts_since_launch in seconds plus host keys with the configured prefix.
     * Example: 12345 ms since LAUNCH_TIME gives 12.345. With no stored launch time the default 0
     * makes the value the full epoch time.
     */
    private fun generateDynamicSuperProperty(): JSONObject {
        val jsonObject = JSONObject()
        val dataHandlerJson: String?
        //节省打点，除最后两个动态属性外，其它属性在setStaticSuperProperty静态设置
        try {
            val tsSinceLaunch =
                (System.currentTimeMillis() - SP.getLong(SP.ID.LAUNCH_TIME.toString(), 0))
            jsonObject.put("ts_since_launch", tsSinceLaunch.toDouble() / 1000)
            dataHandlerJson = appDataHandler?.getDynamicSuperProperties()
            // A null handler or a null handler result returns only the launch delta.
            if (dataHandlerJson == null) {
                return jsonObject
            }
        } catch (e: Exception) {
            Log.e(
                TAG,
                "bindStaticSuperProperty error: ${e.message}"
            )
            return jsonObject
        }
        try {
            // Malformed host JSON is ignored, and the result keeps ts_since_launch plus any keys
            // copied before the parse or copy failed.
            val hostProperties = JSONObject(dataHandlerJson)
            hostProperties.keys().forEach {
                if (it.startsWith(TD_APP_PROPERTY_PREFIX)) {
                    jsonObject.put(it, hostProperties[it])
                }
            }
        } catch (_: Exception) {
        }
        return jsonObject
    }

    /**
     * Uses the deprecated integer versionCode and returns 0 when the package lookup throws.
     */
    private fun Context.getAppVersionCode(): Int {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            @Suppress("DEPRECATION")
            packageInfo.versionCode
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

    /**
     * 内部事件打点，以ws_app_为前缀
     */
    fun trackInternalEvent(event: String, properties: JSONObject) {
        if (!event.startsWith(EVENT_PREFIX_INTERNAL)) {
            return
        }
        // Media tracking runs before the sampling check, so sampled-out internal events still
        // reach MediaEventTrackManager.
        MediaEventTrackManager.trackSourceEvent(event, properties)

        if (!SamplingHandler.shouldTrackEvent(event)) {
            return
        }
        track(event, properties)
    }

    /**
     * 广告请求策略生效事件
     */
    internal fun trackAdRequestPolicyApply(properties: JSONObject) {
        // Goes through trackInternalEvent, so it is forwarded to media tracking and is subject to
        // sampling.
        trackInternalEvent(EVENT_PREFIX_INTERNAL + "ad_request_policy_apply", properties)
    }

    /**
     * Calls track directly and skips both media forwarding and the sampling check, so this event
     * is reported even when sampling would drop others.
     */
    internal fun trackSamplingWhitelistAddEvent(reason: String) {
        try {
            track(
                EVENT_PREFIX_INTERNAL + "sampling_whitelist_add",
                JSONObject().apply {
                    this.put("reason", reason)
                })
        } catch (e: Exception) {
            Log.e(
                TAG,
                "trackSamplingWhitelistAddEvent error: ${e.message}"
            )
        }
    }

    /**
     * 游戏APP事件打点，仅上报以game_app_为前缀的事件
     */
    @Throws(JSONException::class)
    fun trackAppEvent(event: String, properties: JSONObject) {
        // Every app event, prefixed or not, goes to media tracking first, and its errors are
        // caught so they cannot block the analytics path.
        try {
            MediaEventTrackManager.trackSourceEvent(event, properties)
        } catch (e: Exception) {
            Log.e(
                TAG,
                "trackAppEvent media event tracking error",
                e
            )
        }

        if (!event.startsWith(EVENT_PREFIX_APP)) {
            return
        }

        if (!SamplingHandler.shouldTrackEvent(event)) {
            return
        }

        // Properties are filtered to the configured prefix before sending, which can leave an
        // event with no custom properties; getAppValidProperty may throw JSONException out to the
        // caller.
        track(event, getAppValidProperty(properties))
    }

    /**
     * Requires the internal prefix and a non-blank eventId before forwarding to media tracking or
     * sampling; the eventId is passed with the event to TDUpdatableEvent.
     */
    fun trackInternalUpdatableEvent(
        event: String,
        properties: JSONObject,
        eventId: String?
    ) {
        if (!event.startsWith(EVENT_PREFIX_INTERNAL)) {
            return
        }
        if (eventId.isNullOrBlank()) {
            return
        }

        MediaEventTrackManager.trackSourceEvent(event, properties)

        if (!SamplingHandler.shouldTrackEvent(event)) {
            return
        }
        TDAnalytics.track(TDUpdatableEvent(event, properties, eventId))
    }

    /**
     * Same guards and order as the updatable variant, but the event is sent as a
     * TDOverWritableEvent keyed by eventId.
     */
    fun trackInternalOverWritableEvent(
        event: String,
        properties: JSONObject,
        eventId: String?
    ) {
        if (!event.startsWith(EVENT_PREFIX_INTERNAL)) {
            return
        }
        if (eventId.isNullOrBlank()) {
            return
        }

        MediaEventTrackManager.trackSourceEvent(event, properties)

        if (!SamplingHandler.shouldTrackEvent(event)) {
            return
        }
        TDAnalytics.track(TDOverWritableEvent(event, properties, eventId))
    }

    /**
     * 事件重复属性只能提交一次
     */
    fun trackInternalFirstEvent(
        event: String,
        properties: JSONObject,
        eventId: String?
    ) {
        // A missing or blank eventId drops the event, since the check id is required to build the
        // first event.
        if (!event.startsWith(EVENT_PREFIX_INTERNAL)) {
            return
        }
        if (eventId.isNullOrBlank()) {
            return
        }

        MediaEventTrackManager.trackSourceEvent(event, properties)

        if (!SamplingHandler.shouldTrackEvent(event)) {
            return
        }
        val firstEvent = TDFirstEvent(event, properties).apply { setFirstCheckId(eventId) }
        TDAnalytics.track(firstEvent)
    }

    /**
     * Single point where plain events reach TDAnalytics; SDK exceptions are logged and never reach
     * callers.
     */
    private fun track(eventName: String, properties: JSONObject) {
        try {
            TDAnalytics.track(eventName, properties)
        } catch (e: Exception) {
            Log.e(
                TAG,
                "trackWsEvent error: ${e.message}"
            )
        }
    }

    private var opsRemoteConfigFetchListener: OPSRemoteConfigFetchListener? = null
    //回调 fetch 后返回的 config 数据
    @Volatile
    private var cachedFetchStatusData: String? = null

    /**
     * Stores the listener and, if a status has already arrived, replays it. The value is copied
     * into tempData first so the posted callback does not depend on later changes. Passing null
     * clears the listener without a replay.
     */
    fun setOpsRemoteConfigFetchListener(listener: OPSRemoteConfigFetchListener?) {
        opsRemoteConfigFetchListener = listener
        opsRemoteConfigFetchListener?.apply {
            if (cachedFetchStatusData != null) {
                val tempData = cachedFetchStatusData!!
                AppManager.sendExternalCallback {
                    this.onFetchSuccess(tempData)
                }
            }
        }
    }

    private var opsStrategyResultListener: OPSStrategyResultListener? = null

    //回调的策略结果数据
    @Volatile
    private var cachedStrategyResultJson: String? = null

    /**
     * Mirrors the remote config setter: it stores the listener and replays the cached strategy
     * JSON through sendExternalCallback once a result exists.
     */
    fun setOpsStrategyResultListener(listener: OPSStrategyResultListener?) {
        opsStrategyResultListener = listener
        opsStrategyResultListener?.apply {
            if (cachedStrategyResultJson != null) {
                val tempData = cachedStrategyResultJson!!
                AppManager.sendExternalCallback {
                    this.onResult(tempData)
                }
            }
        }
    }

    /**
     * 对接TD OPS
     */
    fun opsGetRemoteConfigAllData(configId: String, templateId: String): String {
        return try {
            Log.d(
                TAG,
                "opsGetRemoteConfigAllData configId=[${configId}] templateId=[${templateId}]"
            )
            val result = TDRemoteConfig.getData().get(configId).get(templateId).configValue() ?: ""
            Log.d(
                TAG,
                "opsGetRemoteConfigAllData value=[${result}]"
            )
            result
        } catch (e: Exception) {
            Log.e(
                TAG,
                "opsGetRemoteConfigAllData error",
                e
            )
            ""
        }
    }

    /**
     * 对接TD OPS：ConfigManager 的远程配置快照 {configId: {templateId: value}}，出错时返回 null
     */
    internal fun opsRemoteConfigRoot(): Any? {
        // Returns the raw data object; on failure it returns null, so callers must handle a
        // missing snapshot.
        return try {
            // toString() 为整份数据的 JSON
            TDRemoteConfig.getData()
        } catch (e: Exception) {
            Log.e(
                TAG,
                "opsRemoteConfigRoot error",
                e
            )
            null
        }
    }

    /**
     * 对接TD OPS
     */
    fun opsFetchRemoteConfig() {
        try {
            // Only starts the fetch; results arrive through the listener added in initTdOps, which
            // tracks the update, refreshes the snapshot and notifies ConfigManager.
            TDRemoteConfig.fetch()
        } catch (e: Exception) {
            Log.e(
                TAG,
                "opsFetchRemoteConfig error",
                e
            )
        }
    }

    /**
     * 对接TD OPS
     */
    fun opsSetRemoteConfigDefaultValues(jsonParams:String) {
        try {
            // Malformed JSON throws before the notification, so ConfigManager is notified only
            // after defaults were actually applied.
            TDRemoteConfig.setDefaultValues(JSONObject(jsonParams))
            //通知配置表更新
            ConfigManager.notifyWSRemoteConfigUpdated()
        } catch (e: Exception) {
            Log.e(
                TAG,
                "opsSetRemoteConfigDefaultValues error",
                e
            )
        }
    }

    /**
     * 对接TD OPS
     */
    fun opsFetchStrategy() {
        try {
            // Results come through the trigger listener set in initTdOps; if that setup failed,
            // fetched strategies are not tracked or cached here.
            TDStrategy.fetch()
        } catch (e: Exception) {
            Log.e(
                TAG,
                "opsFetchStrategy error",
                e
            )
        }
    }

}
