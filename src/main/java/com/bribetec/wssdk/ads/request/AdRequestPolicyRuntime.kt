/*
 * Tracks which ad types currently have an enabled request policy, and while at least one does,
 * notifies registered listeners on the main looper at every wall-clock minute boundary, but only
 * when an activity is present. Remote-config updates and activity resumes (through changed) also
 * trigger notifications. evaluate reads the policy and config snapshots and resets per-identity
 * state whenever the remote-config identity changes. Its result feeds activeTypes, which drives
 * the tick. It also remembers the last assigned group per ad type. Notifications always run
 * through the single main-thread handler.
 */
package com.bribetec.wssdk.ads.request

import android.os.Handler
import android.os.Looper

import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.base.UserPropertyManager

internal object AdRequestPolicyRuntime {
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<() -> Unit>()
    private var started = false
    private var active = false
    private var identity = ""
    private val activeTypes = linkedSetOf<String>()
    private val assignedGroups = mutableMapOf<String, String>()
    /**
     * Reposts itself after each run, so ticking continues until updateActive turns active off and
     * scheduleTick removes the callback.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!active) return
            if (AppManager.getCurrentActivity() != null) notifyChanged()
            scheduleTick()
        }
    }

    fun identityScope(): String = checkIdentity()
    /**
     * Only the first call hooks the remote-config update listener, so repeated addListener calls
     * never stack duplicate config hooks.
     */
    fun addListener(listener: () -> Unit) {
        listeners += listener
        if (started) return
        started = true
        ConfigManager.addWSRemoteConfigUpdateListener { handler.post(::notifyChanged) }
    }
    /**
     * Checks active again inside the posted block because an evaluate between posting and running
     * can clear the last active type.
     */
    fun changed() {
        if (!active) return
        handler.post {
            if (active) notifyChanged()
        }
    }

    /**
     * When the identity changes, for example from "a" to "b", group memory and active types are
     * dropped, so ticking stops until evaluate reactivates an ad type under the new identity.
     */
    private fun checkIdentity(): String = ConfigManager.wsRemoteConfigIdentity().also {
        if (it == identity) return@also
        identity = it
        assignedGroups.clear()
        activeTypes.clear()
        updateActive()
    }

    fun evaluate(adType: String, baseMax: Int): AdRequestPolicy.Decision {
        val policy = ConfigManager.getWSRemoteConfigSnapshot("ad_request_policy")
        // A disabled policy clears every active type, which stops the tick. It is evaluated with
        // an empty config, empty identity, null level and days, and time 0.
        if (!AdRequestPolicy.isEnabled(policy.value)) {
            activeTypes.clear()
            updateActive()
            return AdRequestPolicy.evaluate(policy.value, "", AdRequestPolicy.Context(adType, "", null, null, 0L), baseMax)
                .copy(source = policy.source)
        }
        val identity = checkIdentity()
        val now = System.currentTimeMillis()
        val config = ConfigManager.getWSRemoteConfigSnapshot("ad_request_config")
        val days = AdRequestPolicy.activationDays(
            Settings.getLong(Settings.ID.ACTIVATION_FIRST_TIMESTAMP.toString()),
            now,
        )
        val result = AdRequestPolicy.evaluate(
            policy.value,
            config.value,
            AdRequestPolicy.Context(
                adType, identity, UserPropertyManager.gameLevel(identity), days, now
            ),
            baseMax,
            { key -> Settings.getString("ad_request_group_" + key).takeIf { it.isNotBlank() } },
            { key, group -> Settings.edit().putString("ad_request_group_" + key, group).apply() },
        ).copy(source = config.source)
        // A generic missing_config reason is replaced by the config snapshot's own reason when
        // that reason is non-empty.
        val decision =
            if (result.reason == "missing_config" && config.reason.isNotEmpty()) result.copy(reason = config.reason) else result
        if (decision.enabled) activeTypes += adType else activeTypes -= adType
        updateActive()
        // Once a real group is seen for an ad type, later adreq_unassigned results report that
        // remembered group instead.
        if (decision.groupId != "adreq_unassigned") assignedGroups[adType] = decision.groupId
        return if (decision.groupId == "adreq_unassigned")
            decision.copy(groupId = assignedGroups[adType] ?: decision.groupId) else decision
    }

    private fun updateActive() {
        val next = activeTypes.isNotEmpty()
        if (active != next) {
            active = next
            scheduleTick()
        }
    }

    private fun scheduleTick() {
        handler.removeCallbacks(tick)
        // The delay aligns to the next minute boundary. For example, at a time whose remainder mod
        // 60000 is 15000, the tick fires after 45000 ms.
        if (active) handler.postDelayed(tick, 60_000L - System.currentTimeMillis() % 60_000L)
    }

    private fun notifyChanged() {
        // Iterates over a copy, so a listener may add listeners without breaking the loop.
        listeners.toList().forEach { it() }
    }
}
