/*
 * Exercises the ws wrappers over ThinkingData's operations features: remote config fetching with
 * default values, and strategy results passed to a listener. When set, both listeners are given
 * the last known status or result. Each test unsets its listener in a finally block so later tests
 * get no callbacks. The strategy test reaches TDStrategy's private static triggerListener by
 * reflection and calls it directly with results for two app ids.
 */
package com.bribetec.wssdk.thinkingdata

import cn.thinkingdata.analytics.TDAnalytics
import cn.thinkingdata.strategy.TDStrategy
import com.bribetec.wssdk.OPSRemoteConfigFetchListener
import com.bribetec.wssdk.OPSStrategyResultListener
import com.bribetec.wssdk.ws
import com.obsalia.merge.fashion.romance.story.AppHarness
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ThinkingData ops remote config and strategy through ws. */
@RunWith(RobolectricTestRunner::class)
class ThinkingDataOpsTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = AppHarness.ensureServer()
    }

    /**
     * Lets start-up work finish first, including the first remote config fetch whose status is
     * replayed.
     */
    @Before fun settle() = AppHarness.idle()

    /**
     * Properties of the most recent recorded event with that name; throws if there is none.
     */
    private fun lastTd(name: String) = TDAnalytics.standInEvents().last { it.name == name }.properties

    @Test
    fun opsRemoteConfigFetchAndData() {
        val told = mutableListOf<String?>()
        ws.setOpsRemoteConfigFetchListener(object : OPSRemoteConfigFetchListener {
            override fun onFetchSuccess(statusData: String?) { told += statusData }
        })
        try {
            AppHarness.idle()
            // The start-up fetch's status is replayed to a new listener.
            assertEquals(1, told.size)

            ws.opsSetRemoteConfigDefaultValues("""{"t9_c":{"t9_t":"x","t9_o":{"a":1}}}""")
            // Bad JSON is ignored, and the defaults set just before stay in place.
            ws.opsSetRemoteConfigDefaultValues("""{"t9_c":""")
            assertEquals("x", ws.opsGetRemoteConfigAllData("t9_c", "t9_t"))
            // Values are looked up by config name and then key; an object value comes back as its
            // JSON text.
            assertEquals("""{"a":1}""", ws.opsGetRemoteConfigAllData("t9_c", "t9_o"))
            // A missing key or config name gives an empty string, not null.
            assertEquals("", ws.opsGetRemoteConfigAllData("t9_c", "t9_none"))
            assertEquals("", ws.opsGetRemoteConfigAllData("t9_none", "t9_t"))

            ws.opsFetchRemoteConfig()
            AppHarness.idle()
            assertEquals(2, told.size)
            // The second status is JSON that holds a config_count field.
            assertTrue(JSONObject(told[1]!!).has("config_count"))
            val event = lastTd("ws_app_remote_config_updated")
            assertEquals("TD", event.getString("platform"))
            assertEquals("update", event.getString("action"))
        } finally {
            ws.setOpsRemoteConfigFetchListener(null)
        }
        // With the listener cleared, another fetch adds no call.
        ws.opsFetchRemoteConfig()
        AppHarness.idle()
        assertEquals(2, told.size)
    }

    @Test
    fun opsStrategyResultReachesListener() {
        val told = mutableListOf<String?>()
        ws.setOpsStrategyResultListener(object : OPSStrategyResultListener {
            override fun onResult(resultJson: String?) { told += resultJson }
        })
        try {
            ws.opsFetchStrategy()
            // The stand-in has no strategy server: the test plays its trigger.
            val trigger = TDStrategy::class.java.getDeclaredField("triggerListener")
                .apply { isAccessible = true }.get(null) as TDStrategy.TDStrategyTriggerListener
            // Only a result whose app id matches is passed on, so this first trigger reaches no
            // listener.
            trigger.onTrigger(TDStrategy.TriggerResult("other_app", "t9_other", "push", "p0", null, null, null))
            trigger.onTrigger(TDStrategy.TriggerResult("standin_td_app_id", "t9_task", "push", "p1",
                JSONObject("""{"a":1}"""), null, null))
            AppHarness.idle()
            assertEquals(1, told.size)
            val result = JSONObject(told[0]!!)
            assertEquals("t9_task", result.getString("taskId"))
            assertEquals("""{"a":1}""", result.getString("jsonContent"))
            // The absent user params come back as an empty string in the result JSON.
            assertEquals("", result.getString("jsonUserParams"))
            assertEquals("t9_task", lastTd("ws_app_strategy_triggered").getString("taskId"))

            // A listener set later gets the last result.
            val late = mutableListOf<String?>()
            ws.setOpsStrategyResultListener(object : OPSStrategyResultListener {
                override fun onResult(resultJson: String?) { late += resultJson }
            })
            AppHarness.idle()
            // The late listener is given the same single result.
            assertEquals(told, late)
        } finally {
            ws.setOpsStrategyResultListener(null)
        }
    }
}
