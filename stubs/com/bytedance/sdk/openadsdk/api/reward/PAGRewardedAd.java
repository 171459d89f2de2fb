// Stand-in for a Pangle rewarded ad (no network): every load fills; show reports showed, reward
// and dismissed, each posted on the main looper.
package com.bytedance.sdk.openadsdk.api.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class PAGRewardedAd {
    private PAGRewardedAdInteractionListener interactionListener;

    public static void loadAd(String placementId, PAGRewardedRequest request, PAGRewardedAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoaded(new PAGRewardedAd()));
    }

    public void setAdInteractionListener(PAGRewardedAdInteractionListener listener) {
        this.interactionListener = listener;
    }

    public void show(Activity activity) {
        PAGRewardedAdInteractionListener l = interactionListener;
        if (l == null) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(l::onAdShowed);
        handler.post(() -> l.onUserEarnedReward(new PAGRewardItem()));
        handler.post(l::onAdDismissed);
    }
}
