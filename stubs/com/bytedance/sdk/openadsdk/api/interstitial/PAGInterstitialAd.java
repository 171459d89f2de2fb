// Stand-in for a Pangle interstitial ad (no network): every load fills; show reports showed and
// dismissed, each posted on the main looper.
package com.bytedance.sdk.openadsdk.api.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class PAGInterstitialAd {
    private PAGInterstitialAdInteractionListener interactionListener;

    public static void loadAd(String placementId, PAGInterstitialRequest request, PAGInterstitialAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoaded(new PAGInterstitialAd()));
    }

    public void setAdInteractionListener(PAGInterstitialAdInteractionListener listener) {
        this.interactionListener = listener;
    }

    public void show(Activity activity) {
        PAGInterstitialAdInteractionListener l = interactionListener;
        if (l == null) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(l::onAdShowed);
        handler.post(l::onAdDismissed);
    }
}
