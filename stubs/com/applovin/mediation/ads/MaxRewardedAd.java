// Stand-in for an AppLovin MAX rewarded ad (com.applovin.mediation.ads.MaxRewardedAd): one object per
// ad unit and application; a load fills from the stand-in network (MaxStandIn); a show reports
// displayed, rewarded, revenue paid and hidden.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.MaxStandIn;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class MaxRewardedAd {
    private static final Map<Context, Map<String, MaxRewardedAd>> INSTANCES = new WeakHashMap<>();

    private final String adUnitId;
    private volatile MaxRewardedAdListener listener;
    private volatile MaxAdRevenueListener revenueListener;
    private volatile MaxAd loadedAd;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        Context app = activity.getApplicationContext();
        Context key = app != null ? app : activity;
        synchronized (INSTANCES) {
            Map<String, MaxRewardedAd> ads = INSTANCES.get(key);
            if (ads == null) {
                ads = new HashMap<>();
                INSTANCES.put(key, ads);
            }
            MaxRewardedAd ad = ads.get(adUnitId);
            if (ad == null) {
                ad = new MaxRewardedAd(adUnitId);
                ads.put(adUnitId, ad);
            }
            return ad;
        }
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        MaxStandIn.post(() -> {
            MaxRewardedAdListener l = listener;
            if (MaxStandIn.isNoFill(adUnitId)) {
                loadedAd = null;
                if (l != null) l.onAdLoadFailed(adUnitId, MaxStandIn.noFill(adUnitId));
                return;
            }
            MaxAd ad = MaxStandIn.fill(adUnitId, MaxAdFormat.REWARDED);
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
            Log.w("AppLovinSdk", "MaxRewardedAd.showAd: no ad loaded for " + adUnitId);
            return;
        }
        loadedAd = null;
        MaxStandIn.post(() -> {
            if (listener != null) listener.onAdDisplayed(ad);
        });
        MaxStandIn.post(() -> {
            if (listener != null) listener.onUserRewarded(ad, new MaxReward());
        });
        MaxStandIn.post(() -> {
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
        MaxStandIn.post(() -> {
            if (listener != null) listener.onAdHidden(ad);
        });
    }
}
