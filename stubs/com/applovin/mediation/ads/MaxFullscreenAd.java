// Stand-in helper (not an AppLovin class) shared by the MAX interstitial and rewarded stand-ins: a load
// fills from the stand-in network (MaxStandIn); a show reports displayed, the reward (rewarded ad only),
// revenue paid and hidden.
package com.applovin.mediation.ads;

import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxStandIn;

abstract class MaxFullscreenAd<L extends MaxAdListener> {
    final String adUnitId;
    private final MaxAdFormat format;
    volatile L listener;
    private volatile MaxAdRevenueListener revenueListener;
    private volatile MaxAd loadedAd;

    MaxFullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setListener(L listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        MaxStandIn.post(() -> {
            L l = listener;
            if (MaxStandIn.isNoFill(adUnitId)) {
                loadedAd = null;
                if (l != null) l.onAdLoadFailed(adUnitId, MaxStandIn.noFill(adUnitId));
                return;
            }
            MaxAd ad = MaxStandIn.fill(adUnitId, format);
            loadedAd = ad;
            if (l != null) l.onAdLoaded(ad);
        });
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    public void showAd() {
        MaxAd ad = loadedAd;
        if (ad == null) {
            Log.w("AppLovinSdk", getClass().getSimpleName() + ".showAd: no ad loaded for " + adUnitId);
            return;
        }
        loadedAd = null;
        MaxStandIn.post(() -> {
            if (listener != null) listener.onAdDisplayed(ad);
        });
        postReward(ad);
        MaxStandIn.post(() -> {
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
        MaxStandIn.post(() -> {
            if (listener != null) listener.onAdHidden(ad);
        });
    }

    /** Posts the reward between displayed and revenue paid; only the rewarded ad has one. */
    void postReward(MaxAd ad) {
    }
}
