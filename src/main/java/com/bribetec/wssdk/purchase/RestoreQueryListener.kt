/*
 * Runs after product details for restored purchases have been queried. On OK it caches each
 * returned product in IAPManager.productInfoMap by id, then passes each unacknowledged purchase
 * from the constructor list to IAPManager.handlePurchase.
 */
package com.bribetec.wssdk.purchase

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.bribetec.wssdk.ws

/**
 * 恢复购买后的商品信息查询结果回调
 */
class RestoreQueryListener(private val purchaseToQueryList: List<Purchase>) :
    IAPManager.InternalQueryGoodsListener {
    override fun onQueryGoods(result: Int, productInfoList: List<IapProductInfo>?) {
        Log.i(
            ws.TAG,
            "IAP.restore.queryGoods: billingResult=[$result], product.size=[${productInfoList?.size}] List=[$productInfoList]"
        )
        // A non-OK result does nothing, so neither the product cache nor the purchases are
        // touched.
        if (result == BillingClient.BillingResponseCode.OK) {
            productInfoList?.forEach {
                IAPManager.productInfoMap[it.productId] = it
            }
            purchaseToQueryList.forEach {
                // Already-acknowledged purchases are skipped, and true is passed for this restore
                // path.
                if (!it.isAcknowledged) IAPManager.handlePurchase(it, true)
            }
        }
    }
}
