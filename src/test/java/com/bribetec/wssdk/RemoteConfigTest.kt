/*
 * Tests the WS remote config lookup, which takes each key from ThinkingData ops values first, then
 * Firebase values, then game defaults, and also the Firebase Remote Config getters and listener.
 * publish pushes values into the recorded Firebase instance and idles so the update is handled
 * before assertions. The After method clears Firebase values and WS defaults so each test starts
 * with neither.
 */
package com.bribetec.wssdk

import android.content.ContextWrapper
import android.content.res.AssetManager
import cn.thinkingdata.analytics.TDAnalytics
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.ConfigManager.WSRemoteConfigSnapshot
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obsalia.merge.fashion.romance.story.AppHarness
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** WS remote config (asset, Firebase, ThinkingData, defaults) and Firebase Remote Config through ws. */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = AppHarness.ensureServer()
    }

    @Before fun settle() = AppHarness.idle()

    @After
    fun reset() {
        publish(emptyMap())
        ws.setWSRemoteConfigDefaults("{}")
    }

    private fun publish(values: Map<String, String>) {
        FirebaseRemoteConfig.getInstance().standInPublish(values)
        AppHarness.idle()
    }

    @Test
    fun wsRemoteConfigGettersReadDefaults() {
        // Defaults may hold strings, numbers and objects; each typed getter converts the value it
        // finds.
        assertTrue(ws.setWSRemoteConfigDefaults("""{"t9_g_s":"def","t9_g_b":"true","t9_g_l":2.9,"t9_g_d":"1.5","t9_g_o":{"a":1}}"""))
        assertEquals("def", ws.getWSRemoteConfigStringValue("t9_g_s"))
        // An object value is returned as its JSON text.
        assertEquals("""{"a":1}""", ws.getWSRemoteConfigStringValue("t9_g_o"))
        assertTrue(ws.getWSRemoteConfigBoolValue("t9_g_b"))
        // 2.9 read as a long gives 2, truncated rather than rounded.
        assertEquals(2L, ws.getWSRemoteConfigLongValue("t9_g_l"))
        assertEquals(1.5, ws.getWSRemoteConfigDoubleValue("t9_g_d"), 0.0)
        // A missing key gives an empty string, not null.
        assertEquals("", ws.getWSRemoteConfigStringValue("t9_g_missing"))
    }

    @Test
    fun wsRemoteConfigPrecedence() {
        ws.setWSRemoteConfigDefaults("""{"t9_s":"def","t9_n":5,"t9_e":"def_e"}""")
        // A malformed or blank set is refused and keeps the defaults.
        assertFalse(ws.setWSRemoteConfigDefaults("{oops"))
        assertFalse(ws.setWSRemoteConfigDefaults(" "))
        assertEquals("def", ws.getWSRemoteConfigStringValue("t9_s"))

        publish(mapOf("t9_s" to "fb", "t9_n" to "abc"))
        assertEquals("fb", ws.getWSRemoteConfigStringValue("t9_s"))
        // An unparsable Firebase value falls back to the default.
        assertEquals(5L, ws.getWSRemoteConfigLongValue("t9_n"))

        // Ops values are wrapped as key to {key: value}: t9_s overrides Firebase, t9_cfg is a
        // group, t9_e holds an empty array and t9_arr holds a list whose order is checked below.
        ws.opsSetRemoteConfigDefaultValues("""{"t9_s":{"t9_s":"td"},"t9_cfg":{"t9_k":"in_cfg"},"t9_e":{"t9_e":[]},
            "t9_arr":{"t9_arr":[{"n":1},{"n":2,"config_priority":"3"}]}}""")
        assertEquals("td", ws.getWSRemoteConfigStringValue("t9_s"))
        // The second argument names the group, so t9_k is looked up inside t9_cfg.
        assertEquals("in_cfg", ws.getWSRemoteConfigStringValue("t9_k", "t9_cfg"))
        // An empty array from ops counts as no value, so t9_e falls through to the default;
        // Firebase has no t9_e here.
        assertEquals("def_e", ws.getWSRemoteConfigStringValue("t9_e"))
        // The entry with config_priority "3" is moved ahead of the one without a priority, and the
        // priority given as a string is accepted.
        assertEquals("""[{"n":2,"config_priority":"3"},{"n":1}]""", ws.getWSRemoteConfigStringValue("t9_arr"))

        // ad_request_policy: only a Firebase {"enabled":false} overrides ThinkingData.
        val off = """{"enabled":false}"""
        // Firebase's object wins over the ThinkingData value only because enabled is the boolean
        // false; the next line shows that the string "false" leaves the source TD.
        assertEquals(WSRemoteConfigSnapshot(off, "firebase"),
            ConfigManager.resolveWSRemoteConfigSnapshot("ad_request_policy", "td", off, "", ""))
        assertEquals("TD", ConfigManager.resolveWSRemoteConfigSnapshot("ad_request_policy", "td", """{"enabled":"false"}""", "", "").source)
        // A blank array in the first value slot counts as empty, and with the next slot empty too
        // the result is the default d.
        assertEquals(WSRemoteConfigSnapshot("d", "default"), ConfigManager.resolveWSRemoteConfigSnapshot("k", " [] ", "", "d", "x"))
    }

    @Test
    fun thinkingDataFetchTakesTheSnapshot() {
        ws.opsSetRemoteConfigDefaultValues("""{"t9_snap":{"t9_snap":"v1"}}""")
        ws.opsFetchRemoteConfig()
        AppHarness.idle()
        // After a fetch the snapshot holds the ops value v1 with source TD.
        assertEquals(WSRemoteConfigSnapshot("v1", "TD"), ConfigManager.getWSRemoteConfigSnapshot("t9_snap"))

        // The snapshot changes only on a fetch, and lapses when the user changes.
        ws.opsSetRemoteConfigDefaultValues("""{"t9_snap":{"t9_snap":"v2"}}""")
        assertEquals("v1", ConfigManager.getWSRemoteConfigSnapshot("t9_snap").value)
        ws.login("t9_snap_account")
        try {
            // Logging in a new account empties the snapshot, with reason td_pending, until the
            // next fetch.
            assertEquals(WSRemoteConfigSnapshot("", "none", "td_pending"), ConfigManager.getWSRemoteConfigSnapshot("t9_snap"))
            ws.opsFetchRemoteConfig()
            AppHarness.idle()
            assertEquals(WSRemoteConfigSnapshot("v2", "TD"), ConfigManager.getWSRemoteConfigSnapshot("t9_snap"))
            // A key the fetch did not supply reports reason td_empty.
            assertEquals("td_empty", ConfigManager.getWSRemoteConfigSnapshot("t9_none").reason)
        } finally {
            ws.logout()
        }
    }

    @Test
    fun remoteConfigListenerToldOnEachUpdate() {
        val told = AtomicInteger()
        // Registering after the start-up fetch has succeeded calls the listener once right away.
        ws.setRemoteConfigListener(object : RemoteConfigListener {
            override fun onRemoteConfigUpdated() { told.incrementAndGet() }
        })
        AppHarness.idle()
        val before = TDAnalytics.standInEvents().size
        // The start-up fetch has succeeded, so the listener is told at once.
        assertEquals(1, told.get())

        publish(mapOf("t9_l" to "7", "t9_b" to "true", "t9_d" to "2.5", "t9_s" to "x", "server_address" to "http://t9"))
        // Each publish counts as one more update and also records a ws_app_remote_config_updated
        // ThinkingData event with platform firebase.
        assertEquals(2, told.get())
        assertEquals(7L, ws.getRemoteConfigLongValue("t9_l"))
        assertTrue(ws.getRemoteConfigBoolValue("t9_b"))
        assertEquals(2.5, ws.getRemoteConfigDoubleValue("t9_d"), 0.0)
        assertEquals("x", ws.getRemoteConfigStringValue("t9_s"))
        assertTrue(TDAnalytics.standInEvents().drop(before).any {
            it.name == "ws_app_remote_config_updated" && it.properties.getString("platform") == "firebase"
        })
        // ws_config.json's values come before Firebase's; unknown keys give empty values.
        assertEquals("http://127.0.0.1:18080", ws.getRemoteConfigStringValue("server_address"))
        assertEquals("", ws.getRemoteConfigStringValue("t9_missing"))
        // The typed getters read a missing key as 0 and false.
        assertEquals(0L, ws.getRemoteConfigLongValue("t9_missing"))
        assertFalse(ws.getRemoteConfigBoolValue("t9_missing"))
    }

    @Test
    fun assetGroupsMayLeaveKeysOut() {
        // Only tokens and values the shipped asset already holds, with the optional keys left out.
        val json = """{"adjust":{"adjust_event_token_t21":"t21_token"},"thinkingdata":{"td_app_property_prefix":""},
            "base":{"ads_applovin_sdk_key":"standin_sdk_key"}}"""
        // Builds a temporary apk holding only a ws_config.json asset, so ConfigManager.init can be
        // run on a reduced asset set.
        val apk = File.createTempFile("t21-config", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/ws_config.json"))
            it.write(json.toByteArray())
        }
        // AssetManager's constructor and addAssetPath are not public in the SDK, so they are
        // reached by reflection to load the temporary apk's assets.
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        // The wrapper returns this asset set while keeping the real application for everything
        // else.
        val context = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getAssets() = assets
        }

        ConfigManager.init(context)
        assertEquals("t21_token", ConfigManager.getString("adjust_event_token_t21"))
        // SERVER_ADDRESS is absent from this file yet still resolves, while the token comes from
        // the reduced file.
        assertEquals("http://127.0.0.1:18080", ConfigManager.getString(ConfigManager.SERVER_ADDRESS))
    }
}
