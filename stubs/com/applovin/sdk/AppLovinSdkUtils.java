// Stand-in for AppLovin's utilities (com.applovin.sdk.AppLovinSdkUtils): a tablet is a screen at
// least 600 dp wide on its smallest side.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdkUtils {
    private AppLovinSdkUtils() {
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
