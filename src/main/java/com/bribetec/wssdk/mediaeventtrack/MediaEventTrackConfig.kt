/*
 * Parses a remote JSON rule set and turns incoming source events into destination-specific media
 * track events. parse locates the root object, checks schema_version, and builds Rule, Condition,
 * Output and ParameterMapping values, rejecting the whole config on any malformed entry. At
 * runtime buildEvents looks up the rules for a source event, keeps those whose conditions all
 * match, and asks each output to map source parameters into strings. The decimal helpers in the
 * companion are shared by condition comparisons and parameter transforms.
 */
package com.bribetec.wssdk.mediaeventtrack

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Used both when outputs are built and inside the AppLovin destination; e.g. financial_refund is
 * blocked by its prefix.
 */
fun isBlockedAppLovinEvent(event: String): Boolean {
    return event == "ad_view" || event == "ad_clicked" || event.startsWith("financial_")
}

internal class MediaEventTrackConfig private constructor(
    private val enabled: Boolean,
    private val rulesBySourceEvent: Map<String, List<Rule>>,
) {
    /**
     * Counts only enabled rules, since parse never stores disabled ones.
     */
    val ruleCount: Int = rulesBySourceEvent.values.sumOf { it.size }

    fun buildEvents(sourceEvent: String, sourceParameters: JSONObject): List<MediaTrackEvent> {
        // parse defaults the root enabled flag to false, so a config must opt in explicitly.
        if (!enabled) return emptyList()

        val rules = rulesBySourceEvent[sourceEvent] ?: return emptyList()
        val events = mutableListOf<MediaTrackEvent>()

        // Every matching rule contributes, in config order, and each of its outputs may still be
        // dropped by build returning null.
        for (rule in rules) {
            if (!rule.matches(sourceParameters)) continue
            for (output in rule.outputs) {
                output.build(sourceParameters)?.let { events.add(it) }
            }
        }

        return events
    }

    companion object {
        const val SCHEMA_VERSION = 1

        private val supportedConditionOperations = setOf(
            "eq",
            "neq",
            "in",
            "exists",
            "number",
            "gt",
            "gte",
            "lt",
            "lte",
        )

        private val supportedTransforms = setOf(
            "copy",
            "string",
            "number",
            "negate",
            "abs",
        )

        fun parse(rawConfig: String): MediaEventTrackConfig? {
            if (rawConfig.isBlank()) return null

            return try {
                val root = findConfigRoot(JSONTokener(rawConfig).nextValue()) ?: return null
                // optInt yields -1 when the key is missing or unreadable, so only version 1 is
                // accepted.
                if (root.optInt("schema_version", -1) != SCHEMA_VERSION) return null

                val rulesArray = root.optJSONArray("rules") ?: return null
                val ruleIds = mutableSetOf<String>()
                val rulesBySourceEvent = mutableMapOf<String, MutableList<Rule>>()

                // Any malformed rule returns null for the entire config instead of being skipped.
                for (index in 0 until rulesArray.length()) {
                    val rule = rulesArray.optJSONObject(index) ?: return null
                    val ruleId = rule.optString("id").trim()
                    // Ids are recorded before the enabled check, so a disabled rule still claims
                    // its id and duplicates among disabled rules also fail.
                    if (ruleId.isEmpty() || !ruleIds.add(ruleId)) return null
                    if (!rule.optBoolean("enabled", true)) continue

                    val sourceEvent = rule.optString("source_event").trim()
                    if (!isAllowedSourceEvent(sourceEvent)) return null

                    val conditions = parseConditions(rule.opt("conditions")) ?: return null
                    val outputs = parseOutputs(rule.opt("outputs")) ?: return null
                    // If every output was disabled the list is empty, which also rejects the
                    // config.
                    if (outputs.isEmpty()) return null

                    rulesBySourceEvent.getOrPut(sourceEvent) { mutableListOf() }
                        .add(Rule(conditions, outputs))
                }

                MediaEventTrackConfig(root.optBoolean("enabled", false), rulesBySourceEvent)
            } catch (e: Exception) {
                null
            }
        }

        // Looks through "data" wrappers, arrays and JSON-encoded strings for the object holding "schema_version".
        private fun findConfigRoot(value: Any?): JSONObject? {
            // e.g. {"data": "{\"schema_version\":1}"} recurses into data, parses the string and
            // returns the inner object; in an array the first element yielding a root wins.
            return when (value) {
                is JSONObject -> {
                    if (value.has("schema_version")) {
                        value
                    } else {
                        findConfigRoot(value.opt("data"))
                    }
                }

                is JSONArray -> {
                    for (index in 0 until value.length()) {
                        findConfigRoot(value.opt(index))?.let { return it }
                    }
                    null
                }

                is String -> {
                    if (value.isBlank()) null else findConfigRoot(JSONTokener(value).nextValue())
                }

                else -> null
            }
        }

        private fun parseConditions(value: Any?): List<Condition>? {
            // Missing or null conditions give an empty list, so the rule matches every event of
            // its source.
            if (value == null || value == JSONObject.NULL) return emptyList()

            val array = value as? JSONArray ?: return null
            val conditions = mutableListOf<Condition>()
            for (index in 0 until array.length()) {
                val condition = array.optJSONObject(index) ?: return null
                val field = condition.optString("field").trim()
                val operation = condition.optString("op").trim()

                if (field.isEmpty() || operation !in supportedConditionOperations) return null

                val right = condition.opt("value")
                // Only "in" reads the values array, and every item must be a scalar; an empty
                // array is accepted and then never matches.
                val rightValues = if (operation == "in") {
                    val values = condition.optJSONArray("values") ?: return null
                    mutableListOf<Any?>().apply {
                        for (valueIndex in 0 until values.length()) {
                            val item = values.opt(valueIndex)
                            if (!isScalar(item)) return null
                            add(item)
                        }
                    }
                } else {
                    emptyList()
                }

                // Comparison operations need a scalar value; exists, number and in ignore value.
                if (operation in setOf("eq", "neq", "gt", "gte", "lt", "lte") && !isScalar(right)) {
                    return null
                }

                conditions.add(Condition(field, operation, right, rightValues))
            }

            return conditions
        }

        private fun parseOutputs(value: Any?): List<Output>? {
            // Unlike conditions, outputs are required: a missing or non-array field rejects the
            // config.
            val array = value as? JSONArray ?: return null
            val outputs = mutableListOf<Output>()

            for (index in 0 until array.length()) {
                val output = array.optJSONObject(index) ?: return null
                // Disabled outputs are skipped without validating their other fields.
                if (!output.optBoolean("enabled", true)) continue

                val destination = output.optString("destination").trim()
                val event = output.optString("event").trim()
                if (destination.isEmpty() || event.isEmpty()) return null

                val mappings = parseParameterMappings(output.opt("parameters")) ?: return null
                outputs.add(Output(destination, event, mappings))
            }

            return outputs
        }

        private fun parseParameterMappings(value: Any?): Map<String, ParameterMapping>? {
            if (value == null || value == JSONObject.NULL) return emptyMap()

            val mappingsObject = value as? JSONObject ?: return null
            val mappings = mutableMapOf<String, ParameterMapping>()

            val keys = mappingsObject.keys()
            while (keys.hasNext()) {
                val targetName = keys.next()
                if (targetName.isBlank()) return null

                val mappingObject = mappingsObject.optJSONObject(targetName) ?: return null
                val hasFrom = mappingObject.has("from")
                val hasConstant = mappingObject.has("constant")
                // Exactly one of from and constant must be present; both or neither rejects the
                // config.
                if (hasFrom == hasConstant) return null

                val sourceField = if (hasFrom) mappingObject.optString("from").trim() else null
                if (hasFrom && sourceField.isNullOrEmpty()) return null

                val constant = if (hasConstant) mappingObject.opt("constant") else null
                if (hasConstant && !isScalar(constant)) return null

                // transform defaults to copy and required defaults to true.
                val transform = mappingObject.optString("transform", "copy").trim()
                if (transform !in supportedTransforms) return null

                mappings[targetName] = ParameterMapping(
                    sourceField = sourceField,
                    constant = constant,
                    transform = transform,
                    required = mappingObject.optBoolean("required", true),
                )
            }

            return mappings
        }

        private fun isAllowedSourceEvent(event: String): Boolean =
            event.startsWith("game_app_") || event.startsWith("ws_app_")

        /**
         * Strings, numbers and booleans count as scalars; null, JSONObject.NULL, objects and
         * arrays do not.
         */
        private fun isScalar(value: Any?): Boolean =
            value != null && value != JSONObject.NULL && value !is JSONObject && value !is JSONArray

        /**
         * String form used by eq, neq, in and the copy transform; e.g. the number 5 and the string
         * "5" both give "5", and nested JSON gives null.
         */
        private fun scalarString(value: Any?): String? = when {
            value == null || value == JSONObject.NULL -> null
            value is String -> value
            value is Boolean -> value.toString()
            value is Number -> value.toString()
            else -> null
        }

        private fun decimal(value: Any?): BigDecimal? {
            // Non-finite floating values are turned away before any string is parsed.
            if (value is Double && !value.isFinite()) return null
            if (value is Float && !value.isFinite()) return null

            // Booleans give an unparseable string and blanks give an empty one, both ending in
            // null; spaces are trimmed, so " 12 " parses as 12.
            val raw = scalarString(value)?.trim().orEmpty()
            if (raw.isEmpty()) return null

            return try {
                BigDecimal(raw)
            } catch (e: NumberFormatException) {
                null
            }
        }

        private fun decimalString(value: Any?): String? =
            decimal(value)?.normalized()

        /**
         * Strips trailing zeros and prints without exponent, e.g. 12.500 becomes "12.5" and 1E+3
         * becomes "1000"; any zero, such as 0.00, becomes "0".
         */
        private fun BigDecimal.normalized(): String {
            val normalized = stripTrailingZeros()
            return if (normalized.compareTo(BigDecimal.ZERO) == 0) {
                "0"
            } else {
                normalized.toPlainString()
            }
        }
    }

    private data class Rule(
        val conditions: List<Condition>,
        val outputs: List<Output>,
    ) {
        /**
         * all() on an empty list is true, so rules without conditions always match.
         */
        fun matches(parameters: JSONObject): Boolean =
            conditions.all { it.matches(parameters) }
    }

    private data class Condition(
        val field: String,
        val operation: String,
        val value: Any?,
        val values: List<Any?>,
    ) {
        fun matches(parameters: JSONObject): Boolean {
            // A key holding JSON null counts as absent.
            val exists = parameters.has(field) && !parameters.isNull(field)
            if (operation == "exists") return exists
            // Every operation other than exists is false for an absent field, neq included.
            if (!exists) return false

            val actual = parameters.opt(field) ?: return false
            // eq, neq and in compare string forms, so a field holding 5 equals a value of "5";
            // number only checks that the field parses as a decimal.
            when (operation) {
                "eq" -> return scalarString(actual) == scalarString(value)
                "neq" -> return scalarString(actual) != scalarString(value)
                "in" -> return values.any { scalarString(actual) == scalarString(it) }
                "number" -> return decimal(actual) != null
            }

            val actualDecimal = decimal(actual) ?: return false
            val expectedDecimal = decimal(value) ?: return false
            // compareTo ignores scale, so 2.0 gte 2 holds; e.g. actual "10" against value 9.5
            // gives 1, satisfying gt and gte, while a non-numeric side already returned false
            // above.
            val comparison = actualDecimal.compareTo(expectedDecimal)
            return when (operation) {
                "gt" -> comparison > 0
                "gte" -> comparison >= 0
                "lt" -> comparison < 0
                "lte" -> comparison <= 0
                else -> false
            }
        }
    }

    private data class Output(
        val destination: String,
        val event: String,
        val parameters: Map<String, ParameterMapping>,
    ) {
        fun build(sourceParameters: JSONObject): MediaTrackEvent? {
            // Blocked AppLovin names produce no event at all, before any mapping runs.
            if (destination == "applovin" && isBlockedAppLovinEvent(event)) {
                return null
            }

            val mappedParameters = linkedMapOf<String, String>()
            for ((parameterName, mapping) in parameters) {
                val mappedValue = mapping.map(sourceParameters)
                // A missing required value drops the whole event; a missing optional one only
                // omits that parameter, e.g. mappings {value required, note optional} on input
                // {value: 3} give {value: "3"}.
                if (mappedValue == null) {
                    if (mapping.required) return null
                    continue
                }
                mappedParameters[parameterName] = mappedValue
            }

            return MediaTrackEvent(destination, event, mappedParameters)
        }
    }

    private data class ParameterMapping(
        val sourceField: String?,
        val constant: Any?,
        val transform: String,
        val required: Boolean,
    ) {
        fun map(sourceParameters: JSONObject): String? {
            // A missing field and one holding JSON null both yield null.
            val value = if (sourceField != null) {
                if (!sourceParameters.has(sourceField) || sourceParameters.isNull(sourceField)) {
                    return null
                }
                sourceParameters.opt(sourceField)
            } else {
                constant
            } ?: return null

            // e.g. negate on "-3.50" gives "3.5", abs on -7 gives "7", number on "007" gives "7";
            // non-numeric input gives null for all three.
            return when (transform) {
                "copy", "string" -> scalarString(value)
                "number" -> decimalString(value)
                "negate" -> decimal(value)?.negate()?.normalized()
                "abs" -> decimal(value)?.abs()?.normalized()
                else -> null
            }
        }
    }
}
