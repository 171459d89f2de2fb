/*
 * Mutable record of one purchase, rendered as JSON in two shapes. buildJSONObject gives camelCase
 * keys and maps productType to ws.ProductType. buildTDData gives snake_case keys, keeps the
 * billing library's raw product type and leaves out the purchase token. updatePurchaseState sets
 * purchaseState from a BillingResult and a Google purchase state. Fields start at empty, zero or
 * false defaults, so JSON built before they are set carries those defaults.
 */
package com.bribetec.wssdk.purchase

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.bribetec.wssdk.ws
import org.json.JSONObject

/**
 * 对外的购买信息，以 JSON 回调给游戏。
 */
class IapPurchaseInfo {
    /**
     * These String fields are non-null and start empty, so each JSON key is always written, with
     * at least an empty string.
     */
    var productId = ""
    var vid = ""
    /**
     * Holds the billing library's product type string; with the INAPP default, a record whose type
     * is never set is reported as in-app.
     */
    var productType = BillingClient.ProductType.INAPP
    var quantity = 0
    var orderId = ""
    var errorCode = 0
    var isRestore = false
    var purchaseTime = 0L
    var verifyState = ws.PurchaseVerifyState.NOT_START
    var purchaseState = ws.PurchaseState.PURCHASING // @see ws.PurchaseState
    var purchaseToken = ""
    var developerPayload = ""
    var isAcknowledged = false
    var isAutoRenewed = false
    var expiredTime = 0L // 过期时间（秒）
    var isExpired = false

    /**
     * Turns a billing result and a Google purchase state into ws.PurchaseState: any code other
     * than OK is FAILED; PURCHASED stays PURCHASED; any other state (Google's PENDING or
     * UNSPECIFIED) is not paid yet and becomes PENDING.
     */
    fun updatePurchaseState(result: BillingResult, purchaseState: Int) {
        this.purchaseState = if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            ws.PurchaseState.FAILED
        } else when (purchaseState) {
            Purchase.PurchaseState.PURCHASED -> ws.PurchaseState.PURCHASED
            else -> ws.PurchaseState.PENDING
        }
    }

    fun buildJSONObject(): JSONObject {
        val ret = JSONObject()
        // If a put throws, the warning is logged and the object is still returned with the keys
        // written before the failure, so callers get a JSONObject and never null.
        try {
            ret.put("productId", productId)
            ret.put("vid", vid)
            // Any product type other than the billing INAPP string, including an empty one, is
            // reported as ws.ProductType.SUBS.
            ret.put("productType", if (productType == BillingClient.ProductType.INAPP) ws.ProductType.INAPP else ws.ProductType.SUBS)
            ret.put("quantity", quantity)
            ret.put("orderId", orderId)
            ret.put("errorCode", errorCode)
            ret.put("isRestore", isRestore)
            ret.put("purchaseTime", purchaseTime)
            ret.put("verifyState", verifyState)
            ret.put("purchaseState", purchaseState)
            ret.put("purchaseToken", purchaseToken)
            ret.put("developerPayload", developerPayload)
            ret.put("isAcknowledged", isAcknowledged)
            ret.put("isAutoRenewed", isAutoRenewed)
            ret.put("expiredTime", expiredTime)
            ret.put("isExpired", isExpired)
        } catch (e: Exception) {
            Log.w(ws.TAG, "IapPurchaseInfo.buildJSONObject e=[$e]")
        }
        return ret
    }

    fun buildTDData(): JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("product_id", productId)
            jsonObject.put("vid", vid)
            // Unlike buildJSONObject, product_type here is the billing library's raw string,
            // orderId is sent as transaction_id, and purchaseToken is not included.
            jsonObject.put("product_type", productType)
            jsonObject.put("state", purchaseState)
            jsonObject.put("verify_state", verifyState)
            jsonObject.put("quantity", quantity)
            jsonObject.put("transaction_id", orderId)
            jsonObject.put("error_code", errorCode)
            jsonObject.put("is_restore", isRestore)
            jsonObject.put("purchase_time", purchaseTime)
            jsonObject.put("developer_payload", developerPayload)
            jsonObject.put("is_acknowledged", isAcknowledged)
            jsonObject.put("is_auto_renewing", isAutoRenewed)
            jsonObject.put("expired_time", expiredTime)
            jsonObject.put("is_expired", isExpired)
        } catch (e: Exception) {
            Log.w(ws.TAG, "IapPurchaseInfo.buildTDData e=[$e]")
        }
        return jsonObject
    }
}
