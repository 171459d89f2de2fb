// Stand-in for the Adjust SDK (com.adjust.sdk, v5 API as called): the Google ad id callback.
package com.adjust.sdk;

public interface OnGoogleAdIdReadListener {
    void onGoogleAdIdRead(String googleAdId);
}
