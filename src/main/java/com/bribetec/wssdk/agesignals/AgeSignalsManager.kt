/*
 * Runs the Play Age Signals flow and hands its outcome to one registered listener as a JSON
 * string. checkAgeSignals either replays a result stored within the last 24 hours or starts
 * doRequestAccess. When access comes back SHARED, doRequestAccess chains into doCheck; any other
 * status is delivered as-is. Both steps send failures through handleFailure, which may retry on
 * the main-thread handler. Every outcome ends in onResult, which may report it to analytics,
 * stores it in memory and in Settings with a timestamp, and dispatches it through
 * AppManager.sendExternalCallback.
 */
package com.bribetec.wssdk.agesignals

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.play.agesignals.AgeSignalsAccessRequest
import com.google.android.play.agesignals.AgeSignalsAccessResult
import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsRequest
import com.google.android.play.agesignals.AgeSignalsResult
import com.google.android.play.agesignals.model.AgeRangeSource
import com.google.android.play.agesignals.model.AgeSignalsErrorCode
import com.google.android.play.agesignals.model.AgeSignalsStatus
import com.google.android.play.agesignals.model.SignificantChangeStatus
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import com.bribetec.wssdk.ws
import org.json.JSONObject

/**
 * 合规年龄信号（Age Signals）管理器
 *
 * 先通过 requestAgeSignalsAccess() 请求访问（可重试错误自动重试），
 * 用户已共享时再通过 checkAgeSignals() 查询年龄信号。
 *
 * 流程：触发检测 → 本地缓存 → 结果回调
 */
object AgeSignalsManager {

    /**
     * Stored together by onResult and read together by checkAgeSignals: the time of the last
     * stored outcome and that outcome's JSON.
     */
    private const val SP_KEY_LAST_CHECK_TIME = "age_signals_last_check_time"
    private const val SP_KEY_CACHED_RESULT = "age_signals_cached_result"
    private const val CHECK_INTERVAL_MS = 24L * 60L * 60L * 1000L // 24 hours
    /**
     * Total attempts per step, first try included. Attempts 0 and 1 may be retried and attempt 2
     * is final.
     */
    private const val MAX_RETRY = 3
    /**
     * Base retry delay, doubled for each attempt: 2000 ms after attempt 0 and 4000 ms after
     * attempt 1.
     */
    private const val INITIAL_DELAY_MS = 2000L

    private var listener: AgeSignalsResultListener? = null
    /**
     * Bound to the main looper, so delayed retries run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Cached result JSON for late listener registration */
    @Volatile
    private var cachedResultJson: String? = null

    /**
     * Only these codes lead to a retry. Any other code, and any exception that is not an
     * AgeSignalsException, fails on the first occurrence.
     */
    private val retryableErrorCodes = setOf(
        AgeSignalsErrorCode.NETWORK_ERROR,
        AgeSignalsErrorCode.CANNOT_BIND_TO_SERVICE,
        AgeSignalsErrorCode.CLIENT_TRANSIENT_ERROR
    )

    /**
     * Inject a custom AgeSignalsManager instance (for testing only).
     * Set to null to reset to normal factory-created instance.
     */
    private var managerOverride: com.google.android.play.agesignals.AgeSignalsManager? = null

    /**
     * Both doRequestAccess and doCheck read the override on every attempt, so setting it affects
     * requests started afterwards.
     */
    fun setManagerForTesting(manager: com.google.android.play.agesignals.AgeSignalsManager?) {
        managerOverride = manager
    }

    /**
     * Start age signals check
     * @param activity 当前 Activity
     * @param forceRefresh 是否强制刷新，忽略缓存
     */
    fun checkAgeSignals(activity: Activity, forceRefresh: Boolean = false) {
        // A stored outcome is reused only if it is under 24 hours old and non-empty. Failures are
        // stored as well, so a failure is also replayed within that window unless forceRefresh is
        // true.
        if (!forceRefresh) {
            val lastCheckTime = Settings.getLong(SP_KEY_LAST_CHECK_TIME)
            val now = System.currentTimeMillis()
            if (now - lastCheckTime < CHECK_INTERVAL_MS) {
                val cached = Settings.getString(SP_KEY_CACHED_RESULT)
                if (cached.isNotEmpty()) {
                    // Filling the in-memory copy lets a listener registered later receive this
                    // replayed result too.
                    cachedResultJson = cached
                    AppManager.sendExternalCallback {
                        listener?.onResult(cached)
                    }
                    return
                }
            }
        }

        // The access step's retry counter starts at 0. doCheck keeps its own counter, so a full
        // run can take up to six attempts.
        doRequestAccess(activity, 0)
    }

    /**
     * Handle missing activity scenario
     */
    fun notifyMissingActivity() {
        // Uses -100 as the error code, with no call to the Play API. The error still goes through
        // onResult, so it is stored and timestamped like any other outcome.
        val json = buildErrorJson(
            -100,
            "No current Activity for requestAgeSignalsAccess"
        )
        Log.e(ws.TAG, "checkAgeSignals failed: $json")
        onResult(false, json)
    }

    private fun doRequestAccess(activity: Activity, attempt: Int) {
        Log.i(ws.TAG, "requestAgeSignalsAccess attempt=${attempt + 1}/$MAX_RETRY")
        try {
            // Created from the application context. The activity itself is used only by the access
            // request, which needs it.
            val manager = managerOverride
                ?: AgeSignalsManagerFactory.create(activity.applicationContext)
            val request = AgeSignalsAccessRequest.builder()
                .setActivity(activity)
                .build()
            manager.requestAgeSignalsAccess(request)
                .addOnSuccessListener { accessResult ->
                    val status = accessResult.ageSignalsStatus()
                    val resultJson = buildAccessResultJson(accessResult)
                    Log.i(ws.TAG, "requestAgeSignalsAccess success: $resultJson")
                    // Any status other than SHARED, including UNSPECIFIED and
                    // VERIFICATION_REQUIRED, ends the flow here with ageLower and ageUpper set to
                    // -1.
                    if (status != AgeSignalsStatus.SHARED) {
                        onResult(true, resultJson)
                    } else {
                        // Signals shared: query the actual age range via checkAgeSignals.
                        doCheck(activity.applicationContext, 0)
                    }
                }
                .addOnFailureListener { exception ->
                    handleFailure("requestAgeSignalsAccess", exception, attempt) {
                        doRequestAccess(activity, attempt + 1)
                    }
                }
        } catch (e: Exception) {
            Log.e(ws.TAG, "requestAgeSignalsAccess exception", e)
            // Exceptions thrown while building or sending the request are reported at once with
            // INTERNAL_ERROR. They never reach handleFailure, so they are not retried.
            onResult(false, buildErrorJson(AgeSignalsErrorCode.INTERNAL_ERROR, e.message ?: ""))
        }
    }

    private fun doCheck(context: Context, attempt: Int) {
        Log.i(ws.TAG, "checkAgeSignals attempt=${attempt + 1}/$MAX_RETRY")
        try {
            val manager = managerOverride
                ?: AgeSignalsManagerFactory.create(context)
            // The check sends no parameters; access was already granted in the step before.
            val request = AgeSignalsRequest.builder().build()
            manager.checkAgeSignals(request)
                .addOnSuccessListener { result ->
                    val resultJson = buildResultJson(result)
                    Log.i(ws.TAG, "checkAgeSignals success: $resultJson")
                    onResult(true, resultJson)
                }
                .addOnFailureListener { exception ->
                    handleFailure("checkAgeSignals", exception, attempt) {
                        doCheck(context, attempt + 1)
                    }
                }
        } catch (e: Exception) {
            Log.e(ws.TAG, "checkAgeSignals exception", e)
            onResult(false, buildErrorJson(AgeSignalsErrorCode.INTERNAL_ERROR, e.message ?: ""))
        }
    }

    private fun handleFailure(
        action: String,
        exception: Exception,
        attempt: Int,
        retry: () -> Unit
    ) {
        // Only an AgeSignalsException carries a Play error code, so every other exception counts
        // as INTERNAL_ERROR.
        val code = if (exception is AgeSignalsException) {
            exception.errorCode
        } else {
            AgeSignalsErrorCode.INTERNAL_ERROR
        }
        // Example: a NETWORK_ERROR on attempt 0 waits 2000 ms, and one on attempt 1 waits 4000 ms.
        // On attempt 2 the condition 2 < 2 is false, so the error is delivered.
        if (attempt < MAX_RETRY - 1 && code in retryableErrorCodes) {
            val waitMs = INITIAL_DELAY_MS * (1 shl attempt)
            Log.w(ws.TAG, "$action retryable error($code), retry in ${waitMs}ms", exception)
            handler.postDelayed({ retry() }, waitMs)
        } else {
            val json = buildErrorJson(code, exception.message ?: "")
            Log.e(ws.TAG, "$action failed: $json", exception)
            onResult(false, json)
        }
    }

    /**
     * The single exit for every outcome, success or failure, from every path.
     */
    private fun onResult(success: Boolean, resultJson: String) {
        // Report to ThinkingData only when signal data is present
        try {
            val resultObj = JSONObject(resultJson)
            val userStatus = resultObj.optString("userStatus", "")
            val ageSignalsStatus = resultObj.optString("ageSignalsStatus", "")
            val ageRangeSource = resultObj.optString("ageRangeSource", "")
            // Error JSON leaves all three fields empty, so failures are never sent to analytics.
            // Access-only and full results always fill ageSignalsStatus, so they always are.
            if (userStatus.isNotEmpty() || ageSignalsStatus.isNotEmpty() || ageRangeSource.isNotEmpty()) {
                trackResult(success, resultJson)
            }
        } catch (e: Exception) {
            // Unparseable result: skip tracking
        }

        // The memory copy, timestamp and JSON are all overwritten on each outcome, so only the
        // latest one is kept.
        cachedResultJson = resultJson
        Settings.putLong(SP_KEY_LAST_CHECK_TIME, System.currentTimeMillis())
        Settings.putString(SP_KEY_CACHED_RESULT, resultJson)

        AppManager.sendExternalCallback {
            listener?.onResult(resultJson)
        }
    }

    /**
     * Set result callback listener
     */
    fun setResultListener(listener: AgeSignalsResultListener?) {
        // A new listener replaces the old one. Passing null stops delivery, but the stored result
        // is kept.
        this.listener = listener
        if (listener != null && cachedResultJson != null) {
            // Captured before posting so that the replayed value cannot be changed by a later
            // onResult.
            val cached = cachedResultJson!!
            AppManager.sendExternalCallback {
                listener.onResult(cached)
            }
        }
    }

    /**
     * Has the same keys as the other two builders, so listeners can read one fixed shape. Fields
     * the access step cannot know get empty strings or -1.
     */
    private fun buildAccessResultJson(result: AgeSignalsAccessResult): String {
        return JSONObject().apply {
            put("success", true)
            put("errorCode", AgeSignalsErrorCode.NO_ERROR)
            put("errorMessage", "")
            put("userStatus", "")
            put("ageSignalsStatus", ageSignalsStatusToString(result.ageSignalsStatus()))
            put("ageLower", -1)
            put("ageUpper", -1)
            put("ageRangeSource", "")
            put("significantChangeStatus", "")
            put("significantChangeApprovalDate", "")
            put("installId", "")
        }.toString()
    }

    private fun buildResultJson(result: AgeSignalsResult): String {
        return JSONObject().apply {
            put("success", true)
            put("errorCode", AgeSignalsErrorCode.NO_ERROR)
            put("errorMessage", "")
            put("userStatus", "")
            // Reported as SHARED
            put("ageSignalsStatus", ageSignalsStatusToString(AgeSignalsStatus.SHARED))
            // A missing bound becomes -1. Example: an adult range gives ageLower 18 and ageUpper
            // -1.
            put("ageLower", result.ageLower() ?: -1)
            put("ageUpper", result.ageUpper() ?: -1)
            put("ageRangeSource", ageRangeSourceToString(result.ageRangeSource()))
            put("significantChangeStatus", significantChangeStatusToString(result.significantChangeStatus()))
            val approvalDate = result.significantChangeApprovalDate()
            // Epoch milliseconds from Date.time, or -1 when there is no date. This is a number,
            // whereas the other two builders put an empty string here.
            put("significantChangeApprovalDate", approvalDate?.time ?: -1L)
            put("installId", result.installId() ?: "")
        }.toString()
    }

    /**
     * errorCode holds either a Play AgeSignalsErrorCode or -100 from notifyMissingActivity.
     */
    private fun buildErrorJson(errorCode: Int, errorMessage: String): String {
        return JSONObject().apply {
            put("success", false)
            put("errorCode", errorCode)
            put("errorMessage", errorMessage)
            put("userStatus", "")
            put("ageSignalsStatus", "")
            put("ageLower", -1)
            put("ageUpper", -1)
            put("ageRangeSource", "")
            put("significantChangeStatus", "")
            put("significantChangeApprovalDate", "")
            put("installId", "")
        }.toString()
    }

    private fun ageSignalsStatusToString(status: Int?): String {
        // Null and unknown values map to an empty string. That empty value is what onResult checks
        // before tracking.
        return when (status) {
            AgeSignalsStatus.UNSPECIFIED -> "UNSPECIFIED"
            AgeSignalsStatus.SHARED -> "SHARED"
            AgeSignalsStatus.NOT_SHARED -> "NOT_SHARED"
            AgeSignalsStatus.VERIFICATION_REQUIRED -> "VERIFICATION_REQUIRED"
            else -> ""
        }
    }

    /**
     * The same rule applies here: null or an unrecognised source gives an empty string.
     */
    private fun ageRangeSourceToString(source: Int?): String {
        return when (source) {
            AgeRangeSource.TIER_A -> "TIER_A"
            AgeRangeSource.TIER_B -> "TIER_B"
            AgeRangeSource.TIER_C -> "TIER_C"
            AgeRangeSource.TIER_D -> "TIER_D"
            AgeRangeSource.UNSPECIFIED -> "UNSPECIFIED"
            else -> ""
        }
    }

    /**
     * Again, null or an unrecognised status gives an empty string.
     */
    private fun significantChangeStatusToString(status: Int?): String {
        return when (status) {
            SignificantChangeStatus.APPROVED -> "APPROVED"
            SignificantChangeStatus.PENDING -> "PENDING"
            SignificantChangeStatus.DECLINED -> "DECLINED"
            SignificantChangeStatus.UNSPECIFIED -> "UNSPECIFIED"
            else -> ""
        }
    }

    private fun trackResult(success: Boolean, resultJson: String) {
        try {
            val props = JSONObject().apply {
                put("success", success)
                // Parses the JSON that onResult has already parsed, and renames each key to
                // snake_case for the analytics event.
                val resultObj = JSONObject(resultJson)
                put("user_status", resultObj.optString("userStatus", ""))
                put("age_signals_status", resultObj.optString("ageSignalsStatus", ""))
                put("age_lower", resultObj.optInt("ageLower", -1))
                put("age_upper", resultObj.optInt("ageUpper", -1))
                put("age_range_source", resultObj.optString("ageRangeSource", ""))
                put("significant_change_status", resultObj.optString("significantChangeStatus", ""))
                // optString turns a number into text, so 1234567890 is sent as "1234567890" and a
                // missing date as "-1".
                put("significant_change_approval_date", resultObj.optString("significantChangeApprovalDate", ""))
                // All three builders always write errorCode, so the default of 0 applies only if
                // that key were missing.
                put("error_code", resultObj.optInt("errorCode", 0))
                put("error_message", resultObj.optString("errorMessage", ""))
                put("install_id", resultObj.optString("installId", ""))
            }
            ThinkingDataManager.trackInternalEvent("ws_app_age_signals_result", props)
        } catch (e: Exception) {
            // Tracking errors are only logged. Storing and dispatching the result in onResult
            // still go ahead.
            Log.e(ws.TAG, "trackResult error", e)
        }
    }
}
