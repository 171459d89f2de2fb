/*
 * Keeps process-wide SDK state for the host app. On init it stores install and launch identifiers
 * and sequence counters, registers activity lifecycle callbacks, and watches process-level
 * foreground transitions to send an app-open event. It also mirrors connectivity into a stored
 * flag and binds the handler used for external callbacks. The current activity is held weakly from
 * resume until pause, with a reflection lookup as a fallback. Activity resumes drive the ad
 * request policy, consent, remote-config retry, ad autofill, the Adjust activate event and a
 * one-time age-signal check.
 */
package com.bribetec.wssdk.base

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log

import androidx.lifecycle.ProcessLifecycleOwner

import com.bribetec.wssdk.adjust.AdjustManager
import com.bribetec.wssdk.ads.AdsManager
import com.bribetec.wssdk.ads.request.AdRequestPolicyRuntime
import com.bribetec.wssdk.agesignals.AgeSignalsManager
import com.bribetec.wssdk.firebase.FirebaseManager
import com.bribetec.wssdk.mediaeventtrack.MediaEventTrackManager
import com.bribetec.wssdk.utils.ExceptionUtils
import com.bribetec.wssdk.ws

import java.lang.ref.WeakReference
import java.util.UUID

import org.json.JSONObject

@SuppressLint("StaticFieldLeak")
object AppManager {
    var application: Application? = null
        private set
    private var currentActivity: WeakReference<android.app.Activity>? = null
    private var hasCheckedAgeSignals = false  // 是否已经检查过年龄信号
    private var openObserver: AppOpenLifecycleObserver? = null

    /**
     * Must run before the other members here that read application or externalCallbackHandler.
     * Until init runs, sendExternalCallback posts nothing and the network monitor has no context.
     */
    fun init(application: Application) {
        this@AppManager.application = application

        // 每次SDK初始化保存启动相关信息
        if (Settings.getString(Settings.ID.INSTALL_SESSION_ID.toString(), "").isBlank()) {
            Settings.edit().putString(Settings.ID.INSTALL_SESSION_ID.toString(), UUID.randomUUID().toString()).apply()
        }
        Settings.edit().putLong(Settings.ID.LAUNCH_TIME.toString(), System.currentTimeMillis()).apply()
        Settings.edit().putString(Settings.ID.LAUNCH_SESSION_ID.toString(), UUID.randomUUID().toString()).apply()
        Settings.edit().putInt(Settings.ID.LAUNCH_SEQ.toString(), Settings.getInt(Settings.ID.LAUNCH_SEQ.toString(), 0) + 1).apply()

        application.registerActivityLifecycleCallbacks(LifecycleCallbacks())
        observeForegroundOpens()

        startNetworkMonitor()    // 监听网络状态

        // At init no resume has been seen yet, so this normally comes from the reflection
        // fallback. Consent and autofill start early only if an unpaused activity is found.
        currentActivity = getCurrentActivity()?.let { WeakReference(it) }
        currentActivity?.let {
            Activator.initUMP()
            AdsManager.startAutoFill()
        }
        // Binds external callbacks to the looper of the thread calling init. A thread with none gets
        // a started callback thread, whose looper runs the callbacks posted by sendExternalCallback.
        if (Looper.myLooper() == null) externalCallbackThread = HandlerThread("ws-external-callback").apply { start() }
        externalCallbackHandler = (Looper.myLooper() ?: externalCallbackThread?.looper)?.let(::Handler) ?: Handler(Looper.getMainLooper())
    }

    private var externalCallbackThread: HandlerThread? = null
    private var externalCallbackHandler: Handler? = null

    /**
     * Exceptions thrown by the runnable are caught and logged, so one failing callback does not
     * propagate onto the handler's thread.
     */
    internal fun sendExternalCallback(runnable: Runnable) {
        externalCallbackHandler?.post {
            try {
                runnable.run()
            } catch (exception: Exception) {
                ExceptionUtils.logException("ws.app.sendExternalCallback", exception)
            }
        }
    }

    /**
     * The weak reference is set on resume and cleared on pause. Between those two events, and
     * after the activity is collected, the reflection lookup answers instead.
     */
    fun getCurrentActivity(): android.app.Activity? {
        val activity = currentActivity?.get()
        if (activity != null) return activity

        // 反射（Android 原生兜底）
        return getActivity()
    }

    /**
     * Defaults to true until startNetworkMonitor has written the flag.
     */
    fun isNetworkAvailable(): Boolean {
        return Settings.getBoolean(Settings.ID.NETWORK_STATUS.toString(), true)
    }

    class LifecycleCallbacks: android.app.Application.ActivityLifecycleCallbacks {

        override fun onActivityCreated(activity: android.app.Activity, savedInstanceState: Bundle?) {

        }

        override fun onActivityStarted(activity: android.app.Activity) {

        }

        override fun onActivityResumed(activity: android.app.Activity) {
            // 监听所有 Activity的resume 保存
            AppManager.currentActivity = WeakReference(activity)
            // Lets the ad request policy notify its listeners now that an activity is available.
            AdRequestPolicyRuntime.changed()

            Activator.initUMP()
            FirebaseManager.retryFetchIfNeeded()
            AdsManager.startAutoFill()
            // Adjust's activate event waits for the first resume.
            AdjustManager.hasFirstResumed = true
            AdjustManager.sendActivate()

            // The age-signal check runs once per process, 3 seconds after the first resume. If no
            // activity is present then, the flag resets so a later resume retries.
            if (hasCheckedAgeSignals == false) {
                hasCheckedAgeSignals = true
                Handler(Looper.getMainLooper()).postDelayed({
                    val currentActivity = AppManager.getCurrentActivity()
                    if (currentActivity != null) {
                        AgeSignalsManager.checkAgeSignals(currentActivity)
                    } else {
                        hasCheckedAgeSignals = false
                    }
                }, 3_000)
            }
        }

        override fun onActivityPaused(activity: android.app.Activity) {
            // 释放引用（暂停后不需要保存）
            AppManager.currentActivity = null

        }

        override fun onActivityStopped(activity: android.app.Activity) {

        }

        override fun onActivitySaveInstanceState(
            activity: android.app.Activity,
            outState: Bundle
        ) {

        }

        override fun onActivityDestroyed(activity: android.app.Activity) {

        }
    }

    private fun observeForegroundOpens() {
        // ProcessLifecycleOwner observers are added on the main thread, and the null check keeps
        // repeated init calls from registering a second observer.
        val observeOnMain = Runnable {
            if (openObserver != null) return@Runnable
            openObserver = AppOpenLifecycleObserver {
                MediaEventTrackManager.trackSourceEvent(
                    "ws_app_open",
                    JSONObject(),
                )
            }
            ProcessLifecycleOwner.get().lifecycle.addObserver(openObserver!!)
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            observeOnMain.run()
        } else {
            Handler(Looper.getMainLooper()).post(observeOnMain)
        }
    }

    private fun startNetworkMonitor() {
        // The request counts only Wi-Fi and cellular transports with internet capability. Events
        // on other transports never change the flag.
        val cm = application?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()

        // Stores the starting state before callbacks arrive. If the lookup throws, the flag falls
        // back to true.
        try {
            // 初始网络状态
            Log.d(ws.TAG, "AppManager.network=[${isInternetAvailable(application!!)}]")
            Settings.edit().putBoolean(Settings.ID.NETWORK_STATUS.toString(), isInternetAvailable(application!!)).apply()
        } catch (e: Exception) {
            Settings.edit().putBoolean(Settings.ID.NETWORK_STATUS.toString(), true).apply()
        }

        // Each available event sets the flag; a lost event clears it only when no other matching
        // network is still available.
        cm.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
            private val availableNetworks = mutableSetOf<Network>()

            override fun onAvailable(network: Network) {
                availableNetworks.add(network)
                Settings.edit().putBoolean(Settings.ID.NETWORK_STATUS.toString(), true).apply()
            }

            override fun onLost(network: Network) {
                availableNetworks.remove(network)
                Settings.edit().putBoolean(Settings.ID.NETWORK_STATUS.toString(), availableNetworks.isNotEmpty()).apply()
            }
        })
    }

    /**
     * Unlike the callback request, this check also treats Ethernet as connected. It returns false
     * when there is no active network or no capabilities.
     */
    private fun isInternetAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            else -> false
        }
    }

    /**
     * 通过反射从 ActivityThread 的 mActivities 中取第一个未暂停的 Activity 实例
     */
    private fun getActivity(): Activity? {
        // Walks the ActivityThread activity records and returns the activity of the first record
        // whose paused field is false. Any reflection failure leaves the result null.
        try {
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            val activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null)
            val activitiesField = activityThreadClass.getDeclaredField("mActivities")
            activitiesField.isAccessible = true

            @Suppress("UNCHECKED_CAST")
            val activities = activitiesField.get(activityThread) as Map<Any, Any>
            for (activityRecord in activities.values) {
                val activityRecordClass = activityRecord.javaClass
                val pausedField = activityRecordClass.getDeclaredField("paused")
                pausedField.isAccessible = true
                if (!pausedField.getBoolean(activityRecord)) {
                    val activityField = activityRecordClass.getDeclaredField("activity")
                    activityField.isAccessible = true
                    return activityField.get(activityRecord) as Activity
                }
            }
        } catch (e: Exception) {
            // 反射失败
        }
        return null
    }
}
