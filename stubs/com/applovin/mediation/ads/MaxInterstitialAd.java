// Stand-in for an AppLovin MAX interstitial (com.applovin.mediation.ads.MaxInterstitialAd): a load
// fills from the stand-in network (MaxStandIn); a show reports displayed, revenue paid and hidden.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxStandIn;

public class MaxInterstitialAd {
    private final String adUnitId;
    private volatile MaxAdListener listener;
    private volatile MaxAdRevenueListener revenueListener;
    private volatile MaxAd loadedAd;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        MaxStandIn.post(() -> {
            MaxAdListener l = listener;
            if (MaxStandIn.isNoFill(adUnitId)) {
                loadedAd = null;
                if (l != null) l.onAdLoadFailed(adUnitId, MaxStandIn.noFill(adUnitId));
                return;
            }
            MaxAd ad = MaxStandIn.fill(adUnitId, MaxAdFormat.INTERSTITIAL);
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
            Log.w("AppLovinSdk", "MaxInterstitialAd.showAd: no ad loaded for " + adUnitId);
            return;
        }
        loadedAd = null;
        MaxStandIn.post(() -> {
            if (listener != null) listener.onAdDisplayed(ad);
        });
        MaxStandIn.post(() -> {
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
        MaxStandIn.post(() -> {
            if (listener != null) listener.onAdHidden(ad);
        });
    }
}
