// Stand-in for a Vungle rewarded ad (no network): load fills; play reports start, impression,
// rewarded and end, each posted on the main looper.
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedAd extends BaseAd {
    private RewardedAdListener adListener;

    public RewardedAd(Context context, String placementId, AdConfig adConfig) {
    }

    public RewardedAdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(RewardedAdListener adListener) {
        this.adListener = adListener;
    }

    public void load() {
        RewardedAdListener l = adListener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onAdLoaded(this));
        }
    }

    public void play(Context context) {
        RewardedAdListener l = adListener;
        if (l == null) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> l.onAdStart(this));
        handler.post(() -> l.onAdImpression(this));
        handler.post(() -> l.onAdRewarded(this));
        handler.post(() -> l.onAdEnd(this));
    }
}
