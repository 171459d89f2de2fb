/*
 * Runs one scheduled preload attempt for a waterfall. In order, it checks cancellation, request
 * policy, backup-first gating, an optional timing delay and the minimum gap since the last load,
 * and only then calls loadAd. The cancelled flag and token are shared Ref holders, so a change
 * made elsewhere is seen when a reposted run executes. The manager's pendingOptTiming map holds
 * one token per ad unit, which allows only one timed task per unit. Every exit goes through
 * runFinish, which removes the task from policyTasks and releases any token it owns.
 */
package com.bribetec.wssdk.ads

import com.bribetec.wssdk.ads.request.AdRequestPolicy
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class ScheduleWaterfallTask(
    private val cancelled: Ref.BooleanRef,
    private val token: Ref.ObjectRef<Any?>,
    private val manager: AdsWaterfallManager,
    private val adUnitId: String,
    private val waterfall: AdsWaterfall,
    private val reason: String,
    private val queuedAt: Long,
    private val delayMillis: Long
) : Runnable {
    override fun run() {
        if (cancelled.element) return
        // A token-bearing task is stale once the map holds a different token, or none, for its ad
        // unit; it then stops without touching the map.
        if (token.element != null && manager.pendingOptTiming[adUnitId] != token.element) return

        manager.refreshRequestPolicy()
        if (cancelled.element) return
        if (!manager.canDispatchRequestPolicy(waterfall)) {
            runFinish(manager, this, token, adUnitId)
            return
        }
        if (manager.hasRequestPolicyOverrides()) {
            AdsWaterfallManager.scheduleWaterfallRegisterRestore(manager, cancelled, token, waterfall, reason, delayMillis, queuedAt, this)
        }

        // In backup-first mode, every other waterfall waits until the backup waterfall is ready.
        if (manager.backupFirst && manager.backupWaterfall != null && waterfall != manager.backupWaterfall && !manager.backupWaterfall!!.isReady()) {
            runFinish(manager, this, token, adUnitId)
            return
        }

        val optDelay = manager.optTimingDelay(waterfall, reason)
        // The first timed run claims the ad unit with a new token; if another task already holds
        // it, this run ends instead of queuing a second one.
        if (optDelay != null && token.element == null) {
            if (manager.pendingOptTiming.containsKey(adUnitId)) {
                runFinish(manager, this, token, adUnitId)
                return
            }
            val newToken = Any()
            manager.pendingOptTiming[adUnitId] = newToken
            token.element = newToken
        }

        if (optDelay != null) {
            // A timed request is skipped while this waterfall already has a ready or loading ad.
            if (waterfall.isReady() || waterfall.isLoading()) {
                runFinish(manager, this, token, adUnitId)
                return
            }
            val remaining = AdRequestPolicy.remainingDelayMillis(
                manager.requestPolicyClock(),
                queuedAt,
                manager.lastPolicyRequestMillis[adUnitId],
                optDelay
            )
            // Reposts itself for the rest of the wait while keeping its token, so the later run
            // passes the token check at the top.
            if (remaining > 0L) {
                manager.diagnoseRequestPolicy("timing_wait")
                manager.postWaterfallTask(this, remaining)
                return
            }
        }

        val lastLoad = manager.lastLoadAdTimeMap[adUnitId] ?: 0L
        // A task holding a token but no timing delay uses the retry interval after failures, when
        // auto grouping is on or the reason is retry. Otherwise it uses optimizeDelayMillis.
        // Untokened tasks use their own delayMillis.
        val effectiveDelay = when {
            token.element != null && optDelay == null -> {
                if (waterfall.failedCount > 0 && (manager.optimizeAutoGroup || reason == AdsWaterfall.PRELOAD_TYPE_RETRY)) {
                    manager.getRetryInterval(waterfall)
                } else {
                    manager.optimizeDelayMillis
                }
            }
            else -> delayMillis
        }
        // Delays are in milliseconds while lastLoadAdTimeMap stores nanoTime, hence the factor of
        // 1,000,000. A 3000 ms delay needs 3,000,000,000 ns since the last load, or this attempt
        // is dropped.
        if (optDelay == null && (System.nanoTime() - lastLoad) < (effectiveDelay * 1000 * 1000)) {
            runFinish(manager, this, token, adUnitId)
            return
        }

        // The task is unregistered and its token released before loading, so the token no longer
        // holds the ad unit during the load.
        runFinish(manager, this, token, adUnitId)
        val extra = JSONObject()
        extra.put("ad_waterfall_name_origin_main", manager.originMainWaterfall?.config?.name)
        manager.appendStrategyEventMetadata(extra)
        waterfall.loadAd(
            manager.makeTuByPreloadReason(waterfall.config?.tag, waterfall.adType, reason),
            true,
            reason,
            extra
        )
        // The load time is taken after loadAd returns. The policy clock is stamped only while
        // overrides are active, and it feeds the remaining-delay calculation of later timed runs.
        manager.lastLoadAdTimeMap[adUnitId] = System.nanoTime()
        if (manager.hasRequestPolicyOverrides()) {
            manager.lastPolicyRequestMillis[adUnitId] = manager.requestPolicyClock()
        }
    }

    companion object {
        private fun runFinish(
            manager: AdsWaterfallManager,
            runnable: ScheduleWaterfallTask,
            token: Ref.ObjectRef<Any?>,
            adUnitId: String
        ) {
            manager.policyTasks.remove(runnable)
            // The identity check keeps a stale task from removing a newer task's token.
            if (token.element != null && manager.pendingOptTiming[adUnitId] === token.element) {
                manager.pendingOptTiming.remove(adUnitId)
            }
        }
    }
}
