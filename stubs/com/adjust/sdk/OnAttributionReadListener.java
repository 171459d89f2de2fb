// Stand-in for the Adjust SDK (com.adjust.sdk, v5 API as called): the attribution callback.
package com.adjust.sdk;

public interface OnAttributionReadListener {
    void onAttributionRead(AdjustAttribution attribution);
}
