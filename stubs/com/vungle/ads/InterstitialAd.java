// Stand-in for a Vungle interstitial ad (no network): load fills; play reports start, impression
// and end, each posted on the main looper.
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd extends BaseAd {
    private InterstitialAdListener adListener;

    public InterstitialAd(Context context, String placementId, AdConfig adConfig) {
    }

    public InterstitialAdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public void load() {
        InterstitialAdListener l = adListener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onAdLoaded(this));
        }
    }

    public void play() {
        InterstitialAdListener l = adListener;
        if (l == null) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> l.onAdStart(this));
        handler.post(() -> l.onAdImpression(this));
        handler.post(() -> l.onAdEnd(this));
    }
}
