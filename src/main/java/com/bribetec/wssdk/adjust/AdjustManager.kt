/*
 * Connects the app to the Adjust SDK: init reads the app token from ConfigManager, registers
 * callbacks that store the Adjust ID and Google ad ID in Settings and pass attribution on to
 * ThinkingData, the local user properties and an optional listener, then starts the SDK. The user
 * and ThinkingData IDs are pushed to Adjust as global callback parameters, and the object pushes
 * them again whenever Settings reports a change to either key. Key events are looked up by name in
 * ConfigManager and sent both to Adjust and, as internal events, to ThinkingData. Activation is
 * sent once per install, guarded by a persisted flag in Settings.
 */
package com.bribetec.wssdk.adjust

import android.app.Application
import android.util.Log
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.GooglePlayInstallReferrerDetails
import com.adjust.sdk.LogLevel
import com.adjust.sdk.OnGooglePlayInstallReferrerReadListener
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.base.UserPropertyManager
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import com.bribetec.wssdk.ws
import org.json.JSONObject

internal object AdjustManager : Settings.SPChangedListener {
    /**
     * Read by sendActivate; while it is false, activation can still go ahead if AppManager reports
     * a current activity.
     */
    internal var hasFirstResumed = false
    /**
     * Settings keys whose changes trigger onSPChanged, and so a rebind of the Adjust global
     * callback parameters.
     */
    private val SESSION_CALLBACK_PARAMS_LIST = listOf(
        Settings.ID.USER_ID,
        Settings.ID.THINKING_DATA_ID
    )

    /**
     * Initializes Adjust and registers its callbacks.
     */
    fun init(app: Application) {
        // The install referrer lookup starts first in init; its result arrives later through the
        // listener passed below.
        setupInstallReferrer(app)
        Settings.addSPChangeListener(this, SESSION_CALLBACK_PARAMS_LIST)
        val token = ConfigManager.getString("adjust_app_token")
        // The config is always built for the production environment, with whatever token
        // ConfigManager holds under "adjust_app_token".
        val config = AdjustConfig(app, token, AdjustConfig.ENVIRONMENT_PRODUCTION)
        config.setLogLevel(LogLevel.INFO)
        // Registered before initSdk; the ID is saved to Settings so the attribution callback can
        // read it later for app_media_ad_id.
        Adjust.getAdid { adid ->
            Log.i(ws.TAG, "----- Adjust callback called! AdjustID= [$adid]")
            Settings.edit().putString(Settings.ID.ADJUST_ID.toString(), adid).apply()
        }
        // Each attribution result is passed on in order: ThinkingData user attribution, the
        // optional listener, local user properties, then a detailed internal event.
        Adjust.getAttribution { attribution ->
            Log.i(ws.TAG, "----- Attribution callback called! attribution= [$attribution]")
            val mediaSource = attribution.network
            val campaignName = attribution.campaign
            val adGroupName = attribution.adgroup
            val adName = attribution.creative

            ThinkingDataManager.setUserAttribution(
                mediaSource,
                campaignName,
                adGroupName,
                adName
            )

            attributionListener?.onAttributionChanged(
                mediaSource,
                campaignName,
                adGroupName,
                adName
            )

            // Save attribution locally
            UserPropertyManager.setLocalAttribution(
                mediaSource,
                campaignName,
                adGroupName,
                adName
            )

            // Any exception while building or tracking this event is caught and dropped, so the
            // three updates above still stand even if this event is not sent.
            try {
                val properties = JSONObject()
                properties.put("app_media_source", attribution.network)
                properties.put("app_media_campaign_name", attribution.campaign)
                properties.put("app_media_adgroup_name", attribution.adgroup)
                // Taken from the Adjust ID saved by the getAdid callback rather than from the
                // attribution, so its value depends on that callback having stored one.
                properties.put("app_media_ad_id", Settings.getString(Settings.ID.ADJUST_ID.toString()))
                properties.put("app_media_ad_name", attribution.creative)
                properties.put(
                    "app_media_click_label",
                    attribution.clickLabel,
                )
                properties.put("app_media_tracker_name", attribution.trackerName)
                properties.put("app_media_tracker_token", attribution.trackerToken)
                // JSONObject throws on NaN numbers, so a NaN cost is written as 0.0; a cost of 1.5
                // is written unchanged.
                val costAmount = attribution.costAmount
                properties.put(
                    "app_media_cost_amount",
                    if (costAmount.isNaN()) 0.0 else attribution.costAmount,
                )
                properties.put("app_media_cost_currency", attribution.costCurrency)
                properties.put("app_media_cost_type", attribution.costType)
                properties.put(
                    "app_media_fb_install_referrer",
                    attribution.fbInstallReferrer,
                )

                ThinkingDataManager.trackInternalEvent(
                    "ws_app_adjust_attribution",
                    properties,
                )
            } catch (e: Exception) {
            }
        }
        // Global parameters are bound before initSdk so they are already set when Adjust starts.
        bindCallbackParams()
        Adjust.initSdk(config)
        // A null or blank ad ID is not stored, so any previously saved value is kept.
        Adjust.getGoogleAdId(app) { googleAdId ->
            Log.i(ws.TAG, "----- GoogleAdId callback called! = [$googleAdId]")
            if (!googleAdId.isNullOrBlank()) {
                Settings.edit().putString(Settings.ID.GOOGLE_AD_ID.toString(), googleAdId).apply()
            }
        }
        // Activation is tried right away; it only fires here if hasFirstResumed is set or an
        // activity is already known, otherwise a later call must send it.
        sendActivate()
    }

    private fun setupInstallReferrer(app: Application) {
        Adjust.getGooglePlayInstallReferrer(
            app,
            object : OnGooglePlayInstallReferrerReadListener {
                override fun onInstallReferrerRead(
                    referrerDetails: GooglePlayInstallReferrerDetails,
                ) {
                    Log.i(
                        ws.TAG,
                        "AdjustManager.onInstallReferrerRead referrer=[${referrerDetails.installReferrer}] clickTime=[${referrerDetails.referrerClickTimestampSeconds}] installTime=[${referrerDetails.installBeginTimestampSeconds}]",
                    )
                    // Building, comparing and storing the properties runs on a new background
                    // thread instead of the listener's calling thread.
                    Thread {
                        try {
                            val properties = JSONObject()
                            properties.put(
                                "app_gp_install_referrer_url",
                                referrerDetails.installReferrer,
                            )
                            properties.put(
                                "app_gp_install_referrer_click_time",
                                referrerDetails.referrerClickTimestampSeconds,
                            )
                            properties.put(
                                "app_gp_install_referrer_app_install_time",
                                referrerDetails.installBeginTimestampSeconds,
                            )
                            properties.put(
                                "app_gp_install_referrer_click_server_time",
                                referrerDetails.referrerClickTimestampServerSeconds,
                            )
                            properties.put(
                                "app_gp_install_referrer_app_install_server_time",
                                referrerDetails.installBeginTimestampServerSeconds,
                            )
                            properties.put(
                                "app_gp_install_referrer_install_version",
                                referrerDetails.installVersion,
                            )
                            // Deduplicates across launches: the event is tracked only if the
                            // serialized properties differ from the copy saved last time. On a
                            // first run no matching copy exists, so the event is sent and saved; a
                            // later launch that yields the same referrer JSON only logs.
                            if (Settings.getString(Settings.ID.USER_GP_INSTALL_REFFERRER.toString()) != properties.toString()) {
                            Log.i(
                                ws.TAG,
                                "AdjustManager.onInstallReferrer.track obj=[$properties]",
                            )
                                ThinkingDataManager.trackInternalEvent(
                                    "ws_app_gp_install_referrer",
                                    properties,
                                )
                                // Saved only after tracking, so the next identical read is
                                // skipped.
                                Settings.edit().putString(
                                    Settings.ID.USER_GP_INSTALL_REFFERRER.toString(),
                                    properties.toString()
                                ).apply()
                            } else Log.d(
                                ws.TAG,
                                "AdjustManager.onInstallReferrer.SetupFinished obj=[$properties]",
                            )
                        } catch (e: Exception) {
                        }
                    }.start()
                }

                // A failed read is only logged; nothing is saved, so the next init asks again.
                override fun onFail(message: String) {
                    Log.i(ws.TAG, "AdjustManager.onFail message=[$message]")
                }
            },
        )
    }

    /**
     * Simple interface to listen for attribution changes.
     */
    interface AttributionListener {
        fun onAttributionChanged(
            mediaSource: String,
            campaignName: String,
            adGroupName: String,
            adName: String,
        )
    }

    /**
     * Only one listener is kept; each call to the setter replaces the previous one, and while it
     * is null attribution changes are not forwarded.
     */
    private var attributionListener: AttributionListener? = null
    fun setOnAttributionChangedListener(listener: AttributionListener) {
        attributionListener = listener
    }

    /**
     * 打点事件
     *
     * @param eventName 事件名称
     */
    fun sendKeyEvent(eventName: String) {
        // The event name doubles as the ConfigManager key of its Adjust token, so only names with
        // this prefix are accepted; for example "adjust_event_token_activate" resolves to whatever
        // token the config holds under that key.
        if (!eventName.startsWith("adjust_event_token_")) {
            Log.i(
                ws.TAG,
                "AdjustManager.sendEvent invalid eventName=[$eventName]",
            )
            return
        }
        val token = ConfigManager.getString(eventName)
        // A missing or blank token means the event is sent neither to Adjust nor to ThinkingData.
        if (!token.isNullOrBlank()) {
            Adjust.trackEvent(AdjustEvent(token))
            val properties = JSONObject()
            try {
                properties.put("adjust_event_name", eventName)
                properties.put("adjust_event_token", token)
                ThinkingDataManager.trackInternalEvent(
                    "ws_app_send_adjust_event",
                    properties,
                )
            } catch (e: Exception) {
            }
            Log.i(
                ws.TAG,
                "AdjustManager.sendEvent eventName=[$eventName] token=[$token]",
            )
        } else Log.i(
            ws.TAG,
            "AdjustManager.sendEvent error: no event token",
        )
    }

    /**
     * Activate事件. Called from init and from AppManager on each activity resume.
     */
    internal fun sendActivate() {
        // Sends at most once per install: the persisted ACTIVATION_ADJUST flag is set right after
        // sendKeyEvent returns, and either hasFirstResumed or a current activity is required
        // before it fires.
        if ((hasFirstResumed || AppManager.getCurrentActivity() != null) && !Settings.getBoolean(
                Settings.ID.ACTIVATION_ADJUST.toString(),
            )
        ) {
            sendKeyEvent("adjust_event_token_activate")
            Settings.putBoolean(Settings.ID.ACTIVATION_ADJUST.toString(), true)
        }
    }

    override fun onSPChanged(key: Settings.ID) {
        Log.i(ws.TAG, "----- AdjustManager.onSPChanged  key=[$key]")
        bindCallbackParams()
    }

    /**
     * 当UserId或者ThinkingDataId变化时，重新绑定回调参数
     */
    private fun bindCallbackParams() {
        // Binds both IDs as Adjust global callback parameters using their current Settings values,
        // so Adjust callbacks carry the latest user and ThinkingData IDs.
        Adjust.addGlobalCallbackParameter(
            "activate_id",
            Settings.getString(Settings.ID.USER_ID.toString()),
        )
        Adjust.addGlobalCallbackParameter(
            "ta_distinct_id",
            Settings.getString(Settings.ID.THINKING_DATA_ID.toString()),
        )
    }
}
