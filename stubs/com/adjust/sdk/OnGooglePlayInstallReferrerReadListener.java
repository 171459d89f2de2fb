// Stand-in for the Adjust SDK (com.adjust.sdk, v5 API as called): the install referrer callback.
package com.adjust.sdk;

public interface OnGooglePlayInstallReferrerReadListener {
    void onInstallReferrerRead(GooglePlayInstallReferrerDetails referrerDetails);

    void onFail(String message);
}
