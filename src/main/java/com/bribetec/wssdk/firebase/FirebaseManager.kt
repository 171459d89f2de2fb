/*
 * Wraps Firebase Analytics, Installations and Remote Config for the SDK as one process-wide
 * object. init calls initRemoteConfig first, which applies settings and bundled defaults, starts a
 * guarded one-time fetchAndActivate with retries, and registers a real-time update listener. It
 * then saves the Firebase IDs into Settings, sets the analytics user ID, and loads the whitelist
 * of allowed user property names. Every successful fetch or real-time activation ends in
 * onConfigUpdated, which refreshes SDK components and notifies the external listener. The fetch
 * state lives in plain fields with no locking, and retries are posted to the main looper.
 */
package com.bribetec.wssdk.firebase

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.bribetec.wssdk.RemoteConfigListener
import com.bribetec.wssdk.ads.AdsManager
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.base.Settings.ID
import com.bribetec.wssdk.thinkingdata.SamplingHandler
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import com.bribetec.wssdk.utils.ExceptionUtils
import com.bribetec.wssdk.ws
import org.json.JSONArray
import org.json.JSONObject

object FirebaseManager {

    /** 最小拉取间隔（毫秒），防止频繁拉取 */
    private const val FETCH_MIN_INTERVAL_MS = 60_000L

    /** 拉取失败后重试延迟（毫秒） */
    private const val FETCH_RETRY_DELAY_MS = 10_000L

    /** 拉取失败最大重试次数 */
    private const val FETCH_MAX_RETRY_COUNT = 10

    /**
     * Set only by initRemoteConfig, after settings and defaults have been requested;
     * fetchRemoteConfig does nothing while it is false.
     */
    private var hasInitialized = false

    /** 已完成过一次配置拉取则不再发起新的拉取 */
    private var hasFetched = false

    /** 是否正在拉取中（防止并发拉取） */
    private var isFetching = false

    /** 上次拉取尝试的时间戳 */
    private var lastFetchAttemptTime = 0L

    /**
     * Stays null until init runs, so getValue returns null before then.
     */
    var remoteConfig: FirebaseRemoteConfig? = null
        private set

    private var externalListener: RemoteConfigListener? = null

    /**
     * Counts consecutive failed fetches and is reset to 0 on success. Automatic retries stop once
     * it reaches FETCH_MAX_RETRY_COUNT, but retryFetchIfNeeded can still start another attempt.
     */
    private var fetchFailedCount = 0

    /**
     * Passed to Remote Config as 3600 seconds. It is separate from the local 60-second
     * FETCH_MIN_INTERVAL_MS check in fetchRemoteConfig.
     */
    val configSettings = remoteConfigSettings {
        minimumFetchIntervalInSeconds = 60 * 60
    }

    /**
     * Filled by init from the "firebase_user_property" config. Until then it is empty, so
     * setUserProperty rejects every name. It is never cleared, so calling init again only adds
     * names.
     */
    private val userPropertySet = mutableSetOf<String>()

    private val mainHandler = Handler(Looper.getMainLooper())

    fun init(context: Context) {
        Log.i(ws.TAG, "FirebaseManager.init")

        try {
            // Runs first and shares the try block, so an exception here skips the ID storage, the
            // user ID step and the whitelist loading below.
            initRemoteConfig()

            // The ID arrives asynchronously. Only a non-blank result is written, so a failure or a
            // blank value leaves any previously stored ID in place.
            FirebaseAnalytics.getInstance(context).getAppInstanceId().addOnCompleteListener {
                if (it.isSuccessful) {
                    val id = it.result
                    Log.i(ws.TAG, "firebase.appInstanceId: $id")
                    if (!id.isNullOrBlank()) {
                        Settings.edit().putString(ID.FIREBASE_APP_INSTANCE_ID.toString(), id).apply()
                    }
                } else {
                    Log.e(ws.TAG, "firebase.appInstanceId: error", it.exception)
                }
            }

            FirebaseInstallations.getInstance().id.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val id = task.result
                    Log.i(ws.TAG, "firebase.installationId: $id")
                    if (!id.isNullOrBlank()) {
                        Settings.edit().putString(ID.FIREBASE_INSTALLATION_ID.toString(), id).apply()
                    }
                } else {
                    Log.e(ws.TAG, "firebase.installationId: error", task.exception)
                }
            }

            // Gives Firebase Analytics the same user ID as the stored TD distinct ID. This is
            // skipped when none has been stored yet.
            val distinctId = Settings.getString(ID.TD_DISTINCT_ID.toString())
            if (!distinctId.isNullOrBlank()) {
                Log.i(ws.TAG, "firebase.setUserId from TD distinctId=[$distinctId]")
                FirebaseAnalytics.getInstance(context).setUserId(distinctId)
            }

            val userPropertyConfigStr = ConfigManager.getString("firebase_user_property")
            Log.i(ws.TAG, "FirebaseManager.init.userPropertyConfigStr=[$userPropertyConfigStr]")
            // Expects a JSON array, for example ["level","vip"], which adds both names. Each
            // element is added via toString, so a number 5 becomes "5". A null config leaves the
            // set unchanged. Malformed JSON throws here, before the loop, and is caught below.
            val array = userPropertyConfigStr?.let { JSONArray(it) }
            for (i in 0 until (array?.length() ?: 0)) {
                array?.get(i)?.let { userPropertySet.add(it.toString()) }
            }
            Log.i(ws.TAG, "FirebaseManager.init.userPropertySet=[$userPropertySet]")
        } catch (e: Exception) {
            Log.i(ws.TAG, "FirebaseManager.init.failed e=[$e]")
        }
    }
    fun setUserId(userId:String){
        Log.i(ws.TAG, "firebase.setUserId=[$userId]")
        // Uses the application from AppManager, so callers do not have to supply a Context.
        FirebaseAnalytics.getInstance(AppManager.application as Context).setUserId(userId)
    }

    fun logEvent(context: Context, event: String, params: Bundle) {
        Log.i(ws.TAG, "firebase.logEvent=[$event] params=[$params]")
        FirebaseAnalytics.getInstance(context).logEvent(event, params)
    }

    fun getValue(key: String): FirebaseRemoteConfigValue? = remoteConfig?.getValue(key)

    private fun initRemoteConfig() {
        Log.i(ws.TAG, "firebase.initRemoteConfig")
        remoteConfig = Firebase.remoteConfig
        remoteConfig?.setConfigSettingsAsync(configSettings)

        val context = AppManager.application as Context
        // Looks up res/xml/remote_config_defaults by name at runtime. getIdentifier returns 0 when
        // there is no such resource, so defaults are applied only when the host app ships that
        // file.
        val defaults = context.resources?.getIdentifier(
            "remote_config_defaults",
            "xml",
            context.packageName
        )
        if (defaults != null && defaults > 0) {
            Log.i(ws.TAG, "firebase.remoteConfig set default id=[$defaults]")
            remoteConfig?.setDefaultsAsync(defaults)
        }
        // Must be set before the call below, because fetchRemoteConfig returns early while it is
        // false.
        hasInitialized = true

        fetchRemoteConfig()

        // For each server-pushed update, reports a ThinkingData event with cost 0, then activates
        // the new values and calls onConfigUpdated if activation succeeds. It never sets
        // hasFetched, so the initial fetch retries continue even after a real-time update.
        remoteConfig?.addOnConfigUpdateListener(object : ConfigUpdateListener {
            override fun onUpdate(configUpdate: ConfigUpdate) {
                try {
                    val json = JSONObject()
                    json.put("platform", "firebase")
                    json.put("action", "update")
                    json.put("cost", 0)
                    json.put("status", true)
                    ThinkingDataManager.trackInternalEvent("ws_app_remote_config_updated", json)
                } catch (e: Exception) {
                    Log.d(ws.TAG, "firebase.remoteConfig.OnConfigUpdate.onUpdate: ", e)
                }
                remoteConfig?.activate()?.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        onConfigUpdated()
                    } else {
                        Log.w(ws.TAG, "firebase.remoteConfig.activate failed", task.exception)
                    }
                }
            }

            override fun onError(error: FirebaseRemoteConfigException) {
                Log.d(ws.TAG, "firebase.remoteConfig.OnConfigUpdate.onError: ", error)
            }
        })

        Log.i(ws.TAG, "firebase.initRemoteConfig.end")
    }

    /**
     * 拉取 Remote Config，含频率限制和失败重试
     */
    private fun fetchRemoteConfig() {
        if (!hasInitialized) {
            Log.d(ws.TAG, "firebase.fetchRemoteConfig.SKIP: not initialized")
            return
        }

        if (hasFetched) {
            Log.d(ws.TAG, "firebase.fetchRemoteConfig.SKIP: already fetched")
            return
        }

        if (isFetching) {
            Log.d(ws.TAG, "firebase.fetchRemoteConfig.SKIP: is fetching")
            return
        }

        val now = System.currentTimeMillis()
        // On the first call lastFetchAttemptTime is 0, so the check passes. After an attempt at
        // t=0, a call at t=30000 ms is skipped because 30000 < 60000.
        if (now - lastFetchAttemptTime < FETCH_MIN_INTERVAL_MS) {
            Log.d(ws.TAG, "firebase.fetchRemoteConfig.SKIP: too frequent, last attempt ${(now - lastFetchAttemptTime) / 1000}s ago")
            return
        }

        // Set before the asynchronous call and cleared first thing in its callback, so any call
        // made while a fetch is in flight is dropped by the check above.
        isFetching = true
        lastFetchAttemptTime = now

        val startMillis = now
        Log.i(ws.TAG, "firebase.fetchRemoteConfig.start  remoteConfig=[$remoteConfig]")

        remoteConfig?.fetchAndActivate()?.addOnCompleteListener { task ->
            isFetching = false
            Log.i(ws.TAG, "firebase.remoteConfig.OnCompleteListener isSuccessful=${task.isSuccessful} failedCount=[$fetchFailedCount]")

            if (!task.isSuccessful) {
                fetchFailedCount++
            }

            try {
                // Elapsed time in fractional seconds, for example 1500 ms becomes 1.5.
                val cost = (System.currentTimeMillis() - startMillis) / 1000.0
                val json = JSONObject()
                json.put("platform", "firebase")
                json.put("action", "fetch")
                json.put("cost", cost)
                json.put("status", task.isSuccessful)
                json.put("failed_count", fetchFailedCount)
                ThinkingDataManager.trackInternalEvent("ws_app_remote_config_updated", json)
            } catch (e: Exception) {
                Log.d(ws.TAG, "firebase.remoteConfig.OnCompleteListener: error", e)
            }

            if (task.isSuccessful) {
                fetchFailedCount = 0
                hasFetched = true
                onConfigUpdated()
            } else {
                // With a maximum of 10, failures 1 through 9 each schedule a retry in 10 s, and
                // the 10th failure stops. That gives 10 automatic attempts in total.
                if (fetchFailedCount < FETCH_MAX_RETRY_COUNT) {
                    Log.w(ws.TAG, "firebase.fetchRemoteConfig.FAILED failedCount=[$fetchFailedCount], will retry after [${FETCH_RETRY_DELAY_MS / 1000}s]")
                    mainHandler.postDelayed({
                        // 自动重试不受最小拉取间隔限制
                        lastFetchAttemptTime = 0L
                        fetchRemoteConfig()
                    }, FETCH_RETRY_DELAY_MS)
                } else {
                    Log.w(ws.TAG, "firebase.fetchRemoteConfig.FAILED failedCount=[$fetchFailedCount], max retry reached, stop auto retry")
                }
            }
        }
    }

    /**
     * 仅在首次拉取尚未成功时才发起拉取
     */
    fun retryFetchIfNeeded() {
        // Otherwise the call goes through every guard in fetchRemoteConfig, including the
        // 60-second interval. It can also restart fetching after automatic retries have stopped; a
        // further failure then schedules no retry.
        if (hasFetched) return
        Log.i(ws.TAG, "firebase.retryFetchIfNeeded")
        fetchRemoteConfig()
    }

    private fun onConfigUpdated() {
        // Posts to the main looper, so the refresh and the external callback run on the main
        // thread whichever thread invoked this method.
        Handler(Looper.getMainLooper()).post {
            try {
                Log.i(ws.TAG, "-- firebase.onConfigUpdated.start  externalListener=[$externalListener]")

                // Stores the sync time as epoch milliseconds.
                Settings.edit().putLong(
                    ID.FIREBASE_REMOTE_CONFIG_LAST_SYNC_TIME.toString(),
                    System.currentTimeMillis()
                ).apply()

                // SDK components read the new values before the host listener is notified. An
                // exception in any step skips the remaining steps, including the callback.
                SamplingHandler.updateSamplingConfig()
                AdsManager.updateConfig()
                ConfigManager.notifyWSRemoteConfigUpdated()

                AppManager.sendExternalCallback {
                    externalListener?.onRemoteConfigUpdated()
                }
            } catch (e: Exception) {
                ExceptionUtils.logException("firebase.onConfigUpdated", e)
            }
        }
    }

    internal fun setUserProperty(context: Context, name: String, value: String) {
        // Names outside the whitelist loaded in init are logged and never sent.
        if (userPropertySet.contains(name)) {
            Log.i(ws.TAG, "firebase.setUserProperty  name=[$name] value=[$value])")
            FirebaseAnalytics.getInstance(context).setUserProperty(name, value)
        } else {
            Log.i(ws.TAG, "firebase.setUserProperty.ERROR: not in whitelist.  name=[$name] value=[$value])")
        }
    }

    /**
     * Replays the update callback when a fetch has already succeeded, so a listener registered
     * late still hears about it. Otherwise it waits for the next onConfigUpdated.
     */
    internal fun setExternalListener(listener: RemoteConfigListener) {
        externalListener = listener
        if (hasFetched) {
            AppManager.sendExternalCallback {
                externalListener?.onRemoteConfigUpdated()
            }
        }
    }
}
