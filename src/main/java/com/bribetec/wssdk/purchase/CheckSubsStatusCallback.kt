/*
 * Handles the OkHttp reply to a subscription-status request. It reads the JSON body and works out
 * four things from the data object: availability from subscriptionState, expiry from the first
 * line item with an expiryTime, and the latest order id. It writes these into purchaseInfo, copies
 * them into the matching cached entry in IAPManager.purchaseInfoMapSubs, and posts a save to the
 * main handler. It then reports through IAPManager.onCheckSubsStatusResponse. isAvailable is a Ref
 * shared with the caller, so the caller sees what is written here, and failure paths pass on
 * whatever value it already holds.
 */
package com.bribetec.wssdk.purchase

import android.util.Log
import java.io.IOException
import java.time.Instant
import kotlin.io.use
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * 检测订阅商品状态的回调函数
 * @param purchaseInfo 商品的订阅信息
 * @param isAvailable 是否可用
 */
class CheckSubsStatusCallback(
    private val purchaseInfo: IapPurchaseInfo,
    private val isAvailable: Ref.ObjectRef<Boolean>,
) : Callback {
    /**
     * A network failure reports an unsuccessful check and passes the shared availability value on
     * unchanged.
     */
    override fun onFailure(call: Call, e: IOException) {
        if (IAPManager.DEBUG) {
            Log.d("ws", "IAP.checkSubsStatus verify onFailure: $e")
        }
        IAPManager.onCheckSubsStatusResponse(purchaseInfo, false, isAvailable.element)
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path, including the early returns below.
        response.use {
            val purchaseInfo = purchaseInfo
            val isAvailable = isAvailable
            if (IAPManager.DEBUG) {
                Log.d("ws", "IAP.checkSubsStatus  verify onResponse: $response")
            }
            // A non-200 status, like a missing body below, ends the same way as a network failure
            // and leaves purchaseInfo untouched.
            if (response.code != 200) {
                IAPManager.onCheckSubsStatusResponse(purchaseInfo, false, isAvailable.element)
                return
            }
            val jsonStr = response.body?.string() ?: run {
                IAPManager.onCheckSubsStatusResponse(purchaseInfo, false, isAvailable.element)
                return
            }

            // A body that is not valid JSON throws here, outside the try below, so no
            // onCheckSubsStatusResponse call is made for it.
            val json = JSONObject(jsonStr)
            val errCode = json.optInt("err_code", 0)
            val errMsg = json.optString("err_msg", "")
            val dataObject = json.optJSONObject("data")
            if (IAPManager.DEBUG) {
                Log.d("ws", "IAP.checkSubsStatus data=[$dataObject]")
            }
            // These defaults stay in place when data or a field is missing, or when parsing
            // throws: not expired, expiry 0, no new order id.
            var isExpired = false
            var expiredTime: Long = 0
            var latestOrderId = ""
            try {
                dataObject?.let {
                    it.optString("latestOrderId")?.let { id ->
                        latestOrderId = id
                    }
                }
                val subscriptionState = dataObject?.optString("subscriptionState")
                isExpired = subscriptionState == "SUBSCRIPTION_STATE_EXPIRED"

                val availableStateList = listOf(
                    "SUBSCRIPTION_STATE_ACTIVE",
                    "SUBSCRIPTION_STATE_IN_GRACE_PERIOD", // 处于收费问题状态但仍具有对该项目的访问权限的订阅。
                    "SUBSCRIPTION_STATE_PAUSED",
                    "SUBSCRIPTION_STATE_CANCELED"
                )
                // The result is written into the shared Ref. A null state, or any state string not
                // in the list, gives false.
                isAvailable.element = availableStateList.contains(subscriptionState)

                val lineItems = dataObject?.optJSONArray("lineItems")
                lineItems?.let {
                    // Takes the expiryTime of the first line item that has one, in epoch seconds.
                    // Instant.parse throws on a non-ISO-8601 string, which jumps to the empty
                    // catch and skips the debug log.
                    for (i in 0 until it.length()) {
                        val expireTime = it.getJSONObject(i).optString("expiryTime")
                        if (expireTime.isNotEmpty()) {
                            expiredTime = Instant.parse(expireTime).epochSecond
                            break
                        }
                    }
                }

                if (IAPManager.DEBUG) {
                    Log.d(
                        "ws",
                        "IAP.checkSubsStatus subscriptionState=[$subscriptionState] isAvailable=[${isAvailable.element}] expiredTime=[$expiredTime] isExpired=[$isExpired]"
                    )
                }
            } catch (e: Exception) {
            }

            purchaseInfo.expiredTime = expiredTime
            // Being unavailable also counts as expired. For example, CANCELED gives false, while a
            // state outside the list gives true even though isExpired above stayed false.
            purchaseInfo.isExpired = isExpired || isAvailable.element == false
            // An empty order id keeps the order id that is already stored.
            if (latestOrderId.isNotEmpty()) {
                purchaseInfo.orderId = latestOrderId
            }
            // Updates the cached entry only if one exists for this product. The save runs on the
            // main thread, not on the OkHttp callback thread.
            val purchaseInfoMap = IAPManager.purchaseInfoMapSubs[purchaseInfo.productId]
            purchaseInfoMap?.let {
                it.orderId = purchaseInfo.orderId
                it.expiredTime = purchaseInfo.expiredTime
                it.isExpired = purchaseInfo.isExpired
                IAPManager.mainHandler.post {
                    IAPManager.savePurchaseInfoSubs()
                }
            }

            // Success here only means a 200 response with a body was read; the availability
            // argument carries the actual outcome.
            IAPManager.onCheckSubsStatusResponse(purchaseInfo, true, isAvailable.element)
        }
    }
}
