/*
 * Robolectric tests that drive the public ws calls and check what reaches the recorded Firebase
 * and ThinkingData events and user properties, the log under ws.TAG, and the AppLovin event
 * service. AppHarness.ensureServer runs once per class and AppHarness.idle before each test.
 * Recorded events are never cleared here, so the helpers filter by event name and each test uses
 * names of its own with a t9 part.
 */
package com.bribetec.wssdk

import android.util.Log
import cn.thinkingdata.analytics.TDAnalytics
import com.applovin.sdk.AppLovinSdk
import com.bribetec.wssdk.base.AppManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.obsalia.merge.fashion.romance.story.AppHarness
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Game events and properties through ws: Firebase Analytics, ThinkingData, media event rules. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = AppHarness.ensureServer()
    }

    @Before fun settle() = AppHarness.idle()

    /**
     * All recorded ThinkingData events with this name, in list order; fb does the same for
     * Firebase.
     */
    private fun td(name: String) = TDAnalytics.standInEvents().filter { it.name == name }
    private fun fb(name: String) = FirebaseAnalytics.standInEvents().filter { it.name == name }
    /**
     * True only when an ERROR-level entry under ws.TAG has exactly this message, so a different
     * wording or level does not count.
     */
    private fun errorLogged(msg: String) =
        ShadowLog.getLogsForTag(ws.TAG).any { it.type == Log.ERROR && it.msg == msg }

    @Test
    fun logEventSendsScalarsToFirebaseAndWholeJsonToThinkingData() {
        // The params mix string, int, double, boolean, array and object values to show how each
        // destination treats them.
        ws.logEvent("game_app_t9_evt", """{"s":"a","i":1,"d":1.5,"b":true,"arr":[1],"obj":{"x":1}}""")

        val params = fb("game_app_t9_evt").single().params
        // Firebase keeps only the four scalar keys and drops the array and object, while
        // ThinkingData receives all six, with nested values intact.
        assertEquals(setOf("s", "i", "d", "b"), params.keySet())
        assertEquals(1, params.getInt("i"))
        assertTrue(params.getBoolean("b"))
        val props = td("game_app_t9_evt").single().properties
        assertEquals("[1]", props.get("arr").toString())
        assertEquals(1, props.getJSONObject("obj").getInt("x"))
        assertEquals(1.5, props.getDouble("d"), 0.0)
    }

    @Test
    fun eventNameAndJsonRules() {
        // An empty name is dropped by both calls, shown by finding no event recorded under the
        // empty name.
        ws.logEvent("", "{}")
        ws.logInternalEvent("", "{}")
        assertTrue(fb("").isEmpty() && td("").isEmpty())

        // Malformed JSON sends nothing to either destination and logs the fixed message that
        // errorLogged matches.
        ws.logEvent("game_app_t9_bad", "{oops")
        assertTrue(fb("game_app_t9_bad").isEmpty() && td("game_app_t9_bad").isEmpty())
        assertTrue(errorLogged("logEvent: error"))

        // Without the game_app_ prefix only Firebase gets it; blank params are an empty object.
        ws.logEvent("t9_plain", " ")
        assertTrue(fb("t9_plain").single().params.isEmpty)
        assertTrue(td("t9_plain").isEmpty())

        // Internal events with the ws_app_ prefix go only to ThinkingData, the reverse of a game
        // event without the game_app_ prefix.
        ws.logInternalEvent("ws_app_t9_int", """{"k":[1,2]}""")
        assertEquals(2, td("ws_app_t9_int").single().properties.getJSONArray("k").length())
        assertTrue(fb("ws_app_t9_int").isEmpty())
        // An internal event without the prefix, or with bad JSON, is dropped; the bad JSON also
        // logs an error.
        ws.logInternalEvent("t9_int", "{}")
        ws.logInternalEvent("ws_app_t9_int_bad", "[")
        assertTrue(td("t9_int").isEmpty() && td("ws_app_t9_int_bad").isEmpty())
        assertTrue(errorLogged("logInternalEvent: error"))
    }

    @Test
    fun superPropertiesStaticAndDynamic() {
        ws.setLogStaticSuperProperty("""{"t9_static":"s"}""")
        // The empty string set second does not remove t9_static, since both events below still
        // carry it.
        ws.setLogStaticSuperProperty("")
        // dynamic is a var read by the handler on each event, so changing it between the two
        // logEvent calls changes what the second event gets.
        var dynamic: String? = """{"t9_dyn":1}"""
        ws.setLogDataHandler(object : ExternalDataHandler {
            override fun getDynamicSuperProperties() = dynamic
        })
        try {
            ws.logEvent("game_app_t9_props", "{}")
            dynamic = "not json"
            ws.logEvent("game_app_t9_props", "{}")
        } finally {
            // The finally puts in a handler returning null so later tests do not see this one's
            // property.
            ws.setLogDataHandler(object : ExternalDataHandler {
                override fun getDynamicSuperProperties(): String? = null
            })
        }
        // Destructuring needs at least two events; the name is used only here, so there are
        // exactly two, the first with and the second without the dynamic key.
        val (first, second) = td("game_app_t9_props").map { it.properties }
        for (p in listOf(first, second)) {
            assertEquals("s", p.getString("t9_static"))
            // sdk_version and ts_since_launch appear on both events, even the one whose handler
            // JSON failed to parse.
            assertEquals(ws.version, p.getString("sdk_version"))
            assertTrue(p.has("ts_since_launch"))
        }
        assertEquals(1, first.getInt("t9_dyn"))
        // A handler that gives malformed JSON leaves only the SDK's own dynamic property.
        assertFalse(second.has("t9_dyn"))
    }

    @Test
    fun userPropertyReachesThinkingData() {
        ws.setLogUserProperty("""{"t9_u":1}""")
        assertEquals(1, TDAnalytics.standInUserProperties().getInt("t9_u"))
        // Setting the same key again overwrites the value rather than keeping the first one.
        ws.setLogUserProperty("""{"t9_u":2}""")
        assertEquals(2, TDAnalytics.standInUserProperties().getInt("t9_u"))
    }

    @Test
    fun firebaseUserPropertyOnlyForWhitelistedNames() {
        // ws_config.json's firebase_user_property lists standin_user_group and standin_user_tier.
        ws.setFirebaseUserProperty("standin_user_group", "v")
        ws.setFirebaseUserProperty("t9_unlisted", "v")
        // An empty name is refused too, like an unlisted one.
        ws.setFirebaseUserProperty("", "v")
        assertEquals("v", FirebaseAnalytics.standInUserProperties()["standin_user_group"])
        assertNull(FirebaseAnalytics.standInUserProperties()["t9_unlisted"])
        assertNull(FirebaseAnalytics.standInUserProperties()[""])
    }

    @Test
    fun mediaRulesForwardMatchingEventsToAppLovin() {
        // One rule maps game_app_t9_level to the AppLovin event level_start when level is at least
        // 2, copying level into value as a number.
        val rule = """{"schema_version":1,"enabled":true,"rules":[{"id":"t9","source_event":"game_app_t9_level",
            "conditions":[{"field":"level","op":"gte","value":2}],
            "outputs":[{"destination":"applovin","event":"level_start","parameters":{"value":{"from":"level","transform":"number"}}}]}]}"""
        val events = AppLovinSdk.getInstance(AppManager.application!!).eventService
        // The service is shared across tests, so only events added after this count are compared.
        val before = events.trackedEvents.size
        // The rule is applied asynchronously, so the test waits up to 5 seconds for the accepted
        // log before logging any event.
        ws.opsSetRemoteConfigDefaultValues("""{"media_event_track_config":{"media_event_track_config":$rule}}""")
        try {
            assertTrue(AppHarness.waitFor({
                ShadowLog.getLogsForTag(ws.TAG).any { it.msg.startsWith("MediaEventTrackManager config accepted") }
            }, 5_000))
            // level 1 fails the gte 2 condition; 3.0 passes and arrives as value=3, so the number
            // transform drops the trailing .0.
            ws.logEvent("game_app_t9_level", """{"level":1}""")
            ws.logEvent("game_app_t9_level", """{"level":3.0}""")
            assertTrue(AppHarness.waitFor({ events.trackedEvents.size > before }, 5_000))
            // Running the main looper a further 200 ms gives any stray extra event time to appear
            // before the exact list is checked.
            AppHarness.runMainLooper(200)
            assertEquals(listOf("level_start {value=3}"), events.trackedEvents.drop(before))
        } finally {
            // Setting the inner value to null removes the rule so events from later tests are not
            // forwarded.
            ws.opsSetRemoteConfigDefaultValues("""{"media_event_track_config":{"media_event_track_config":null}}""")
        }
    }
}
