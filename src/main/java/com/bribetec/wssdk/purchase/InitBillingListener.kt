/*
 * Listens to the billing client connection. A setup that returns OK hands control to
 * IAPManager.onInitialized, while a failed setup or a lost connection both call
 * IAPManager.retryInit with the stored context.
 */
package com.bribetec.wssdk.purchase

import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.bribetec.wssdk.ws

/**
 * InAppPurchase 初始化
 */
class InitBillingListener(private val context: Context) : BillingClientStateListener {

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Log.i(ws.TAG, "IAP.onBillingSetupFinished() billingResult=[${billingResult}]")
        // Any response code other than OK counts as a failure and triggers a retry.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            IAPManager.onInitialized()
        } else {
            IAPManager.retryInit(context)
        }
    }

    /**
     * Called to notify that the connection to the billing service was lost.
     */
    override fun onBillingServiceDisconnected() {
        Log.i(ws.TAG, "IAP.onBillingServiceDisconnected()")
        IAPManager.retryInit(context)
    }
}
