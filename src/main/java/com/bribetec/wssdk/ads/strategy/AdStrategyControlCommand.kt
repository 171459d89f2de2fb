/*
 * Turns a JSON strategy string into an immutable command and writes its event metadata into a JSON
 * properties object. fromJson reads every field with opt getters, so a missing or mistyped key
 * takes the constructor default. Any parse failure yields an all-default command instead of an
 * exception.
 */
package com.bribetec.wssdk.ads.strategy

import org.json.JSONException
import org.json.JSONObject

internal data class AdStrategyControlCommand(
    val shouldOverrideLegacyFlow: Boolean = false,
    val shadowPlanAvailable: Boolean = false,
    val mainLayerIndex: Int = -1,
    val mainAdUnitId: String = "",
    val maxFillCount: Int = 0,
    val retryLimit: Int = 0,
    val retryDelayMs: Long = 0L,
    val optimizeAdUnitIds: List<String> = emptyList(),
    val eventMetadata: Map<String, String> = emptyMap()
) {
    @Throws(JSONException::class)
    fun appendEventMetadata(properties: JSONObject) {
        eventMetadata.forEach { (key, value) ->
            properties.put(key, value)
        }
        // The flag is put after the metadata, so a metadata key named
        // strategy_shadow_plan_available is overwritten by the flag.
        properties.put("strategy_shadow_plan_available", shadowPlanAvailable)
    }

    companion object {
        fun fromJson(json: String): AdStrategyControlCommand {
            return try {
                // Blank input becomes an empty object, which gives all defaults without taking the
                // exception path.
                val root = JSONObject(json.ifBlank { "{}" })
                val optimizeAdUnitIds = mutableListOf<String>()
                root.optJSONArray("optimize_adunit_ids")?.let { array ->
                    for (index in 0 until array.length()) {
                        val adUnitId = array.optString(index, "")
                        // Blank ids are dropped, and the others keep their array order.
                        if (adUnitId.isNotBlank()) {
                            optimizeAdUnitIds += adUnitId
                        }
                    }
                }
                // A linked map keeps the keys in the order the JSON object yields them, and
                // appendEventMetadata later writes them in that order.
                val metadata = linkedMapOf<String, String>()
                root.optJSONObject("event_metadata")?.let { metadataJson ->
                    val keys = metadataJson.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        metadata[key] = metadataJson.optString(key, "")
                    }
                }
                AdStrategyControlCommand(
                    shouldOverrideLegacyFlow = root.optBoolean("should_override_legacy_flow", false),
                    shadowPlanAvailable = root.optBoolean("shadow_plan_available", false),
                    mainLayerIndex = root.optInt("main_layer_index", -1),
                    mainAdUnitId = root.optString("main_adunit_id", ""),
                    maxFillCount = root.optInt("max_fill_count", 0),
                    retryLimit = root.optInt("retry_limit", 0),
                    retryDelayMs = root.optLong("retry_delay_ms", 0L),
                    optimizeAdUnitIds = optimizeAdUnitIds,
                    eventMetadata = metadata
                )
            } catch (_: Exception) {
                // The default has shouldOverrideLegacyFlow false, so a retry policy built from it
                // is disabled.
                AdStrategyControlCommand()
            }
        }
    }
}
