// Stand-in for the Unity Ads entry point (no network): initialize succeeds, every load fills, and
// show reports start, then completion (COMPLETED), each posted on the main looper.
// The error enums have no constants: the stand-in never fails.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {
    public enum UnityAdsInitializationError { }

    public enum UnityAdsLoadError { }

    public enum UnityAdsShowError { }

    public enum UnityAdsShowCompletionState { COMPLETED }

    private static volatile boolean initialized;

    public static void initialize(Context context, String gameId, IUnityAdsInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            if (listener != null) {
                listener.onInitializationComplete();
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        String placement = placementId == null ? "" : placementId;
        new Handler(Looper.getMainLooper()).post(() -> listener.onUnityAdsAdLoaded(placement));
    }

    public static void show(Activity activity, String placementId, UnityAdsShowOptions options, IUnityAdsShowListener listener) {
        String placement = placementId == null ? "" : placementId;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> listener.onUnityAdsShowStart(placement));
        handler.post(() -> listener.onUnityAdsShowComplete(placement, UnityAdsShowCompletionState.COMPLETED));
    }
}
