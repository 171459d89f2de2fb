/*
 * Decides how many fills an ad request may use by checking a policy JSON and a config JSON and
 * choosing one rule and one A/B group for the user. evaluate reads the policy through parsePolicy
 * and takes the config entry with the highest priority. It checks every rule for the requested ad
 * type, then takes the first rule whose conditions fit the Context. The group comes either from
 * the policy (firebase mode) or from a hash of experiment and user id, stored through the caller's
 * readGroup and saveGroup. Any failed check throws inside runCatching and becomes a base Decision
 * with reason invalid_config.
 */
package com.bribetec.wssdk.ads.request

import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

object AdRequestPolicy {
    /**
     * A null level or activationDays fails any rule that sets a threshold on it, and nowMillis is
     * read as UTC.
     */
    data class Context(val adType: String, val userId: String, val level: Int?, val activationDays: Int?, val nowMillis: Long)
    /**
     * The defaults describe the disabled fallback, and maxFillCount has none, so every fallback
     * must pass the caller's baseMax.
     */
    data class Decision(
        val enabled: Boolean = false,
        val maxFillCount: Int,
        val configRef: String = "adreq_base",
        val groupId: String = "adreq_unassigned",
        val reason: String = "disabled",
        val optimizeDelayMillis: Long? = null,
        val optimizeRetryIntervalsMillis: List<Long>? = null,
        val source: String = "",
    )

    /**
     * Ids start with a lowercase letter and are at most 64 chars; requireId also bans "__" because
     * the config ref joins its parts with double underscores.
     */
    private val idPattern = Regex("[a-z][a-z0-9_]{0,63}")
    /**
     * Order matters: weights are listed in this order, chooseGroup walks it, and C is the
     * fallback.
     */
    private val groupNames = listOf("A", "B", "C")
    /**
     * A key outside this set makes a data object invalid.
     */
    private val fields = setOf("ad_type", "min_user_level", "min_activation_days", "max_activation_days", "timezone", "weekdays", "start_time", "end_time", "default", "abtest")

    /**
     * Blank, malformed or invalid policy text all yield false.
     */
    fun isEnabled(policyJson: String): Boolean = runCatching { parsePolicy(policyJson)?.getBoolean("enabled") == true }.getOrDefault(false)

    fun evaluate(
        policyJson: String,
        configJson: String,
        context: Context,
        baseMax: Int,
        readGroup: (String) -> String? = { null },
        saveGroup: (String, String) -> Unit = { _, _ -> },
    ): Decision {
        // Declared outside runCatching so a fallback still reports the firebase group after a
        // later failure.
        var groupId = "adreq_unassigned"
        return runCatching {
            val policy = parsePolicy(policyJson) ?: return evaluateBase(baseMax, groupId, "disabled")
            // Set before the enabled check, so even a disabled firebase policy reports its group.
            if (policy.optString("mode") == "firebase") groupId = groupRef(policy.getString("abtest_id"), policy.getString("group"))
            if (!policy.getBoolean("enabled")) return evaluateBase(baseMax, groupId, "disabled")
            val mode = policy.getString("mode")
            if (configJson.isBlank()) return evaluateBase(baseMax, groupId, "missing_config")
            // A single object is wrapped into a one-element array.
            val array = if (configJson.trimStart().startsWith("[")) JSONArray(configJson) else JSONArray().put(JSONObject(configJson))
            if (array.length() == 0) return evaluateBase(baseMax, groupId, "missing_config")
            val items = (0 until array.length()).map { array.getJSONObject(it) }
            // Highest priority wins; ties go to the earliest entry.
            val selected = items.withIndex().sortedWith(compareByDescending<IndexedValue<JSONObject>> { it.value.opt("config_priority").priority() }.thenBy { it.index }).first().value
            // Only the chosen entry is checked in full; the others only need to be JSON objects.
            requireKeys(selected, setOf("config_id", "config_source", "config_version_code", "config_priority", "data_list", "#ops_receipt_properties", "#strategy_id"))
            val configId = selected.getString("config_id").also(::requireId)
            requireNotNull(selected.get("config_source") as? String)
            // A digit string such as "3" is accepted, and the value must be positive.
            val configVersion = selected.get("config_version_code").integer(true); require(configVersion > 0)
            val dataList = selected.getJSONArray("data_list")
            val seen = mutableSetOf<String>()
            val matches = mutableListOf<Pair<String, JSONObject>>()
            for (index in 0 until dataList.length()) {
                val rule = dataList.getJSONObject(index)
                requireKeys(rule, setOf("config_version", "data"))
                val ruleId = rule.getString("config_version").also(::requireId)
                // A duplicate rule id throws.
                require(seen.add(ruleId))
                val data = rule.getJSONObject("data")
                // Every rule's ad type is checked, but only those equal to context.adType are
                // kept.
                require(data.getString("ad_type") in listOf("rewarded", "interstitial"))
                if (data.getString("ad_type") == context.adType) matches += ruleId to data
            }
            if (matches.isEmpty()) return evaluateBase(baseMax, groupId, "missing_ad_type")
            var experiment = ""
            var defaults = 0
            var weights: List<Int>? = null
            // Only matching rules are checked further, so a bad rule for the other ad type goes
            // unnoticed here.
            matches.forEachIndexed { index, (_, data) ->
                requireKeys(data, fields)
                val isDefault = data.has("default").let { if (it) { require(data.get("default") is Boolean); data.getBoolean("default") } else false }
                // Exactly one default (see the check below), placed last and carrying no
                // conditions, so the first() below always finds a rule.
                if (isDefault) { defaults++; require(index == matches.lastIndex); requireKeys(data, setOf("ad_type", "default", "abtest")) }
                listOf("min_user_level", "min_activation_days", "max_activation_days").forEach { if (data.has(it)) require(data.get(it).integer() >= 0) }
                if (data.has("min_activation_days") && data.has("max_activation_days")) require(data.get("min_activation_days").integer() <= data.get("max_activation_days").integer())
                // Any weekday or time condition needs an explicit "UTC" timezone.
                require(!(data.has("weekdays") || data.has("start_time") || data.has("end_time")) || data.getString("timezone") == "UTC")
                require(!data.has("timezone") || data.getString("timezone") == "UTC")
                // Days use 1 = Monday to 7 = Sunday, as DayOfWeek.value does; 1 to 7 unique
                // entries.
                if (data.has("weekdays")) data.getJSONArray("weekdays").let { array -> require(array.length() in 1..7); (0 until array.length()).map { array.get(it).integer() }.also { require(it.all { day -> day in 1..7 } && it.toSet().size == it.size) } }
                require(data.has("start_time") == data.has("end_time"))
                // A window cannot wrap midnight; "24:00" is allowed only as the end, so
                // 22:00–24:00 gives minutes 1320 until 1440.
                if (data.has("start_time")) require(minute(data.getString("start_time"), false) < minute(data.getString("end_time"), true))
                val abtest = data.getJSONObject("abtest")
                requireKeys(abtest, setOf("id", "groups"))
                val testId = abtest.getString("id").also(::requireId)
                // All matching rules must share one experiment id.
                if (experiment.isEmpty()) experiment = testId else require(experiment == testId)
                val groups = abtest.getJSONObject("groups")
                require(groups.keys().asSequence().toSet() == groupNames.toSet())
                val currentWeights = groupNames.map { name ->
                    val group = groups.getJSONObject(name)
                    // weight and max_fill_count must be present because get throws on absence; the
                    // timing keys are optional.
                    requireKeys(group, setOf("weight", "max_fill_count", "optimize_delay_sec", "wf_retry_interval_sec_optimize"))
                    require(group.get("max_fill_count").integer() in 2..6)
                    // Called only to check the value; the result is dropped here.
                    if (group.has("optimize_delay_sec")) group.get("optimize_delay_sec").timingSeconds()
                    if (group.has("wf_retry_interval_sec_optimize")) group.getJSONArray("wf_retry_interval_sec_optimize").retryIntervals()
                    group.get("weight").integer().also { require(it in 0..1_000_000) }
                }
                require(currentWeights.sum() > 0)
                // Weights must be equal across rules so a user's group does not depend on which
                // rule matched.
                if (weights == null) weights = currentWeights else require(weights == currentWeights)
            }
            require(defaults == 1)
            // Rules are tried in order, and the trailing default catches the rest.
            val rule = matches.first { it.second.matches(context) }
            val assignedGroup = if (mode == "firebase") {
                // In firebase mode the policy must name the same experiment as the config.
                require(policy.getString("abtest_id") == experiment)
                policy.getString("group")
            } else {
                if (context.userId.isBlank()) return evaluateBase(baseMax, groupId, "missing_identity")
                val key = assignmentKey(experiment, context.userId)
                // A stored group is reused; a stored value outside A/B/C yields invalid_assignment
                // instead of reassigning. weights is non-null here because matches is non-empty.
                readGroup(key)?.also { if (it !in groupNames) return evaluateBase(baseMax, groupId, "invalid_assignment") }
                    ?: chooseGroup(experiment, context.userId, weights!!).also { saveGroup(key, it) }
            }
            groupId = groupRef(experiment, assignedGroup)
            val selectedGroup = rule.second.getJSONObject("abtest").getJSONObject("groups").getJSONObject(assignedGroup)
            val maxFill = selectedGroup.get("max_fill_count").integer()
            // For config "cfg", version 3 and rule "r1" this gives "adreq_cfg__v3__r1".
            val ref = "adreq_${configId}__v${configVersion}__${rule.first}"
            // The delay is turned from seconds to milliseconds; the retry list is already in
            // milliseconds.
            Decision(
                true, maxFill, ref, groupId, "applied",
                selectedGroup.takeIf { it.has("optimize_delay_sec") }?.get("optimize_delay_sec")?.timingSeconds()?.times(1_000L),
                selectedGroup.takeIf { it.has("wf_retry_interval_sec_optimize") }?.getJSONArray("wf_retry_interval_sec_optimize")?.retryIntervals()
            )
        }.getOrElse { evaluateBase(baseMax, groupId, "invalid_config") }
    }

    private fun evaluateBase(baseMax: Int, groupId: String, reason: String): Decision = Decision(
        enabled = false, maxFillCount = baseMax,
        groupId = groupId, reason = reason
    )

    /**
     * Whole seconds from 10 to 3600.
     */
    private fun Any.timingSeconds(): Int = integer().also { require(it in 10..3_600) }
    /**
     * 1 to 10 entries, non-decreasing, returned in milliseconds.
     */
    private fun JSONArray.retryIntervals(): List<Long> {
        require(length() in 1..10)
        val millis = (0 until length()).map { get(it).timingSeconds() * 1_000L }
        require(millis.zipWithNext().all { (current, next) -> current <= next })
        return millis
    }

    /**
     * Needs a non-empty list. failedCount 1 takes the first entry, counts past the end reuse the
     * last, and zero or below take the first; from 10 on the delay is at least 5 minutes. With
     * [10000, 30000], 3 gives 30000 and 12 gives 300000.
     */
    fun optRetryDelayMillis(intervals: List<Long>, failedCount: Int): Long {
        return if (failedCount >= 10) maxOf(300_000L, intervals.last())
        else intervals[(failedCount - 1).coerceIn(0, intervals.lastIndex)]
    }

    /**
     * Waits for whichever is later: delay after queuing or delay after the last request. Elapsed
     * time below zero counts as zero. Delay 5000, queued 2000 ms ago, last request 1000 ms ago:
     * max(3000, 4000) = 4000.
     */
    fun remainingDelayMillis(now: Long, queuedAt: Long, lastRequestAt: Long?, delay: Long): Long =
        maxOf(
            0L,
            maxOf(
                delay - maxOf(0L, now - queuedAt),
                lastRequestAt?.let { delay - maxOf(0L, now - it) } ?: 0L
            )
        )

    /**
     * Blank means no policy. When enabled, mode must be config or firebase; a firebase policy
     * needs a valid abtest_id and group even when disabled.
     */
    private fun parsePolicy(value: String): JSONObject? {
        if (value.isBlank()) return null
        val root = JSONObject(value)
        requireKeys(root, setOf("enabled", "mode", "abtest_id", "group"))
        require(root.get("enabled") is Boolean)
        require(!root.getBoolean("enabled") || root.getString("mode") in listOf("config", "firebase"))
        if (root.optString("mode") == "firebase") {
            requireId(root.getString("abtest_id"))
            require(root.getString("group") in groupNames)
        }
        return root
    }

    /**
     * The default rule matches unconditionally; conditions are read in UTC and the end minute is
     * exclusive.
     */
    private fun JSONObject.matches(context: Context): Boolean {
        if (optBoolean("default", false)) return true
        if (has("min_user_level") && (context.level == null || context.level < get("min_user_level").integer())) return false
        if (has("min_activation_days") && (context.activationDays == null || context.activationDays < get("min_activation_days").integer())) return false
        if (has("max_activation_days") && (context.activationDays == null || context.activationDays > get("max_activation_days").integer())) return false
        val clock = Instant.ofEpochMilli(context.nowMillis).atZone(ZoneOffset.UTC)
        optJSONArray("weekdays")?.let { weekdays -> if ((0 until weekdays.length()).none { weekdays.get(it).integer() == clock.dayOfWeek.value }) return false }
        // Validation guarantees start and end appear together, so a missing start means no time
        // window.
        val start = optString("start_time").takeIf { it.isNotEmpty() }?.let { minute(it, false) } ?: return true
        val end = optString("end_time").takeIf { it.isNotEmpty() }?.let { minute(it, true) } ?: return true
        val currentMinute = clock.hour * 60 + clock.minute
        return currentMinute in start until end
    }
    /**
     * Null for a missing or future first timestamp. It counts UTC day boundaries crossed, not
     * 24-hour spans: 23:00 on one day to 01:00 the next gives 1.
     */
    fun activationDays(firstSeconds: Long, nowMillis: Long): Int? {
        if (firstSeconds <= 0 || firstSeconds > nowMillis / 1_000) return null
        return (nowMillis / 86_400_000L - firstSeconds / 86_400L).toInt()
    }

    /**
     * Accepts numbers or digit strings; negative or non-whole values give null.
     */
    fun observedLevel(value: Any?): Int? = runCatching { value.integer(true).takeIf { it >= 0 } }.getOrNull()

    /**
     * Lowercase hex of the SHA-256 digest, 64 characters.
     */
    fun assignmentKey(experiment: String, userId: String): String =
        digest(experiment, userId).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    fun chooseGroup(experiment: String, userId: String, weights: List<Int>): String {
        require(weights.size == 3 && weights.all { it in 0..1_000_000 } && weights.sum() > 0)
        // Deterministic bucket in [0, 10000) from the first four hash bytes.
        val hash = digest(experiment, userId)
        var bucket = 0L
        // The first four bytes form an unsigned big-endian value, so the bucket is never negative.
        repeat(4) { bucket = (bucket shl 8) or (hash[it].toLong() and 0xff) }
        bucket %= 10_000
        var cumulative = 0L
        val total = weights.sum().toLong()
        // Thresholds are scaled to 10000: weights [1, 1, 2] give A below 2500, B below 5000, C
        // below 10000. A zero weight repeats the previous threshold, so that group is never
        // chosen.
        groupNames.forEachIndexed { index, name -> cumulative += weights[index]; if (bucket < cumulative * 10_000 / total) return name }
        // Reached only if rounding leaves the top buckets unassigned.
        return groupNames.last()
    }

    /**
     * Newline separators keep "ab"+"c" and "a"+"bc" from hashing alike.
     */
    private fun digest(experiment: String, userId: String) = MessageDigest.getInstance("SHA-256").digest("ad_request\n$experiment\n$userId".toByteArray())
    /**
     * Experiment "exp1" with group "B" gives "adreq_exp1_b".
     */
    private fun groupRef(experiment: String, group: String) = "adreq_${experiment}_${group.lowercase()}"
    private fun requireId(value: String) = require(value.matches(idPattern) && !value.contains("__"))
    /**
     * Rejects extra keys only; it does not require any key to be present.
     */
    private fun requireKeys(json: JSONObject, allowed: Set<String>) = json.keys().forEach { require(it in allowed) }
    /**
     * Whole numbers such as 3.0 pass; strings pass only with the flag and only as plain digits.
     */
    private fun Any?.integer(allowNumericString: Boolean = false): Int {
        val number = when (this) {
            is Number -> toDouble()
            is String -> if (allowNumericString && matches(Regex("[0-9]+"))) toDouble() else error("integer")
            else -> error("integer")
        }
        // The abs check rejects NaN and infinity; fractions and values outside Int range also
        // throw.
        require(kotlin.math.abs(number) <= Double.MAX_VALUE && number >= Int.MIN_VALUE && number <= Int.MAX_VALUE && number % 1.0 == 0.0)
        return number.toInt()
    }

    /**
     * Lenient on purpose of ordering only: unparseable, NaN or infinite priorities count as 0.0.
     */
    private fun Any?.priority(): Double {
        val value = when (this) {
            is Number -> toDouble()
            is String -> trim().toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
        return value.takeIf { kotlin.math.abs(it) <= Double.MAX_VALUE } ?: 0.0
    }
    /**
     * Only "HH:MM" from 00:00 to 23:59 is accepted, so "09:30" gives 570.
     */
    private fun minute(value: String, end: Boolean): Int {
        if (end && value == "24:00") return 1_440
        require(value.matches(Regex("(?:[01][0-9]|2[0-3]):[0-5][0-9]")))
        return value.substring(0, 2).toInt() * 60 + value.substring(3).toInt()
    }

}
