// Stand-in for Google Play Billing (com.android.billingclient.api): product details query result.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
