/*
 * Continues a purchase once its product details have been fetched. The first returned product is
 * cached under the requested id and passed to IAPManager.startPurchase along with the activity and
 * payload; otherwise the purchase listener is told the item is unavailable.
 */
package com.bribetec.wssdk.purchase

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.bribetec.wssdk.ws

/**
 * 从Google Play查询交易商品信息回调
 */
class StartPurchaseQueryListener(
    private val productId: String,
    private val activity: Activity,
    private val developerPayload: String?
) : IAPManager.InternalQueryGoodsListener {

    override fun onQueryGoods(result: Int, productInfoList: List<IapProductInfo>?) {
        Log.i(
            ws.TAG,
            "IAP.startPurchase.queryGoods: billingResult=[$result], productInfoList=[$productInfoList]"
        )
        // Only the first list entry is used. An OK result with a null or empty list is handled
        // like a failure.
        if (result == BillingClient.BillingResponseCode.OK && productInfoList != null && productInfoList.isNotEmpty()) {
            IAPManager.productInfoMap[productId] = productInfoList[0]
            IAPManager.startPurchase(
                productInfo = productInfoList[0],
                activity,
                developerPayload
            )
        } else {
            // The original result code is replaced by ITEM_UNAVAILABLE, and nothing is sent when
            // internalIapListener is null.
            IAPManager.internalIapListener?.onPurchasesUpdated(
                result = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                null, false
            )
        }
    }
}
