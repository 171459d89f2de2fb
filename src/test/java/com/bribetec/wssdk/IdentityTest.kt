/*
 * Tests of the ws identity calls and user-property listeners, checking results through
 * ThinkingData's recorded account, events and user properties and through Settings. Each test
 * undoes its changes in finally, by logging out or removing listeners and restoring the saved
 * setting, so later tests start from the same state.
 */
package com.bribetec.wssdk

import cn.thinkingdata.analytics.TDAnalytics
import com.bribetec.wssdk.base.Settings
import com.obsalia.merge.fashion.romance.story.AppHarness
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Account identity and user properties through ws. */
@RunWith(RobolectricTestRunner::class)
class IdentityTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = AppHarness.ensureServer()
    }

    @Before fun settle() = AppHarness.idle()

    /**
     * Builds a listener that appends each changedKeys list to into, so a test can inspect every
     * notification in order.
     */
    private fun recorder(into: MutableList<List<String>>) = object : UserPropertyChangedListener {
        override fun onUserPropertyChanged(changedKeys: List<String>) { into += changedKeys }
    }

    @Test
    fun loginLogoutAndIds() {
        assertTrue(ws.distinctId.isNotBlank() && ws.deviceId.isNotBlank())
        assertEquals(TDAnalytics.getDistinctId(), ws.distinctId)
        // distinctId matches ThinkingData's own id and must differ from deviceId, so the two
        // cannot be mixed up.
        assertNotEquals(ws.distinctId, ws.deviceId)

        ws.login("t9_account")
        try {
            assertEquals("t9_account", ws.getUserId())
            assertEquals("t9_account", TDAnalytics.standInAccountId())
            // login also records a ws_app_user_login_id_changed event with its change time, and
            // game events logged afterwards carry the account id.
            val changed = TDAnalytics.standInEvents().last { it.name == "ws_app_user_login_id_changed" }
            assertTrue(changed.properties.has("app_user_login_id_changed_at"))
            ws.logEvent("game_app_t9_logged_in", "{}")
            assertEquals("t9_account", TDAnalytics.standInEvents().last { it.name == "game_app_t9_logged_in" }.accountId)
        } finally {
            ws.logout()
        }
        // After logout the user id is an empty string, not null, while ThinkingData's account id
        // is cleared to null.
        assertEquals("", ws.getUserId())
        assertNull(TDAnalytics.standInAccountId())
    }

    @Test
    fun userPropertiesAndChangeListeners() {
        // The property is driven through its Settings key; saved lets finally restore whatever
        // value was there before.
        val key = Settings.ID.ATTRIBUTION_INSTALL_CAMPAIGN.toString()
        val saved = Settings.getString(key)
        val all = mutableListOf<List<String>>()
        val onlyEcpm = mutableListOf<List<String>>()
        val allListener = recorder(all)
        val ecpmListener = recorder(onlyEcpm)
        val late = mutableListOf<List<String>>()
        val lateListener = recorder(late)
        // A null key list subscribes to every property, while a list limits the listener to those
        // keys.
        ws.addUserPropertyChangedListener(null, allListener)
        ws.addUserPropertyChangedListener(listOf("first_ecpm"), ecpmListener)
        try {
            // Idling first lets any notifications from registration arrive, and the clears drop
            // them so only the change below is counted.
            AppHarness.idle()
            all.clear()
            onlyEcpm.clear()
            // Writing the Settings value directly is enough to notify listeners, under the
            // property name install_campaign.
            Settings.putString(key, "t9_campaign")
            AppHarness.idle()
            assertTrue(all.flatten().contains("install_campaign"))
            assertFalse(onlyEcpm.flatten().contains("install_campaign"))
            assertEquals("t9_campaign", JSONObject(ws.getAllUserProperty()).getString("install_campaign"))

            // A listener added later is told at once of the values already there.
            ws.addUserPropertyChangedListener(listOf("install_campaign"), lateListener)
            AppHarness.idle()
            assertEquals(listOf("install_campaign"), late.flatten())

            ws.removeUserPropertyChangedListener(allListener)
            all.clear()
            Settings.putString(key, "t9_campaign_2")
            AppHarness.idle()
            // The removed listener hears nothing, while lateListener now holds two entries: one
            // from registration and one for this change.
            assertTrue(all.isEmpty())
            assertEquals(2, late.size)
        } finally {
            ws.removeUserPropertyChangedListener(allListener)
            ws.removeUserPropertyChangedListener(ecpmListener)
            ws.removeUserPropertyChangedListener(lateListener)
            Settings.putString(key, saved)
            AppHarness.idle()
        }
    }
}
