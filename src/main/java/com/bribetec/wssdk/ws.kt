/*
 * Exposes one Kotlin object as the public front of the SDK. It starts the managers once, in the
 * main process only, then forwards analytics, remote-config, ad, purchase, age-signal and
 * permission calls to them. Many entry points parse JSON strings from the caller, call one
 * manager, catch failures and fall back to empty or zero results, while others let exceptions
 * reach the caller. Billing results come back through a private listener, which turns them into
 * JSON and hands them to the caller's IapListener via AppManager.sendExternalCallback. init must
 * run first: the isInitialized flag it sets selects the real permission backend, and the app field
 * it stores is read by the Firebase calls.
 */
package com.bribetec.wssdk

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.applovin.sdk.AppLovinSdk
import com.bribetec.wssdk.adjust.AdjustManager
import com.bribetec.wssdk.ads.AdProbeManager
import com.bribetec.wssdk.ads.AdsListener
import com.bribetec.wssdk.ads.AdsManager
import com.bribetec.wssdk.agesignals.AgeSignalsManager
import com.bribetec.wssdk.agesignals.AgeSignalsResultListener
import com.bribetec.wssdk.base.AccountManager
import com.bribetec.wssdk.base.Activator
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.PermissionManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.base.UserPropertyManager
import com.bribetec.wssdk.firebase.FirebaseManager
import com.bribetec.wssdk.mediaeventtrack.MediaEventTrackManager
import com.bribetec.wssdk.purchase.IAPManager
import com.bribetec.wssdk.purchase.IapListener
import com.bribetec.wssdk.purchase.IapProductInfo
import com.bribetec.wssdk.purchase.IapPurchaseInfo
import com.bribetec.wssdk.thinkingdata.SamplingHandler
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import com.bribetec.wssdk.utils.ExceptionUtils

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * All SDK state lives in singleton fields here: the stored Application, the init flag and the
 * caller's purchase listener.
 */
object ws {
    /**
     * Most calls below log under this tag, but init, init(Application) and getApplication log
     * under the literal "ws" instead.
     */
    val TAG = "wssdk"

    @Retention(
        AnnotationRetention.RUNTIME
    )
    /**
     * Integer codes for a banner's horizontal anchor, stored in ADPosition.horizontal. CENTER has
     * the value 0 here, as in ADPositionVertical.
     */
    annotation class ADPositionHorizontal {
        companion object {
            var CENTER = 0
            var LEFT = 1
            var RIGHT = 2
        }
    }

    @Retention(
        AnnotationRetention.RUNTIME
    )
    /**
     * Integer codes for ADPosition.vertical. The JSON overload of setAdViewPosition gives 0, i.e.
     * CENTER, when the key is missing.
     */
    annotation class ADPositionVertical {
        companion object {
            var CENTER = 0
            var TOP = 1
            var BOTTOM = 2
        }
    }

    /**
     * Holds string keys the caller passes as the permission argument of the permission methods at
     * the end of this object.
     */
    object PermissionConstants {
        // 发送通知。
        const val POST_NOTIFICATIONS = "post_notification"
    }

    enum class ADType {
        RewardVideo,
        Interstitial,
        Banner,
        Native,
        Splash,
        FullScreen
    }

    // 购买类型。
    class ProductType {
        /**
         * Caller-facing product codes. getGPProductType maps INAPP (0) to the billing library's
         * inapp type and every other value to subs.
         */
        companion object {
            // 一次性购买商品。
            val INAPP = 0

            // 自动续订的订阅商品。
            val SUBS = 1
        }
    }

    /**
     * 处理购买响应的方式。
     * @see [IAPManager.finishPurchase]
     */
    enum class PurchaseResponseAction(val number: Int) {
        /**
         * finishPurchase matches the caller's int against these numbers; for example, 2 selects
         * CONSUME.
         */
        AUTO(0),  // 自动验证
        ACK(1),  // 确认
        CONSUME(2); // 消费
    }

    /**
     * 购买状态
     */
    @Retention(
        AnnotationRetention.RUNTIME
    )
    /**
     * sendPurchaseCallBack writes FAILED (2) as the state of the failure event it tracks when
     * there are no purchase items.
     */
    annotation class PurchaseState {
        companion object {
            /**
             * 正在购买
             */
            var PURCHASING = 0

            /**
             * 购买成功
             */
            var PURCHASED = 1

            /**
             * 购买失败
             */
            var FAILED = 2

            /**
             * 购买等待
             */
            var PENDING = 3
        }
    }

    /**
     * 验证状态。
     */
    @Retention(
        AnnotationRetention.RUNTIME
    )
    /**
     * sendPurchaseCallBack sets an item's verifyState to FAILED (2) when IAPManager reports that
     * order as verified invalid.
     */
    annotation class PurchaseVerifyState {
        companion object {
            /**
             * 未开始验证
             */
            var NOT_START = 0

            /**
             * 验证通过
             */
            var VERIFIED = 1

            /**
             * 验证失败
             */
            var FAILED = 2

            /**
             * 验证请求错误
             */
            var REQUEST_ERROR = 3
        }
    }

    /**
     * Banner placement handed to AdsManager, with sizes and offsets in dp. The defaults are
     * bottom-centre with zero width and zero offsets.
     */
    class ADPosition {
        var vertical: Int = ADPositionVertical.BOTTOM
        var horizontal: Int = ADPositionHorizontal.CENTER
        var dpWidth: Int = 0
        var dpOffsetX: Int = 0
        var dpOffsetY: Int = 0
    }

    /**
     * Assigned only by init(Application) in the main process. Reading it earlier throws
     * UninitializedPropertyAccessException; setFirebaseUserProperty and logEvent catch and log
     * that.
     */
    private lateinit var app: Application

    /**
     * Gets the process's Application without a Context by reflectively calling
     * ActivityThread.currentActivityThread() and then currentApplication(). Any failure, including
     * a null or wrong-typed result failing the cast, is logged and yields null.
     */
    private fun getApplication(): Application? {
        try {
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            val method = activityThreadClass.getMethod("currentActivityThread")
            val currentApplicationMethod = activityThreadClass.getMethod("currentApplication")
            return currentApplicationMethod.invoke(method.invoke(null)) as Application
        } catch (e: Exception) {
            Log.e("ws", "ws.getApplication() error", e)
        }
        return null
    }

    /**
     * If getApplication returns null, the !! throws NullPointerException here, before the try in
     * init(Application), so it reaches the caller.
     */
    fun init() {
        Log.i("ws", "ws.init() version=[${version}]")
        this.init(getApplication()!!)
    }

    /**
     * Finds this pid in ActivityManager.runningAppProcesses and compares that process's name with
     * the package name, so a secondary process named "<package>:x" gives false. A null list or no
     * matching pid also gives false, but an exception while querying counts as the main process.
     */
    private fun isMainProcess(context: Context): Boolean {
        try {
            val myPid = Process.myPid()
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val processList = manager.runningAppProcesses
            if (processList != null) {
                for (process in processList) {
                    if (process.pid != myPid) {
                        continue
                    }
                    return process.processName == context.packageName
                }
            }
            return false
        } catch (e: Exception) {
            // 无法获取进程信息时按主进程处理。
        }
        return true
    }

    /**
     * Set before doInit runs. A doInit that throws is therefore not retried by later init calls,
     * and isSdkInitialized and permissionApi already treat the SDK as initialized.
     */
    private var isInitialized = false
    /**
     * A non-main process returns before app is stored, so later reads of app fail there. In the
     * main process app is overwritten on every call, but doInit runs only on the first.
     */
    fun init(context: Application) {
        if (!isMainProcess(context.applicationContext)) {
            return
        }
        this.app = context
        if (!this.isInitialized) {
            Log.i("ws", "ws.init() context=[${context}]] ")
            try {
                this.isInitialized = true
                doInit(context)
            } catch (e: Exception) {
                Log.e("ws", "ws.init() error", e)
                ExceptionUtils.logException("ws.init", e)
            }
        }
    }

    /**
     * Reported in the log line of the context-free init().
     */
    val version = "2.4.5"

    /**
     * Starts the managers in the fixed order below. An exception in any step skips every later
     * step and is caught and logged by init, which does not call doInit again.
     */
    private fun doInit(context: Application) {
        // 1、Settings
        Settings.init(context)

        // 2、ConfigManager
        ConfigManager.init(context)

        // 3、AdProbeManager
        AdProbeManager.determineStatus()

        // 4、AppManager
        AppManager.init(context)

        // 5、Activator
        Activator.activate(context)

        // 6、ThinkingDataManager
        ThinkingDataManager.init(context)

        // 7、FirebaseManager
        FirebaseManager.init(context)

        // 8、AdjustManager
        AdjustManager.init(context)

        // 9、AccountManager
        AccountManager.init()

        // 10、AdsManager
        AdsManager.init(context)

        // 11、MediaEventManager
        MediaEventTrackManager.initialize(context)

        // 12、IAPManager
        IAPManager.init(context)

        // 13、UserPropertyManager
        UserPropertyManager.init()
    }

    /**
     * 用户成功登录后调用，设置thinkingdata账号体系。
     * 使用唯一的字符串account，保证全局唯一，并且不要轻易变换account的生成规则，否则会导致用户账号数据分裂。
     */
    fun login(account: String) {
        // thinkingdata
        ThinkingDataManager.login(account)
        // mediaeventtrack
        MediaEventTrackManager.trackSourceEvent("ws_app_login", JSONObject())
    }

    /**
     * 退出登录。
     * 这个方法的主要作用是与[login]方法相互配合，维持正确的账号体系，在合适的地方调用即可。
     */
    fun logout() {
        // Only ThinkingDataManager's account is cleared. No event is tracked, unlike login, which
        // also sends ws_app_login.
        ThinkingDataManager.logout()
    }

    /**
     * Reads the stored login id from Settings, or an empty string when none was stored.
     */
    fun getUserId(): String {
        return Settings.getString(Settings.ID.USER_LOGIN_ID.toString(), "")
    }

    /**
     * Both ids are read from ThinkingDataManager on every access, not cached here.
     */
    val distinctId: String
        get() = ThinkingDataManager.getDistinctId()

    val deviceId: String
        get() = ThinkingDataManager.getDeviceId()

    /**
     * Reads the country code from the AppLovin SDK configuration bound to AppManager.application.
     * Nothing here catches a failure, so it reaches the caller.
     */
    fun getCountryCode(): String {
        return AppLovinSdk.getInstance(AppManager.application).configuration.countryCode
    }

    /**
     * Returns the Float stored under ADS_REWARD_FILL_ECPM_FIRST, or 0 when absent, widened to
     * Double. A stored 1.2F therefore comes back as about 1.2000000476837158.
     */
    fun getUserValue(): Double {
        return Settings.getFloat(Settings.ID.ADS_REWARD_FILL_ECPM_FIRST.toString(), 0F).toDouble()
    }

    fun getSuggestedUserStrategyName(strategyType: String): String {
        // 该能力已废弃，保留空实现。
        Log.d(TAG, "ws.getSuggestedUserStrategyName: deprecated, returns empty. strategyType=[$strategyType]")
        return ""
    }

    /**
     * Only logs its two arguments; no state is read or changed.
     */
    fun determineUserStrategyName(strategyType: String, strategyName: String) {
        Log.d(
            TAG,
            "ws.determineUserStrategyName: deprecated, no-op. strategyType=[$strategyType] strategyName=[$strategyName]"
        )
    }

    /**
     * Returns the JSON text built by UserPropertyManager, or "{}" when building it throws.
     */
    fun getAllUserProperty(): String {
        return try {
            UserPropertyManager.getAllUserPropertyJson()
        } catch (e: Exception) {
            Log.e(TAG, "ws.getAllUserProperty error", e)
            "{}"
        }
    }

    /**
     * A failed registration is only logged, so the caller gets no signal that the listener was not
     * added. Null keys are forwarded as given.
     */
    fun addUserPropertyChangedListener(
        keys: List<String>?,
        listener: UserPropertyChangedListener
    ) {
        // 属性变化监听由 UserPropertyManager 统一管理。
        try {
            UserPropertyManager.addUserPropertyChangedListener(keys, listener)
        } catch (e: Exception) {
            Log.e(TAG, "ws.addUserPropertyChangedListener error", e)
        }
    }

    /**
     * As with adding, a failure to remove is only logged.
     */
    fun removeUserPropertyChangedListener(listener: UserPropertyChangedListener) {
        try {
            UserPropertyManager.removeUserPropertyChangedListener(listener)
        } catch (e: Exception) {
            Log.e(TAG, "ws.removeUserPropertyChangedListener error", e)
        }
    }

    /**
     * The WS remote-config getters wrap ConfigManager and turn any exception into a type default:
     * "" here, then false, 0L and 0.0 below.
     */
    fun getWSRemoteConfigStringValue(key: String, configId: String): String {
        return try {
            ConfigManager.getWSRemoteConfigStringValue(key, configId)
        } catch (e: Exception) {
            Log.e(TAG, "ws.getWSRemoteConfigStringValue error key=[$key]", e)
            ""
        }
    }

    // 重载入口，configId 传空字符串。
    fun getWSRemoteConfigStringValue(key: String): String {
        return getWSRemoteConfigStringValue(key, "")
    }

    fun getWSRemoteConfigBoolValue(key: String): Boolean {
        return try {
            ConfigManager.getWSRemoteConfigBoolValue(key)
        } catch (e: Exception) {
            Log.e(TAG, "ws.getWSRemoteConfigBoolValue error key=[$key]", e)
            false
        }
    }

    fun getWSRemoteConfigLongValue(key: String): Long {
        return try {
            ConfigManager.getWSRemoteConfigLongValue(key)
        } catch (e: Exception) {
            Log.e(TAG, "ws.getWSRemoteConfigLongValue error key=[$key]", e)
            0L
        }
    }

    fun getWSRemoteConfigDoubleValue(key: String): Double {
        return try {
            ConfigManager.getWSRemoteConfigDoubleValue(key)
        } catch (e: Exception) {
            Log.e(TAG, "ws.getWSRemoteConfigDoubleValue error key=[$key]", e)
            0.0
        }
    }

    /**
     * Returns ConfigManager's result for the JSON defaults, and false when that call throws.
     */
    fun setWSRemoteConfigDefaults(jsonStr: String): Boolean {
        return try {
            ConfigManager.setWSRemoteConfigDefaults(jsonStr)
        } catch (e: Exception) {
            Log.e(TAG, "ws.setWSRemoteConfigDefaults error", e)
            false
        }
    }

    /**
     * Firebase远程配置监听。
     */
    fun setRemoteConfigListener(remoteConfigListener: RemoteConfigListener) {
        Log.i(TAG, "-- ws.setRemoteConfigListener")
        FirebaseManager.setExternalListener(remoteConfigListener)
    }

    /**
     * Unlike the WS getters, these four have no try. A null from ConfigManager maps to false, 0,
     * 0.0 or "", but an exception reaches the caller.
     */
    fun getRemoteConfigBoolValue(key: String): Boolean {
        return ConfigManager.getBoolean(key) ?: false
    }

    fun getRemoteConfigLongValue(key: String): Long {
        return ConfigManager.getLong(key) ?: 0
    }

    fun getRemoteConfigDoubleValue(key: String): Double {
        return ConfigManager.getDouble(key) ?: 0.0
    }

    fun getRemoteConfigStringValue(key: String): String {
        return ConfigManager.getString(key) ?: ""
    }

    /**
     * Both OPS listeners may be null; each is forwarded to ThinkingDataManager as given.
     */
    fun setOpsRemoteConfigFetchListener(listener: OPSRemoteConfigFetchListener?) {
        Log.i(TAG, "ws.setOpsRemoteConfigFetchListener")
        ThinkingDataManager.setOpsRemoteConfigFetchListener(listener)
    }

    fun setOpsStrategyResultListener(listener: OPSStrategyResultListener?) {
        Log.i(TAG, "ws.setOpsStrategyResultListener")
        ThinkingDataManager.setOpsStrategyResultListener(listener)
    }

    /**
     * The OPS calls below forward straight to ThinkingDataManager with no error handling of their
     * own.
     */
    fun opsGetRemoteConfigAllData(configId: String, templateId: String): String {
        return ThinkingDataManager.opsGetRemoteConfigAllData(configId, templateId)
    }

    fun opsFetchRemoteConfig() {
        ThinkingDataManager.opsFetchRemoteConfig()
    }

    fun opsSetRemoteConfigDefaultValues(jsonParams: String) {
        ThinkingDataManager.opsSetRemoteConfigDefaultValues(jsonParams)
    }

    fun opsFetchStrategy() {
        ThinkingDataManager.opsFetchStrategy()
    }

    fun setAgeSignalsResultListener(listener: AgeSignalsResultListener?) {
        Log.i(TAG, "ws.setAgeSignalsResultListener")
        AgeSignalsManager.setResultListener(listener)
    }

    /**
     * The check needs a foreground Activity. When AppManager has none, AgeSignalsManager gets
     * notifyMissingActivity instead of a check.
     */
    fun checkAgeSignals() {
        Log.i(TAG, "ws.checkAgeSignals")
        val activity = AppManager.getCurrentActivity()
        if (activity != null) {
            AgeSignalsManager.checkAgeSignals(activity, true)
        } else {
            AgeSignalsManager.notifyMissingActivity()
        }
    }

    /**
     * Swaps the Play age-signals manager used by AgeSignalsManager; null is forwarded as given.
     */
    fun setAgeSignalsManagerForTesting(manager: com.google.android.play.agesignals.AgeSignalsManager?) {
        Log.i(TAG, "ws.setAgeSignalsManagerForTesting")
        AgeSignalsManager.setManagerForTesting(manager)
    }

    /**
     * 设置数据处理监听器
     */
    fun setLogDataHandler(dataHandler: ExternalDataHandler) {
        ThinkingDataManager.setDataHandler(dataHandler)
    }

    /**
     * 设置静态数据。
     * 静态数据，一旦初始化后，值不会再更改。
     */
    fun setLogStaticSuperProperty(jsonParams: String) {
        Log.i(TAG, "setLogStaticSuperProperty: jsonParams=[$jsonParams]")
        // An empty string is ignored. A whitespace-only string becomes "{}", so an empty object is
        // still set. Invalid JSON is logged and nothing is set.
        if (jsonParams.isEmpty()) {
            return
        }
        try {
            val data = JSONObject(jsonParams.ifBlank { "{}" })
            ThinkingDataManager.setAppStaticSuperProperty(data)
        } catch (e: Exception) {
            Log.e(TAG, "setLogStaticSuperProperty: error", e)
        }
    }

    /**
     * 设置用户属性。
     * 这是动态数据，可能随时更改。
     */
    fun setLogUserProperty(jsonParams: String) {
        Log.i(TAG, "setLogUserProperty: jsonParams=[$jsonParams]")
        // Uses the same input rules as setLogStaticSuperProperty: "" is ignored, blank input
        // becomes an empty object and invalid JSON is only logged.
        if (jsonParams.isEmpty()) {
            return
        }
        try {
            val data = JSONObject(jsonParams.ifBlank { "{}" })
            ThinkingDataManager.setAppUserProperty(data)
        } catch (e: Exception) {
            Log.e(TAG, "setLogStaticSuperProperty: error", e)
        }
    }

    /**
     * 将当前用户加入采样白名单。
     *
     * @param reason 加白原因描述，便于日志排查。
     *
     * 可以在代码任意位置直接调用，无需通过 [ThinkingDataManager] 中转。
     */
    @JvmStatic
    fun addCurrentUserToSamplingWhitelist(reason: String) {
        // With @JvmStatic, Java callers can invoke this as a static method on ws rather than
        // through ws.INSTANCE.
        SamplingHandler.addCurrentUserToSamplingWhitelist(reason)
    }

    /**
     * Firebase用户属性。
     */
    fun setFirebaseUserProperty(name: String, value: String) {
        Log.i(TAG, "setFirebaseUserProperty: name=[$name] value=[$value]")
        // An empty name stops here before FirebaseManager is reached; an empty value is passed
        // through.
        if (name.isEmpty()) {
            Log.w(TAG, "logEvent: event is empty")
            return
        }
        try {
            // Reads app, so before init(Application) this throws and the catch only logs it.
            FirebaseManager.setUserProperty(app, name, value)
        } catch (e: Exception) {
            Log.e(TAG, "setFirebaseUserProperty: error", e)
        }
    }

    /**
     * 记录事件数据。
     */
    fun logEvent(event: String, jsonParams: String) {
        Log.i(TAG, "logEvent: event=[$event] jsonParams=[$jsonParams]")
        // An empty event name is dropped with a warning, and neither Firebase nor
        // ThinkingDataManager sees it.
        if (event.isEmpty()) {
            Log.w(TAG, "logEvent: event is empty")
            return
        }
        try {
            run {
                val bundle = Bundle()
                // Blank params become {}. Invalid JSON throws here and is caught by the outer
                // catch, so the event is recorded nowhere.
                val data = JSONObject(jsonParams.ifBlank { "{}" } )
                try {
                    for (key in data.keys()) {
                        // org.json yields Integer, Long, Double, Boolean, String, a nested
                        // JSONObject or JSONArray, or JSONObject.NULL. Only the first five reach
                        // the Bundle, so {"a":1,"b":{"c":2}} sends only a to Firebase.
                        when (val value = data.get(key)) {
                            is String -> bundle.putString(key, value)
                            is Int -> bundle.putInt(key, value)
                            is Long -> bundle.putLong(key, value)
                            is Double -> bundle.putDouble(key, value)
                            is Boolean ->  bundle.putBoolean(key, value)
                            else -> Log.w(TAG, "logEvent: key=[$key] value=[$value] is not supported")

                        }
                    }
                    // A Firebase failure, including an uninitialized app, is caught by this inner
                    // try, so ThinkingDataManager below still records the event.
                    FirebaseManager.logEvent(app, event, bundle)
                } catch (e: Exception) {
                    Log.e(TAG, "logEvent: Firebase error", e)

                }
                // ThinkingDataManager receives the whole JSONObject, including values the Bundle
                // skipped.
                ThinkingDataManager.trackAppEvent(event, data)
            }
        } catch (e: Exception) {
            Log.e(TAG, "logEvent: error", e)
        }
    }

    /**
     * 记录内部事件数据（打点系统内部运行日志）
     */
    fun logInternalEvent(event: String, jsonParams: String) {
        Log.i(TAG, "logInternalEvent: event=[$event] jsonParams=[$jsonParams]")
        if (event.isEmpty()) {
            Log.w(TAG, "logInternalEvent: event is empty")
            return
        }
        try {
            run {
                // Internal events go only to ThinkingDataManager.trackInternalEvent, not to
                // Firebase. Blank params become {} and invalid JSON is logged without tracking.
                val data = JSONObject(jsonParams.ifBlank { "{}" } )
                ThinkingDataManager.trackInternalEvent(event, data)
            }
        } catch (e: Exception) {
            Log.e(TAG, "logInternalEvent: error", e)
        }
    }
    /**
     * 公共广告统一回调。
     */
    fun setAdsListener(listener: AdsListener?) {
        AdsManager.setExternalAdsListener(listener)
    }

    /**
     * 设置外部广告详细回调开关。
     */
    fun setAdsDetailCallbackEnabled(enabled: Boolean) {
        AdsManager.setExternalAdCallbackDetailEnabled(enabled)
    }

    /**
     * 广告功能：加载广告。
     */
    fun loadAd(adType: String, tuId: String) {
        // The load, show and reward-strategy calls pass exceptions to ExceptionUtils.logException
        // instead of throwing them to the caller.
        try {
            AdsManager.loadAd(adType, tuId)
        } catch (e: Exception) {
            ExceptionUtils.logException("ws.loadAd", e)
        }
    }

    /**
     * 广告功能：显示广告。
     */
    fun showAd(tuId: String) {
        try {
            AdsManager.showAd(tuId)
        } catch (e: Exception) {
            ExceptionUtils.logException("ws.showAd", e)
        }
    }

    /**
     * 查询广告是否已就绪。
     * @param tuId 广告位ID(tu_id)
     * @return true=已就绪，false=其他状态
     */
    fun isAdReady(tuId: String): Boolean {
        // No try here: exceptions from AdsManager reach the caller, as they do for the view,
        // position and refresh calls below.
        return AdsManager.isAdReady(tuId)
    }

    /**
     * 显式记录“广告应展示”意图（shouldShow）。
     */
    @Throws(JSONException::class)
    fun logAdShouldShow(tuId: String) {
        // @Throws makes JSONException a checked exception for Java callers; it propagates
        // unchanged from AdsManager.
        AdsManager.logAdShouldShow(tuId)
    }

    fun applyRewardAdStrategyCommand(commandJson: String) {
        try {
            AdsManager.applyRewardAdStrategyCommand(commandJson)
        } catch (e: Exception) {
            ExceptionUtils.logException("ws.applyRewardAdStrategyCommand", e)
        }
    }

    /**
     * Falls back to "{}" when AdsManager cannot build the snapshot.
     */
    fun getRewardAdStrategySnapshotJson(): String {
        return try {
            AdsManager.getRewardAdStrategySnapshotJson()
        } catch (e: Exception) {
            ExceptionUtils.logException("ws.getRewardAdStrategySnapshotJson", e)
            "{}"
        }
    }

    fun clearRewardAdStrategyCommand() {
        try {
            AdsManager.clearRewardAdStrategyCommand()
        } catch (e: Exception) {
            ExceptionUtils.logException("ws.clearRewardAdStrategyCommand", e)
        }
    }

    fun hideAdView(tuId: String) {
        AdsManager.hideAdView(tuId)
    }

    /**
     * 销毁广告视图。
     */
    fun destroyAdView(tuId: String) {
        AdsManager.destroyAdView(tuId)
    }

    fun setAdViewPosition(tuId: String, adPosition: ADPosition) {
        AdsManager.setAdViewPosition(tuId, adPosition)
    }

    /**
     * Builds an ADPosition with optInt, which gives 0 for missing keys. So {"dpWidth":320} yields
     * vertical 0 (CENTER) rather than the class default BOTTOM. Invalid JSON is logged and no
     * position is applied.
     */
    fun setAdViewPosition(tuId: String, jsonStrAdPosition: String) {
        try {
            val data = JSONObject(jsonStrAdPosition)
            val adPosition = ADPosition()
            adPosition.dpWidth = data.optInt("dpWidth")
            adPosition.dpOffsetX = data.optInt("dpOffsetX")
            adPosition.dpOffsetY = data.optInt("dpOffsetY")
            adPosition.vertical = data.optInt("vertical")
            adPosition.horizontal = data.optInt("horizontal")
            setAdViewPosition(tuId, adPosition)
        } catch (e: Exception) {
            Log.e(TAG, "setAdViewPosition: error", e)
        }
    }

    fun startAdViewAutoRefresh(tuId: String) {
        AdsManager.startAdViewAutoRefresh(tuId)
    }

    fun stopAdViewAutoRefresh(tuId: String) {
        AdsManager.stopAdViewAutoRefresh(tuId)
    }

    /**
     * Adjust事件。
     */
    fun sendKeyEvent(eventName: String) {
        AdjustManager.sendKeyEvent(eventName)
    }

    /**
     * 运营监听器。Adjust属性发生了改变，会通过这个监听器返回外层一份Json数据。
     */
    fun setOperationListener(listener: OperationListener) {
        // Wraps the caller's listener. Each attribution change is packed into JSON with the keys
        // mediaSource, campaignName, adgroupName (lowercase g) and adName, then delivered through
        // AppManager.sendExternalCallback.
        AdjustManager.setOnAttributionChangedListener(object : AdjustManager.AttributionListener {
            override fun onAttributionChanged(
                mediaSource: String,
                campaignName: String,
                adGroupName: String,
                adName: String
            ) {
                try {
                    val data = JSONObject()
                    data.put("mediaSource", mediaSource)
                    data.put("campaignName", campaignName)
                    data.put("adgroupName", adGroupName)
                    data.put("adName", adName)
                    AppManager.sendExternalCallback { listener.onAttributionChanged(data.toString()) }
                } catch (e: Exception) {
                    Log.e(TAG, "onAttributionChanged: error", e)
                }
            }
        })
    }

    /**
     * 支付平台监听器。
     */
    private var iapListener: IapListener? = null
    /**
     * Stores the caller's listener and registers internalIapListener with IAPManager. Callbacks
     * read iapListener when they run, so results delivered before this call are dropped by the ?.
     * calls.
     */
    fun setIapListener(listener: IapListener) {
        Log.i(TAG, "ws.setIapListener: IapListener=[$listener]")
        this.iapListener = listener;
        IAPManager.setInternalIapListener(this.internalIapListener)
    }

    /**
     * 支付平台监听器。
     */
    private val internalIapListener: IAPManager.InternalIAPListener = object :
        IAPManager.InternalIAPListener {
        // restorePurchase is requested before the caller's onInitialized is queued through
        // AppManager.sendExternalCallback.
        override fun onInitialized() {
            Log.i(
                TAG,
                "ws.onInitialized"
            )
            restorePurchase()
            AppManager.sendExternalCallback {
                iapListener?.onInitialized();
            }
        }

        /**
         * 查询商品的回调。
         * @param responseCode 返回的错误码。
         *   参考：com.android.billingclient.api.BillingResponseCode
         * @param productInfos 查询到的商品。
         *   参考：IapProductInfo
         */
        override fun onQueryGoods(responseCode: Int, productInfos: List<IapProductInfo>?) {
            Log.i(
                TAG,
                "ws.queryGoods: billingResult=[$responseCode] productDetailsList=[$productInfos]"
            )
            // Starts as "", which is what the caller receives if serializing throws. A non-OK code
            // or a null list yields "[]", while OK with two products yields a two-element array.
            var jsonProductInfos = ""
            try {
                val productInfoJsonArr = JSONArray()
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    if (productInfos != null) {
                        for (productInfo in productInfos) {
                            productInfoJsonArr.put(productInfo.buildJSONObject())
                        }
                    }
                }
                Log.i(
                    TAG,
                    "ws.queryGoods: jsonArray=[$productInfoJsonArr]"
                )
                jsonProductInfos = productInfoJsonArr.toString()
            } catch (e: Exception) {
                Log.e(TAG, "queryGoods: error", e)
            }
            AppManager.sendExternalCallback {
                iapListener?.onQueryGoods(responseCode, jsonProductInfos);
            }
        }

        /**
         * 购买的回调。
         *
         * @param responseCode 返回的错误码。
         *  - 参考[com.android.billingclient.api.BillingResponseCode]
         * @param purchases 购买数据，可能为空。
         * @param isRestore 是否为恢复购买。
         * @see [finishPurchase]
         */
        override fun onPurchasesUpdated(
            responseCode: Int,
            purchases: List<IapPurchaseInfo>?,
            isRestore: Boolean
        ) {
            Log.i(
                TAG,
                "ws.onPurchasesUpdated.callback: billingResult=[$responseCode] purchases=[$purchases] isRestore=[$isRestore]"
            )
            sendPurchaseCallBack("", responseCode, purchases, isRestore)
        }

        /**
         * 查询订阅的状态。
         */
        override fun onSubsStatus(
            responseCode: Int,
            currentPurchases: List<IapPurchaseInfo>
        ) {
            Log.i(
                TAG,
                "ws.onSubsStatus.callback: billingResult=[$responseCode] purchases=[$currentPurchases]"
            )
            // Non-SUBS items are dropped, and the callback is sent whatever remains. An input
            // holding one inapp item therefore reaches the caller as "[]".
            val jsonArray = JSONArray()
            // One callback holding only SUBS items, which may be "[]".
            currentPurchases.also { purchasedList ->
                for (item in purchasedList) {
                    Log.i(
                        TAG,
                        "ws.onSubsStatus.callback: product=[${item.productId}] productType=[${item.productType}] purchaseState=[${item.purchaseState}] isAcknowledged=[${item.isAcknowledged}] responseCode=[$responseCode]"
                    )
                    if (item.productType != BillingClient.ProductType.SUBS) continue
                    jsonArray.put(item.buildJSONObject())
                }
                AppManager.sendExternalCallback {
                    iapListener?.onSubsStatus(responseCode, jsonArray.toString())
                }
            }
        }
    }

    /**
     * Maps the public ProductType code to the billing library's string: 0 gives INAPP, and any
     * other value, such as 1 or 7, gives SUBS.
     */
    private fun getGPProductType(type: Int): String {
        return if (type == ProductType.INAPP) {
            return BillingClient.ProductType.INAPP
        } else {
            return BillingClient.ProductType.SUBS
        }
    }

    /**
     * inapp / subs 传入商品ID的JSON数组，解析失败时按空列表处理。
     */
    fun queryGoods(jsonArrayInappProductIds: String, jsonArraySubsProductIds: String) {
        Log.i(
            TAG,
            "ws.queryGoods: inapp=[$jsonArrayInappProductIds] subs=[$jsonArraySubsProductIds]"
        )
        // Each list is parsed on its own, and malformed JSON or a non-array leaves that list empty
        // without logging. For example, ["a","b"] and "oops" give inapp [a, b] and an empty subs
        // list.
        var inappProductIds = emptyList<String>()
        var subsProductIds = emptyList<String>()
        try {
            inappProductIds = JSONArray(jsonArrayInappProductIds).let { jsonArray ->
                List(jsonArray.length()) { i ->
                    jsonArray.getString(i)
                }
            }
        } catch (e: Exception) {
        }

        try {
            subsProductIds = JSONArray(jsonArraySubsProductIds).let { jsonArray ->
                List(jsonArray.length()) { i ->
                    jsonArray.getString(i)
                }
            }
        } catch (e: Exception) {
        }

        try {
            // Results go to internalIapListener.onQueryGoods even if setIapListener was never
            // called; they are then built but not delivered.
            IAPManager.queryGoods(inappProductIds, subsProductIds, this.internalIapListener)
        } catch (e: Exception) {
            ExceptionUtils.logException("ws.queryGoods", e)
        }
    }

    /**
     * 发起支付流程。
     * @param productId 商品id。
     * @param productType 商品类别
     * @param developerPayload 附加数据
     */
    fun startPurchase(productId: String, productType: Int, developerPayload: String?) {
        // productType goes through getGPProductType, so an unknown code starts a subscription
        // purchase.
        try {
            IAPManager.startPurchase(productId, getGPProductType(productType), developerPayload);
        } catch (e: Exception) {
            ExceptionUtils.logException("ws.startPurchase", e)
        }
    }


    /**
     * 查询当前的商品支付状态。
     */
    fun queryCurrentPurchase() {
        try {
            IAPManager.queryCurrentPurchase();
        } catch (e: Exception) {
            ExceptionUtils.logException("ws.queryCurrentPurchase", e)
        }
    }

    /**
     * 恢复支付状态。
     */
    fun restorePurchase() {
        // Also called automatically from internalIapListener.onInitialized.
        try {
            IAPManager.restorePurchase();
        } catch (e: Exception) {
            ExceptionUtils.logException("ws.restorePurchase", e)
        }
    }

    /**
     * App内发起对商品的确认或消费。
     * 无任何返回值。
     * @param orderId 订单ID
     * @param action 处理方式，见 [PurchaseResponseAction]；未知值按 AUTO 处理。
     */
    fun finishPurchase(orderId: String, action: Int) {
        // An empty orderId is dropped without logging or calling IAPManager.
        if (orderId.isNotEmpty()) {
            // Worked mapping: 1 selects ACK, 2 selects CONSUME, and -1 falls to AUTO.
            val policy =
                if (action == PurchaseResponseAction.AUTO.number) PurchaseResponseAction.AUTO
                else if (action == PurchaseResponseAction.ACK.number) PurchaseResponseAction.ACK
                else if (action == PurchaseResponseAction.CONSUME.number) PurchaseResponseAction.CONSUME
                else PurchaseResponseAction.AUTO
            try {
                // AUTO / ACK / CONSUME
                IAPManager.finishPurchase(orderId, policy)
            } catch (e: Exception) {
                ExceptionUtils.logException("ws.finishPurchase", e)
            }
        }
    }

    /**
     * 将购买结果回调给外部，并记录打点。
     */
    private fun sendPurchaseCallBack(
        productId: String,
        responseCode: Int,
        purchases: List<IapPurchaseInfo>?,
        isRestore: Boolean
    ) {
        // 1、遍历
        var hasIapInfo = false
        // Collects only purchases not yet acknowledged. Each one is serialized for the caller and
        // tracked as ws_app_iap_purchase_callback.
        val jsonArray = JSONArray()
        purchases?.also { purchasedList ->
            for (item in purchasedList) {
                Log.i(
                    TAG,
                    "ws.startPurchase.callback: product=[${item.productId}] purchaseState=[${item.purchaseState}] isAcknowledged=[${item.isAcknowledged}] responseCode=[$responseCode] verify=[${item.verifyState}]"
                )

                // Acknowledged purchases are skipped entirely, with no JSON entry and no event.
                if (item.isAcknowledged) {
                    Log.i(
                        TAG,
                        "ws.startPurchase.callback: purchase is already acknowledged"
                    )
                    continue
                }

                // Overrides verifyState with FAILED when IAPManager has recorded this order as
                // invalid, so the caller sees 2 whatever state the item carried.
                if (IAPManager.isOrderHasVerifiedInvalid(item.orderId)) {
                    item.verifyState = PurchaseVerifyState.FAILED
                }

                // 回调给外面
                Log.i(
                    TAG,
                    "ws.startPurchase.invoke.callback: productId=[${productId}] state=[${item.purchaseState}]"
                )
                hasIapInfo = true;
                // 1、数据
                jsonArray.put(item.buildJSONObject())

                // 2、打点
                val data = item.buildTDData()
                ThinkingDataManager.trackInternalEvent("ws_app_iap_purchase_callback", data)
            }
            // If at least one item remained, the caller gets the array and the failure event below
            // is skipped.
            if (hasIapInfo) {
                AppManager.sendExternalCallback {
                    iapListener?.onPurchase(responseCode, jsonArray.toString())
                }
                return
            }
        }

        // 不是恢复购买、错误码不是OK；一定是出错的情况；这里需要补充一次自定义事件
        if (!isRestore && responseCode != BillingClient.BillingResponseCode.OK) {
            // productId is "" when this is called from onPurchasesUpdated. A cancelled purchase
            // (USER_CANCELED, 1) with no items records error_code 1, state 2 and quantity 0.
            val data = JSONObject()
            data.put("product_id", productId)
            data.put("state", PurchaseState.FAILED)
            data.put("quantity", 0)
            data.put("transaction_id", "")
            data.put("error_code", responseCode)
            data.put("is_restore", isRestore)
            ThinkingDataManager.trackInternalEvent("ws_app_iap_purchase_callback", data)
        }
        // Reached when no unacknowledged item remained: the caller still gets onPurchase with
        // "[]", for example after a restore where every purchase is already acknowledged.
        AppManager.sendExternalCallback {
            iapListener?.onPurchase(responseCode, jsonArray.toString())
        }
    }

    /**
     * The default bodies define the uninitialized behaviour: not granted, no request, result not
     * handled.
     */
    private interface PermissionApi {
        fun isPermissionGranted(activity: Activity, permission: String): Boolean = false

        fun checkAndRequestNotificationPermission(
            activity: Activity,
            permission: String,
            force: Boolean = false
        ) = Unit

        fun onRequestPermissionsResult(
            activity: Activity,
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
        ): Boolean = false
    }

    /**
     * Overrides only the request, so callers get a warning. The other two methods keep the false
     * defaults.
     */
    private object PermissionApiEmpty : PermissionApi {
        override fun checkAndRequestNotificationPermission(
            activity: Activity,
            permission: String,
            force: Boolean
        ) {
            Log.w(
                TAG,
                "ws.checkAndRequestNotificationPermission called before ws.init(), ignored. permission=[${permission}]"
            )
        }
    }

    /**
     * Forwards each call unchanged to PermissionManager.
     */
    private object PermissionApiReal : PermissionApi {
        override fun isPermissionGranted(activity: Activity, permission: String): Boolean =
            PermissionManager.isPermissionGranted(activity, permission)

        override fun checkAndRequestNotificationPermission(
            activity: Activity,
            permission: String,
            force: Boolean
        ) {
            PermissionManager.checkAndRequestNotificationPermission(
                activity,
                permission,
                force
            )
        }

        override fun onRequestPermissionsResult(
            activity: Activity,
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
        ): Boolean = PermissionManager.onRequestPermissionsResult(
            activity,
            requestCode,
            permissions,
            grantResults
        )
    }

    /**
     * True from the moment init sets the flag, even if doInit failed afterwards.
     */
    val isSdkInitialized: Boolean
        get() = isInitialized

    /**
     * 5、权限。
     */
    private val permissionApi: PermissionApi
        get() = if (isInitialized) {
            // Chosen on every access, so calls switch from the empty to the real implementation as
            // soon as init sets isInitialized.
            PermissionApiReal
        } else {
            PermissionApiEmpty
        }

    fun isPermissionGranted(activity: Activity, permission: String): Boolean {
        // Below API 33 (TIRAMISU) this returns true for any permission string, not only
        // notifications. On 33+ before init it returns false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // 33 以下版本直接返回
            return true
        }
        return permissionApi.isPermissionGranted(activity, permission)
    }

    fun checkAndRequestNotificationPermission(
        activity: Activity,
        permission: String,
        force: Boolean = false
    ) {
        // Below 33 nothing is requested. On 33+ before init the request is only logged by
        // PermissionApiEmpty.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // 33 以下版本直接返回
            return
        }
        permissionApi.checkAndRequestNotificationPermission(activity, permission, force)
    }

    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        // Returns true below API 33. On 33+ before init it returns false from the interface
        // default.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // 33 以下版本直接返回
            return true
        }
        return permissionApi.onRequestPermissionsResult(
            activity,
            requestCode,
            permissions,
            grantResults
        )
    }
}
