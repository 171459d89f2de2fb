// Stand-in for Google Play Billing (com.android.billingclient.api): acknowledge result.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
