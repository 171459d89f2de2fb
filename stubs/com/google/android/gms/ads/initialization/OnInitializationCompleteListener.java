// Stand-in for the AdMob initialization callback (MobileAds.initialize's listener).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
