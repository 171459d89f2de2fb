/*
 * Checks which ThinkingData events SamplingHandler keeps: a per-user score in Settings is compared
 * with each config entry's sampling_rate, a keep list overrides sampling, and a whitelist keeps
 * game events. Each test replaces the DATA_SAMPLING_CONFIG entry in ConfigManager's private value
 * map by reflection and calls updateSamplingConfig. It then logs events through ws and counts the
 * events TDAnalytics recorded after the mark taken in save(). save and restore keep the asset
 * entry and the three Settings values, so the tests leave no trace.
 */
package com.bribetec.wssdk.thinkingdata

import cn.thinkingdata.analytics.TDAnalytics
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.ws
import com.obsalia.merge.fashion.romance.story.AppHarness
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which events ThinkingData keeps: the per-user score, the sampling config and the whitelist. */
@RunWith(RobolectricTestRunner::class)
class SamplingHandlerTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = AppHarness.ensureServer()

        private val SCORE = Settings.ID.DATA_SAMPLING_SCORE.toString()
        private val WHITELIST = Settings.ID.DATA_SAMPLING_WHITELIST.toString()
        private val TRACKED = Settings.ID.DATA_SAMPLING_WHITELIST_ADD_EVENT_TRACKED.toString()
    }

    // The sampling config is read from ws_config.json before Firebase, so the test swaps the asset's value.
    @Suppress("UNCHECKED_CAST")
    private val assetValues = ConfigManager::class.java.getDeclaredField("configValueMap")
        .apply { isAccessible = true }.get(null) as MutableMap<String, Any>
    /**
     * The asset entry before the test, or null when there was none, so restore either removes it
     * or puts it back.
     */
    private var assetConfig: Any? = null
    /**
     * Score and whitelist flags before the test; a null score means the key was unset.
     */
    private var saved = emptyMap<String, Any?>()
    /**
     * Count of recorded events at the start of the test; kept() looks only past it.
     */
    private var base = 0

    @Before
    fun save() {
        AppHarness.idle()
        assetConfig = assetValues[ConfigManager.DATA_SAMPLING_CONFIG]
        saved = prefs()
        base = TDAnalytics.standInEvents().size
        // Clears both whitelist flags so that an earlier whitelist test does not keep sampled game
        // events here.
        Settings.edit().putBoolean(WHITELIST, false).putBoolean(TRACKED, false).apply()
    }

    @After
    fun restore() {
        assetConfig.let { if (it == null) assetValues.remove(ConfigManager.DATA_SAMPLING_CONFIG) else assetValues[ConfigManager.DATA_SAMPLING_CONFIG] = it }
        val editor = Settings.edit()
        for ((key, value) in saved) {
            when (value) {
                // Restores each saved key by its type; a null score removes the key.
                null -> editor.remove(key)
                is Float -> editor.putFloat(key, value)
                is Boolean -> editor.putBoolean(key, value)
            }
        }
        editor.apply()
        // Re-reads the config so later tests see the restored sampling.
        SamplingHandler.updateSamplingConfig()
    }

    private fun prefs(): Map<String, *> = listOf(SCORE, WHITELIST, TRACKED).associateWith {
        // NaN marks a missing score, since getFloat needs a default, and is turned into null.
        if (it == SCORE) Settings.getFloat(it, Float.NaN).takeUnless { v -> v.isNaN() }
        else Settings.getBoolean(it, false)
    }

    private fun kept(name: String) = TDAnalytics.standInEvents().drop(base).count { it.name == name }

    private fun configure(score: Float) {
        Settings.putFloat(SCORE, score)
        assetValues[ConfigManager.DATA_SAMPLING_CONFIG] = """{"version":7,"config_list":[
            {"name":"game_event","sampling_rate":0.3,"keep_event_list":["game_app_t9_keep"],"sampling_event_prefix":"game_app_t9"},
            {"name":"sdk_event","sampling_rate":0.9,"sampling_event_list":["ws_app_t9_s"]},
            {"name":"rare","sampling_rate":0.1,"sampling_event_prefix":"ws_app_t9_rare"}]}"""
        SamplingHandler.updateSamplingConfig()
    }

    @Test
    fun scoreAgainstRateDecidesAndKeepListWins() {
        // At score 0.5 an event is kept when its rate is above the score: game_app_t9_x is under
        // 0.3 and dropped, ws_app_t9_s is under 0.9 and kept, ws_app_t9_rare is under 0.1 and
        // dropped, and game_app_t9_keep wins through the keep list.
        configure(0.5f)
        ws.logEvent("game_app_t9_x", "{}")
        ws.logEvent("game_app_t9_keep", "{}")
        // game_app_other_t9 matches no prefix or list, so it is not sampled.
        ws.logEvent("game_app_other_t9", "{}")
        ws.logInternalEvent("ws_app_t9_s", "{}")
        ws.logInternalEvent("ws_app_t9_rare", "{}")
        assertEquals(0, kept("game_app_t9_x"))
        assertEquals(1, kept("game_app_t9_keep"))
        assertEquals(1, kept("game_app_other_t9"))
        assertEquals(1, kept("ws_app_t9_s"))
        assertEquals(0, kept("ws_app_t9_rare"))
        // The config's version and rates and the score become super properties.
        val props = TDAnalytics.standInEvents().last { it.name == "game_app_t9_keep" }.properties
        assertEquals(7, props.getInt("sampling_version_code"))
        assertEquals(0.3, props.getDouble("sampling_rate_game"), 1e-6)
        assertEquals(0.5, props.getDouble("sampling_score"), 1e-6)

        // At score 0.2 the same event passes the 0.3 rate.
        configure(0.2f)
        ws.logEvent("game_app_t9_x", "{}")
        assertEquals(1, kept("game_app_t9_x"))
    }

    @Test
    fun scoreOutOfRangeIsMadeFromDistinctId() {
        configure(-1f)
        // An out-of-range score is rebuilt from the distinct id's hash: absolute value mod 10000,
        // divided by 10000. For example, a hash of -123456 gives 3456 / 10000 = 0.3456.
        val expected = abs(TDAnalytics.getDistinctId().hashCode().toLong()) % 10000 / 10000f
        assertEquals(expected, Settings.getFloat(SCORE, -1f), 0f)
    }

    @Test
    fun whitelistKeepsGameEventsOnlyAndIsTrackedOnce() {
        configure(0.5f)
        // The same reason twice; only one whitelist-add event may be tracked.
        ws.addCurrentUserToSamplingWhitelist("t9_reason")
        ws.addCurrentUserToSamplingWhitelist("t9_reason")
        ws.logEvent("game_app_t9_x", "{}")
        // The whitelist keeps game events but not SDK internal ones, so ws_app_t9_rare is still
        // dropped.
        ws.logInternalEvent("ws_app_t9_rare", "{}")
        assertEquals(1, kept("game_app_t9_x"))
        assertEquals(0, kept("ws_app_t9_rare"))
        val adds = TDAnalytics.standInEvents().drop(base).filter {
            it.name == "ws_app_sampling_whitelist_add" && it.properties.optString("reason") == "t9_reason"
        }
        assertEquals(1, adds.size)
        assertTrue(Settings.getBoolean(WHITELIST, false))
    }
}
