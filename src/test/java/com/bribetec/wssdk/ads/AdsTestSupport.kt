package com.bribetec.wssdk.ads

import android.app.Activity
import android.app.Application
import cn.thinkingdata.analytics.TDAnalytics
import com.applovin.sdk.AppLovinSdk
import com.bribetec.wssdk.base.AppManager
import com.obsalia.merge.fashion.romance.story.AppHarness
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment

/** Shared by the ads tests (not a test): the start as the game meets it, a recording AdsListener, event readers. */
internal object AdsTestSupport {

    /** Launches MainActivity and waits until MAX has started and the probe gate is open. */
    fun startAds(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val activity = AppHarness.launchMainActivity(app).get()
        val sdkApp = AppManager.application!!
        // ws.init runs once per JVM, with the Application of the first test: that Application hears this
        // activity's resume, as the one Application of a device does (AppManager's callbacks, MAX's deferred start).
        if (sdkApp !== app) {
            Application::class.java.getDeclaredMethod("dispatchActivityResumed", Activity::class.java)
                .apply { isAccessible = true }.invoke(sdkApp, activity)
        }
        assertTrue("MAX started, probe open", AppHarness.waitFor({
            AppLovinSdk.getInstance(sdkApp).isInitialized && !AdProbeManager.isBlocking()
        }, 5_000))
        return activity
    }

    fun run(ms: Long) = AppHarness.runMainLooper(ms)

    /** Runs the main looper, its clock moving with real time, until the condition holds or ms have passed. */
    fun waitFor(ms: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            run(40)
        }
        return true
    }

    /** ThinkingData events of this name, for this tuId when given. */
    fun td(name: String, tu: String? = null): List<JSONObject> = TDAnalytics.standInEvents()
        .filter { it.name == name && (tu == null || it.properties.optString("ad_tu_id") == tu) }
        .map { it.properties }

    class Recorder : AdsListener {
        val events = CopyOnWriteArrayList<String>()
        val details = CopyOnWriteArrayList<Triple<String, String, JSONObject>>()
        fun has(event: String) = event in events
        fun count(event: String) = events.count { it == event }
        override fun onAdInitialized() { events += "init" }
        override fun onAdLoaded(tuId: String) { events += "loaded:$tuId" }
        override fun onAdLoadFailed(tuId: String) { events += "loadFailed:$tuId" }
        override fun onAdShown(tuId: String) { events += "shown:$tuId" }
        override fun onAdShowFailed(tuId: String) { events += "showFailed:$tuId" }
        override fun onAdClosed(tuId: String) { events += "closed:$tuId" }
        override fun onAdClicked(tuId: String) { events += "clicked:$tuId" }
        override fun onUserRewarded(tuId: String) { events += "rewarded:$tuId" }
        override fun onAdCallbackDetail(tuId: String, state: String, detailJson: String) {
            details += Triple(tuId, state, JSONObject(detailJson))
        }
    }

    /** A listener for waterfalls a test drives itself; the recorded results are read by the test. */
    class Sink : InternalAdsListener {
        val events = CopyOnWriteArrayList<String>()
        override fun onAdLoaded(adInfo: AdInfo) { events += "loaded" }
        override fun onAdLoadFailed(adInfo: AdInfo) { events += "loadFailed" }
        override fun onAdShown(adInfo: AdInfo) { events += "shown" }
        override fun onAdShowFailed(adInfo: AdInfo) { events += "showFailed" }
        override fun onAdClosed(adInfo: AdInfo) { events += "closed" }
        override fun onAdClicked(adInfo: AdInfo) { events += "clicked" }
        override fun onUserRewarded(adInfo: AdInfo) { events += "rewarded" }
        override fun onAdRevenuePaid(adInfo: AdInfo) { events += "paid" }
    }
}
