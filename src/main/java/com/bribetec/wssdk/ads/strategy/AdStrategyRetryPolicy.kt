/*
 * Decides whether a failed attempt may be retried and how long to wait first. It uses the
 * command's limit and delay only when the command overrides the legacy flow.
 */
package com.bribetec.wssdk.ads.strategy

internal data class AdStrategyRetryPolicy(
    private val enabled: Boolean,
    private val retryLimit: Int,
    private val retryDelayMs: Long
) {
    fun shouldRetry(failedCount: Int): Boolean {
        return if (!enabled || retryLimit <= 0) {
            // A disabled policy or a non-positive limit allows retries without bound.
            true
        } else {
            // With retryLimit 3, failedCount 1 to 3 gives true and 4 gives false.
            failedCount <= retryLimit
        }
    }

    fun resolveDelayMs(failedCount: Int, fallbackDelayMs: Long): Long {
        return if (!enabled || failedCount <= 0 || retryDelayMs <= 0L) {
            fallbackDelayMs
        } else {
            retryDelayMs
        }
    }

    companion object {
        /**
         * A null command gives a disabled policy.
         */
        fun fromCommand(command: AdStrategyControlCommand?): AdStrategyRetryPolicy {
            return AdStrategyRetryPolicy(
                enabled = command?.shouldOverrideLegacyFlow ?: false,
                retryLimit = command?.retryLimit ?: 0,
                retryDelayMs = command?.retryDelayMs ?: 0L
            )
        }
    }
}
