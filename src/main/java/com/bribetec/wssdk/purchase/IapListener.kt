package com.bribetec.wssdk.purchase

/**
 * 支付平台监听器，由游戏实现，见 ws.setIapListener。
 * responseCode 参考 com.android.billingclient.api.BillingClient.BillingResponseCode。
 */
interface IapListener {
    // 支付平台初始化完成
    fun onInitialized()

    // 查询商品的回调，productInfosJson 为 IapProductInfo.buildJSONObject 的 JSON 数组
    fun onQueryGoods(responseCode: Int, productInfosJson: String)

    // 购买的回调，purchasesJson 为 IapPurchaseInfo.buildJSONObject 的 JSON 数组
    fun onPurchase(responseCode: Int, purchasesJson: String)

    // 订阅状态的回调，purchasesJson 为 IapPurchaseInfo.buildJSONObject 的 JSON 数组
    fun onSubsStatus(responseCode: Int, purchasesJson: String)
}
