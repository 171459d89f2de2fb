/*
 * Wraps a Google Play Billing ProductDetails into flat price and text fields, all filled once in
 * the constructor, and exports part of them as a JSONObject. One-time products take their price
 * from the one-time offer. Any other type takes it from the first pricing phase of the first
 * subscription offer. Billing period and recurrence mode are read only from subscription data and
 * otherwise keep their defaults.
 */
package com.bribetec.wssdk.purchase

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.bribetec.wssdk.ws
import java.util.Currency
import org.json.JSONObject

class IapProductInfo(internal val productDetails: ProductDetails) {
    internal var productId: String = ""
    internal var productType: String = BillingClient.ProductType.INAPP
    internal var formattedPrice: String = ""
    internal var price: Double
    internal var currencyCode: String = ""
    internal var currencySymbol: String = ""
    internal var localizedTitle: String = ""
    internal var localizedDescription: String = ""
    internal var billingPeriod: String = ""
    internal var recurrenceMode: Int = 1 // 因為默認是 1

    init {
        productId = productDetails.productId
        productType = productDetails.productType
        localizedTitle = productDetails.name
        localizedDescription = productDetails.description
        val formattedPrice: String
        val priceAmountMicros: Long
        val priceCurrencyCode: String
        if(productDetails.productType == BillingClient.ProductType.INAPP) {
            // A null one-time offer makes toString() produce the text "null", not an empty string,
            // and the price falls back to 0.
            formattedPrice = productDetails.oneTimePurchaseOfferDetails?.formattedPrice.toString()
            priceAmountMicros = productDetails.oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0
            priceCurrencyCode = productDetails.oneTimePurchaseOfferDetails?.priceCurrencyCode.toString()
        }
        else {
            var subscriptionOfferDetails = productDetails.subscriptionOfferDetails?.get(0)
            // Only the first offer and its first pricing phase are read, so the reported price is
            // that phase's price, which can differ from a later recurring phase.
            var pricingPhase = subscriptionOfferDetails?.pricingPhases?.pricingPhaseList?.get(0)
            formattedPrice = pricingPhase?.formattedPrice.toString()
            priceAmountMicros = pricingPhase?.priceAmountMicros ?: 0
            priceCurrencyCode = pricingPhase?.priceCurrencyCode.toString()
        }

        this.formattedPrice = formattedPrice
        // Converts micros to currency units, e.g. 1990000 becomes 1.99.
        price = priceAmountMicros / 1000000.0
        currencyCode = priceCurrencyCode
        try {
            // 取得貨幣的國際標準組織代碼(ex:USD,TWD,JPY)
            val currency = Currency.getInstance(priceCurrencyCode);
            // 回傳預設語言環境下代表貨幣的符號
            currencySymbol = currency.symbol;
        } catch (ex : Exception) {
            // Currency.getInstance throws for codes it does not recognise, including the text
            // "null", so the symbol falls back to the raw code.
            currencySymbol = priceCurrencyCode
        }

        // Both lists are checked as non-empty before get(0), so a one-time product keeps
        // billingPeriod "" and recurrenceMode 1.
        if(productDetails.subscriptionOfferDetails.isNullOrEmpty() == false &&
            productDetails.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList.isNullOrEmpty() == false) {
            var subscriptionOfferDetails = productDetails.subscriptionOfferDetails?.get(0)
            var pricingPhase = subscriptionOfferDetails?.pricingPhases?.pricingPhaseList?.get(0)
            // P1W(1周),P1M(1個月),P3M(3個月),P6M(6個月),P1Y(1年)
            this.billingPeriod = pricingPhase?.billingPeriod.toString()
            // 1:INFINITE_RECURRING,2:FINITE_RECURRING,3:NON_RECURRING
            this.recurrenceMode = pricingPhase?.recurrenceMode ?: 1
        }


    }

    /**
     * Any type other than INAPP is exported as SUBS. billingPeriod and recurrenceMode are not
     * included, and a failing put leaves only the keys already added.
     */
    fun buildJSONObject() : JSONObject {
        var ret = JSONObject()
        try {
            ret.put("productId", this.productId)
            ret.put("productType", if(this.productType == BillingClient.ProductType.INAPP) ws.ProductType.INAPP else ws.ProductType.SUBS)
            ret.put("localizedTitle", this.localizedTitle)
            ret.put("localizedDescription", this.localizedDescription)
            ret.put("formattedPrice", this.formattedPrice)
            ret.put("price", this.price)
            ret.put("currencyCode", this.currencyCode)
            ret.put("currencySymbol", this.currencySymbol)
        }catch (e : Exception) {
        }

        return ret
    }

}
