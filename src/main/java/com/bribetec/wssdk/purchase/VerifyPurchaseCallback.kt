/*
 * Handles the OkHttp reply to a server-side purchase verification. It fills the shared dataObject
 * with diagnostic fields such as http_code, err_code, err_msg, is_sandbox, fail_main_reason and
 * exp_msg. For SUBS products it also updates expiry on purchaseInfo. It sets the three Ref holders
 * the caller shares with it. Each path except a body that is not valid JSON ends in one
 * IAPManager.onVerifyResponse call carrying the Refs' current values, so failure paths pass the
 * caller's starting values through unchanged.
 */
package com.bribetec.wssdk.purchase

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.bribetec.wssdk.ws
import java.io.IOException
import java.net.HttpURLConnection
import java.time.Instant
import kotlin.io.use
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

/**
 * The three Refs are both inputs and outputs: whatever value they hold when the callback is built
 * is what gets reported unless a parsed response overwrites it.
 */
class VerifyPurchaseCallback(
    private val dataObject: JSONObject,
    private val purchaseInfo: InternalPurchaseInfo,
    private val verifyResult: Ref.BooleanRef,
    private val shouldRetry: Ref.BooleanRef,
    private val verifyErrorCode: Ref.IntRef
) : Callback {
    /**
     * Records the reason and the exception message, using an empty string when the message is
     * null, then reports with the Refs unchanged.
     */
    override fun onFailure(call: Call, e: IOException) {
        Log.d(ws.TAG, "iap verify onFailure: $e")
        dataObject.put("fail_main_reason", "request_failure")
        dataObject.put("exp_msg", e.message ?: "")
        IAPManager.onVerifyResponse(
            purchaseInfo = purchaseInfo,
            verifyResult = verifyResult.element,
            shouldRetry = shouldRetry.element,
            verifyErrorCode = verifyErrorCode.element,
            dataObject
        )
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on each return path.
        response.use {
            val dataObject = dataObject
            val purchaseInfo = purchaseInfo
            val verifyResult = verifyResult
            val shouldRetry = shouldRetry
            val verifyErrorCode = verifyErrorCode
            Log.d(ws.TAG, "iap verify onResponse: $response")

            val httpCode = response.code

            // http_code is recorded before the status check, so it is present on both the failure
            // and success paths.
            dataObject.put("http_code", httpCode)
            if (httpCode != HttpURLConnection.HTTP_OK) {
                dataObject.put("fail_main_reason", "http_code_not_200")
                IAPManager.onVerifyResponse(
                    purchaseInfo,
                    verifyResult.element,
                    shouldRetry.element,
                    verifyErrorCode.element,
                    dataObject
                )
                return
            }

            // A null body reports failure with the Refs unchanged. A body that is not valid JSON
            // throws at the next step and never reaches onVerifyResponse.
            val jsonStr = response.body?.string() ?: run {
                dataObject.put("fail_main_reason", "response_body_null")
                IAPManager.onVerifyResponse(
                    purchaseInfo,
                    verifyResult.element,
                    shouldRetry.element,
                    verifyErrorCode.element,
                    dataObject
                )
                return
            }

            val json = JSONObject(jsonStr)
            Log.d(ws.TAG, "iap verify onResponse: $json")
            val err_code = json.optInt("err_code", 0)
            val err_msg = json.optString("err_msg", "")

            // The purchase is marked sandbox when data.purchaseType is 0. A missing data object
            // gives false, and so does a missing field, because it defaults to -1.
            val isSandbox = json.optJSONObject("data")
                ?.let { it.optInt("purchaseType", -1) == 0 } ?: false
            var isSubsExpired = false
            // Subscription state and expiry are only checked for SUBS products; other product
            // types leave purchaseInfo's expiry fields as they were.
            if (purchaseInfo.productType == BillingClient.ProductType.SUBS) {
                var isSubsAvailable = false
                var expiredTime: Long = 0
                try {
                    val subscriptionState = json.optJSONObject("data")?.let {
                        it.optString("subscriptionState")
                    }
                    isSubsExpired = subscriptionState == "SUBSCRIPTION_STATE_EXPIRED"
                    val availableStateList = listOf(
                        "SUBSCRIPTION_STATE_ACTIVE",
                        "SUBSCRIPTION_STATE_IN_GRACE_PERIOD", // 处于收费问题状态但仍具有对该项目的访问权限的订阅。
                        "SUBSCRIPTION_STATE_PAUSED",
                        "SUBSCRIPTION_STATE_CANCELED"
                    )
                    // A missing state, or any state not in this list, counts as unavailable.
                    isSubsAvailable = availableStateList.contains(subscriptionState)
                    val subsArray = json.optJSONObject("data")?.optJSONArray("lineItems")
                    subsArray?.let {
                        // Uses the first line item with a non-empty expiryTime, in epoch seconds.
                        // A parse exception is swallowed, leaving expiredTime at 0 and keeping any
                        // flags already set.
                        for (i in 0 until it.length()) {
                            val expireTime = it.getJSONObject(i).optString("expiryTime")
                            if (expireTime.isNotEmpty()) {
                                expiredTime = Instant.parse(expireTime).epochSecond
                                break
                            }
                        }
                    }
                } catch (e: Exception) {
                }
                purchaseInfo.expiredTime = expiredTime
                // For example, a CANCELED state gives false here, while any unlisted state gives
                // true.
                purchaseInfo.isExpired = isSubsExpired || !isSubsAvailable
                Log.d(
                    ws.TAG,
                    "iap verify onResponse subs: isSubsExpired=[$isSubsExpired] isSubsAvailable=[$isSubsAvailable] expiredTime=[${expiredTime}]"
                )
            }
            dataObject.put("err_code", err_code)
            dataObject.put("err_msg", err_msg)
            dataObject.put("is_sandbox", isSandbox)
            // The server code is stored whatever its value, so the caller sees it on both success
            // and failure.
            verifyErrorCode.element = err_code
            // Only this code sets verifyResult to true; for any other code, verifyResult keeps its
            // incoming value.
            if (err_code == 2000) {
                // 验证成功
                verifyResult.element = true
                shouldRetry.element = false
            } else {
                // For any other non-2000 code, shouldRetry stays as the caller passed it in.
                if (err_code == 74003) {
                    // 验证失败, 不再重试
                    shouldRetry.element = false
                }
                dataObject.put("fail_main_reason", "err_code_not_2000")
            }
            // This call is reached for both outcomes. fail_main_reason is only set here when
            // err_code was not 2000.
            IAPManager.onVerifyResponse(
                purchaseInfo,
                verifyResult.element,
                shouldRetry.element,
                verifyErrorCode.element,
                dataObject
            )
        }
    }

}
