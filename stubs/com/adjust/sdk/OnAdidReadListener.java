// Stand-in for the Adjust SDK (com.adjust.sdk, v5 API as called): the adid callback.
package com.adjust.sdk;

public interface OnAdidReadListener {
    void onAdidRead(String adid);
}
