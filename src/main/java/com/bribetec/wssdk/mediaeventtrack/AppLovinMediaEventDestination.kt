/*
 * Forwards media track events to the AppLovin SDK event service after checking each event name
 * against fixed sets and its parameters against per-event rules. send drops blocked names first,
 * then calls validateAndNormalize, which returns null to reject, an empty map for parameterless
 * events, or the map to pass on; isNumber backs its numeric checks.
 */
package com.bribetec.wssdk.mediaeventtrack

import android.content.Context
import android.util.Log
import com.applovin.sdk.AppLovinSdk
import com.bribetec.wssdk.ws
import java.math.BigDecimal

internal class AppLovinMediaEventDestination(
    context: Context
) : MediaEventDestination {
    /**
     * Configured outputs reach this destination only when their destination string equals this
     * key.
     */
    override val name: String = "applovin"
    private val sdk = AppLovinSdk.getInstance(context)

    override fun send(event: MediaTrackEvent) {
        // Config output building already filters these names; this check also covers events handed
        // to send by other callers.
        if (isBlockedAppLovinEvent(event.event)) {
            Log.w(ws.TAG, "AppLovinEvent drop event=[${event.event}] reason=[permanently_blocked]")
            return
        }
        val normalizedParameters = validateAndNormalize(event)
        if (normalizedParameters == null) {
            Log.w(
                ws.TAG,
                "AppLovinEvent drop event=[${event.event}] reason=[unsupported_event_or_invalid_parameters]"
            )
            return
        }
        if (normalizedParameters.isEmpty()) {
            sdk.eventService.trackEvent(event.event)
        } else {
            sdk.eventService.trackEvent(event.event, normalizedParameters)
        }
        // trackEvent returns no acknowledgement, so the log records only that the call returned.
        Log.i(
            ws.TAG,
            "AppLovinEvent sdk_call_returned event=[${event.event}] parameterKeys=[${normalizedParameters.keys.joinToString(",")}] delivery=[not_confirmed]"
        )
    }

    private fun validateAndNormalize(event: MediaTrackEvent): Map<String, String>? {
        // Simple events accept no parameters at all; level events need exactly one key, value,
        // holding a number; any other name falls to null.
        return when (event.event) {
            in simpleEvents -> if (event.parameters.isEmpty()) emptyMap() else null
            in levelEvents ->
                if (event.parameters.keys == setOf("value") && isNumber(event.parameters["value"])) {
                    event.parameters
                } else {
                    null
                }
            "virtual_resource_transaction" -> {
                val parameterKeys = event.parameters.keys
                // Only value and resource_type may appear; e.g. {value: "5", resource_type:
                // "coins"} passes with the type rewritten to COINS, while resource_type "gold" or
                // any extra key is rejected.
                if (parameterKeys.any { it != "value" && it != "resource_type" }) {
                    return null
                }
                val value = event.parameters["value"]
                if (!isNumber(value)) {
                    return null
                }
                val resourceType = event.parameters["resource_type"]?.uppercase()
                if (resourceType != null && resourceType !in resourceTypes) {
                    return null
                }
                // value is non-null here because isNumber rejected null and blank strings.
                mutableMapOf("value" to value!!).apply {
                    if (resourceType != null) put("resource_type", resourceType)
                }
            }
            else -> null
        }
    }

    private fun isNumber(value: String?): Boolean {
        // BigDecimal parsing rejects surrounding spaces and words such as NaN, so " 5" and "NaN"
        // both fail.
        if (value.isNullOrBlank()) return false
        return try {
            BigDecimal(value)
            true
        } catch (_: NumberFormatException) {
            false
        }
    }

    private companion object {
        val simpleEvents = setOf(
            "rewarded_ad_opportunity",
            "tutorial_complete",
            "energy_depleted",
            "use_prop",
            "game_shop_enter",
            "login",
            "sign_up",
            "app_open",
            "account_linked",
            "friend_invite",
            "gift_transaction",
            "group_joined",
            "chat_sent",
            "post_view",
            "post_created",
            "subscribe",
            "start_trial"
        )
        val levelEvents = setOf("level_start", "level_complete")
        val resourceTypes = setOf("COINS", "GEMS", "ENERGY", "HEARTS", "XP", "TOKENS", "KEYS", "MATERIALS", "TICKETS", "OTHER")
    }
}
