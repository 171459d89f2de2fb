/*
 * Holds the values describing one ad type's waterfall: its config identity, fill counts, winner
 * and backup eCPM, a heat score and per-layer details. toJson flattens the top-level fields into
 * one JSON object with snake_case keys, and nests each layer as an object inside a "layers" array.
 */
package com.bribetec.wssdk.ads.strategy

import org.json.JSONArray
import org.json.JSONObject

data class AdStrategyWaterfallSnapshot(
    val adType: String,
    val configTag: String,
    val configVersion: Int,
    val subConfigTag: String,
    val mainLayerIndex: Int,
    val maxFillCount: Int,
    val readyPoolFillCount: Int,
    val winnerEcpm: Double,
    val backupEcpm: Double,
    val environmentHeatScore: Double,
    val layers: List<Layer>
) {
    /**
     * Each Layer becomes one object in the "layers" array, with each field mapped to its own
     * snake_case key.
     */
    data class Layer(
        val index: Int,
        val name: String,
        val adUnitId: String,
        val isDefault: Boolean,
        val isReady: Boolean,
        val ecpm: Double,
        val tag: String,
        val ecpmMin: Double,
        val ecpmMax: Double,
        val failedCount: Int
    )

    fun toJson(): String {
        val root = JSONObject()
        root.put("ad_type", adType)
        root.put("config_tag", configTag)
        root.put("config_version", configVersion)
        root.put("sub_config_tag", subConfigTag)
        root.put("main_layer_index", mainLayerIndex)
        root.put("max_fill_count", maxFillCount)
        root.put("ready_pool_fill_count", readyPoolFillCount)
        /**
         * JSONObject.put throws JSONException for NaN or infinite doubles, so any eCPM or heat
         * score holding such a value makes toJson fail.
         */
        root.put("winner_ecpm", winnerEcpm)
        root.put("backup_ecpm", backupEcpm)
        root.put("environment_heat_score", environmentHeatScore)
        val array = JSONArray()
        /**
         * Layers are written in list order, so the array keeps the given ordering, and an empty
         * list still writes an empty "layers" array.
         */
        layers.forEach {
            array.put(JSONObject().apply {
                put("index", it.index)
                put("name", it.name)
                put("adunit_id", it.adUnitId)
                put("is_default", it.isDefault)
                put("is_ready", it.isReady)
                put("ecpm", it.ecpm)
                put("tag", it.tag)
                put("ecpm_min", it.ecpmMin)
                put("ecpm_max", it.ecpmMax)
                put("failed_count", it.failedCount)
            })
        }
        root.put("layers", array)
        return root.toString()
    }
}
