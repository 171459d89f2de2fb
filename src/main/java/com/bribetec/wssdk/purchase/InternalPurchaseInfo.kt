/*
 * Wraps a Google Play Billing purchase and its optional product details in a mutable record for
 * internal use by the purchase flow. The constructor copies the purchase fields and works out
 * currency, unit price and revenue from the product details, and setPayload may then replace the
 * payload and vid. The record goes to JSON through Gson and comes back through build, which clears
 * the verifying flag and the current retry count but keeps totalRetryCount. From it the code
 * builds the public IapPurchaseInfo, a verification payload and event data for ThinkingData.
 */
package com.bribetec.wssdk.purchase

import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import com.bribetec.wssdk.ws

import org.json.JSONObject

/**
 * 内部使用
 */
class InternalPurchaseInfo(sessionId: String, purchase: Purchase, productDetails: ProductDetails?) {

    var sessionId = ""
    var productId = ""    // id of the first subscription/product in this purchase
    var productType = BillingClient.ProductType.INAPP
    var orderId = ""
    var vid = "" // virtual id for productId
    var purchaseTime = 0L
    var purchaseToken = ""
    var developerPayload = ""
    var obfuscatedAccountId = ""
    var obfuscatedProfileId = ""
    var productIdList = ""    // ids of all items in this purchase
    var purchaseState = 0     // @see Purchase.PurchaseState
    var isAcknowledged = false
    var isAutoRenewing = false
    var currency = ""
    var price = 0.0
    var quantity = 0
    var revenue = 0.0

    /**
     * Starts as an OK BillingResult and is passed with purchaseState to updatePurchaseState when
     * the external info is built.
     */
    var responseCode  = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
    var isRestore = false
    var isExpired = false
    var expiredTime = 0L
    /**
     * isVerifying and curRetryCount are reset by build, so they only count within one loaded copy;
     * totalRetryCount survives the JSON round trip.
     */
    var isVerifying = false
    var curRetryCount = 0
    var totalRetryCount = 0

    init {
        this.sessionId = sessionId
        // Only the first product of a multi-product purchase becomes productId, and an empty
        // product list gives "".
        this.productId = if(purchase.products.isNotEmpty()) purchase.products[0] else ""
        // vid mirrors productId until setPayload supplies another value.
        vid = productId
        orderId = purchase.orderId ?: ""
        productType = productDetails?.productType ?: BillingClient.ProductType.INAPP
        purchaseTime = purchase.purchaseTime
        purchaseToken = purchase.purchaseToken
        developerPayload = purchase.developerPayload
        purchase.accountIdentifiers?.let {
            // A string template turns a null identifier into the text "null", not an empty string.
            obfuscatedAccountId = "${it.obfuscatedAccountId}"
            obfuscatedProfileId = "${it.obfuscatedProfileId}"
        }
        // List.toString gives bracketed text such as "[a, b]", not JSON.
        productIdList = purchase.products.toString()
        purchaseState = purchase.purchaseState
        isAcknowledged = purchase.isAcknowledged
        isAutoRenewing = purchase.isAutoRenewing
        currency = getCurrency(productDetails)
        price = getPrice(productDetails)
        quantity = purchase.quantity
        // Unit price times quantity, e.g. 0.99 × 3 gives about 2.97 as a floating-point value.
        revenue = price * quantity
    }

    /**
     * A blank payload clears developerPayload and leaves vid as it was. A JSON object payload
     * takes vid from its "vid" key, and optString gives "" when the key is missing. Anything that
     * does not parse as an object, e.g. "gem_pack", becomes vid itself and is rewritten as
     * {"vid":"gem_pack"}. Any vid still blank at the end falls back to productId.
     */
    fun setPayload(developerPayload: String) {
        if(developerPayload.isBlank()) {
            this.developerPayload = ""
            return
        }
        Log.d(ws.TAG, "IAP.setPayload=[${developerPayload}]")
        this.developerPayload = developerPayload
        try {
            vid = JSONObject(developerPayload).optString("vid")
        } catch (e: Exception) {
            Log.w(ws.TAG, "IAP.setDeveloperPayload e=[$e] developerPayload=[${developerPayload}]")
            vid = developerPayload
            val payload = JSONObject()
            payload.put("vid", vid)
            this.developerPayload = payload.toString()
        }
        if(vid.isBlank()) vid = productId
    }

    /**
     * errorCode is always OK here, and the reported state comes from updatePurchaseState using
     * responseCode and purchaseState.
     */
    fun buildExternalPurchaseInfo(): IapPurchaseInfo {
        val iapInfo = IapPurchaseInfo()
        iapInfo.productId = productId
        iapInfo.vid = vid
        iapInfo.productType = productType
        iapInfo.quantity = quantity
        iapInfo.orderId = orderId
        iapInfo.purchaseTime = purchaseTime
        iapInfo.errorCode = BillingClient.BillingResponseCode.OK
        iapInfo.isRestore = isRestore
        iapInfo.isAcknowledged = isAcknowledged
        iapInfo.isAutoRenewed = isAutoRenewing
        iapInfo.expiredTime = expiredTime
        iapInfo.isExpired = isExpired
        iapInfo.developerPayload = developerPayload
        iapInfo.updatePurchaseState(responseCode, purchaseState)

        return iapInfo
    }

    companion object {
        fun build(jsonString: String): InternalPurchaseInfo {
            val info = Gson().fromJson<InternalPurchaseInfo>(jsonString, InternalPurchaseInfo::class.java)
            // Clearing these makes a restored record eligible for verification and gives it a
            // fresh per-session retry count.
            info.isVerifying = false
            info.curRetryCount = 0
            return info
        }
    }

    fun toJSONString(): String {
        return Gson().toJson(this)
    }

    /**
     * True only for a PURCHASED state that is not already being verified, so pending purchases are
     * skipped.
     */
    fun shouldVerify(): Boolean {
        return !isVerifying && purchaseState == Purchase.PurchaseState.PURCHASED
    }

    /**
     * Both counters rise together, but only curRetryCount is reset on rebuild.
     */
    fun increaseRetryCount() {
        totalRetryCount++
        curRetryCount++
    }

    fun buildVerifyData(): JSONObject {
        val verifyData = JSONObject()
        try {
            // isSubs is true only for the SUBS product type, and anything else counts as a
            // one-time product.
            verifyData.put("isSubs", (productType == BillingClient.ProductType.SUBS))
            verifyData.put("orderId", orderId)
            verifyData.put("purchaseToken", purchaseToken)
            verifyData.put("productId", productId)
            verifyData.put("vid", vid)
            verifyData.put("currency", currency)
            verifyData.put("price", price)
            verifyData.put("quantity", quantity)
            verifyData.put("ad_id", Settings.getString(Settings.ID.GOOGLE_AD_ID.toString()))
            verifyData.put("developer_payload", developerPayload)

            // Preset properties are copied into the super properties object and overwrite keys of
            // the same name. The distinct and account ids are then set last, so they win over
            // both. An exception stops the remaining puts, and the partly filled object is still
            // returned.
            val superProperties = ThinkingDataManager.getSuperProperties()
            val presetProperties = ThinkingDataManager.getPresetProperties()
            val keys = presetProperties.keys();
            while (keys.hasNext()) {
                val keyStr = keys.next();
                superProperties.put(keyStr, presetProperties.get(keyStr))
            }
            superProperties.put("#distinct_id", ThinkingDataManager.getDistinctId())
            superProperties.put("#account_id", Settings.getString(Settings.ID.USER_LOGIN_ID.toString()))

            verifyData.put("superProperties", superProperties)
        } catch (e: Exception) {
            Log.w(ws.TAG, "IAP.buildVerifyData e=[$e]")
        }
        return  verifyData
    }

    fun buildTDData(): JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("state", purchaseState)
            jsonObject.put("transaction_id", orderId)
            jsonObject.put("product_id", productId)
            jsonObject.put("vid", vid)
            jsonObject.put("session_uuid", sessionId)
            jsonObject.put("quantity", quantity)
            jsonObject.put("purchase_token", purchaseToken)
            jsonObject.put("purchase_time", purchaseTime)
            jsonObject.put("developer_payload", developerPayload)
            jsonObject.put("is_acknowledged", isAcknowledged)
            jsonObject.put("is_auto_renewing", isAutoRenewing)
            jsonObject.put("is_restore", isRestore)
            jsonObject.put("product_id_list", productIdList)
            jsonObject.put("obfuscated_account_id", obfuscatedAccountId)
            jsonObject.put("obfuscated_profile_id", obfuscatedProfileId)
            jsonObject.put("product_type", productType)
            jsonObject.put("currency", currency)
            jsonObject.put("price", price)
            jsonObject.put("revenue", revenue)
            // Reports the lifetime retry total, not the per-session count.
            jsonObject.put("retry_count", totalRetryCount)
        } catch (e: Exception) {
            Log.w(ws.TAG, "IAP.buildTDData e=[$e]")
        }
        return jsonObject
    }

    /**
     * Adds the billing response code and the action label to the common event fields from
     * buildTDData.
     */
    fun buildFinishTDData(billingResult: BillingResult, action: String): JSONObject {
        val jsonObject = buildTDData()
        try {
            jsonObject.put("error_code", billingResult.responseCode)
            jsonObject.put("action", action)
        } catch (e: Exception) {
            Log.w(ws.TAG, "IAP.buildFinishTDData e=[$e]")
        }
        return jsonObject
    }

    /**
     * Prices come in micros, so 990000 becomes 0.99. In-app products use the one-time offer, and
     * others use the first pricing phase of the first subscription offer. Null details or missing
     * parts give 0.0, and an empty offer or phase list makes get(0) throw, which is caught and
     * also leaves 0.0.
     */
    private fun getPrice(productDetails: ProductDetails?): Double {
        var price = 0.0
        if(productDetails == null) return price
        try {
            if(productDetails.productType == BillingClient.ProductType.INAPP) {
                return productDetails.oneTimePurchaseOfferDetails?.priceAmountMicros?.toDouble()?.div(1000000.0) ?: 0.0
            }
            else {
                price = productDetails.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.priceAmountMicros?.toDouble()?.div(1000000.0) ?: 0.0
            }
            Log.d(ws.TAG, "    price=[${price}]")
        } catch (e: Exception) {
            Log.e(ws.TAG, "IAP.getPrice e=[$e]")
        }
        return price
    }

    private fun getCurrency(productDetails: ProductDetails?): String {
        var priceCurrencyCode = ""
        if(productDetails == null) return priceCurrencyCode
        try {
            if(productDetails.productType == BillingClient.ProductType.INAPP) {
                // Calling toString on a null currency code yields the text "null" rather than "".
                return productDetails.oneTimePurchaseOfferDetails?.priceCurrencyCode.toString()
            }
            else {
                // The subscription currency comes from the same first phase of the first offer as
                // the price, so the two stay consistent.
                priceCurrencyCode = productDetails.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.priceCurrencyCode.toString()
            }
            Log.d(ws.TAG, "    priceCurrencyCode=[${priceCurrencyCode}]")
        } catch (e: Exception) {
            Log.e(ws.TAG, "IAP.getCurrency e=[$e]")
        }
        return priceCurrencyCode
    }
}
