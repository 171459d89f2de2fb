// Stand-in for Google Mobile Ads (AdMob) MobileAds, as AdmobAdapter calls it (no network).
// initialize() reports success on the main looper; the status then shows MobileAds as READY.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import java.util.Collections;

public class MobileAds {
    private static volatile InitializationStatus status;

    public static InitializationStatus getInitializationStatus() {
        return status;
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            status = new InitializationStatus(Collections.singletonMap(
                    "com.google.android.gms.ads.MobileAds", new AdapterStatus(AdapterStatus.State.READY)));
            listener.onInitializationComplete(status);
        });
    }
}
