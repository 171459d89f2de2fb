// Stand-in for an AppLovin MAX rewarded ad (com.applovin.mediation.ads.MaxRewardedAd): one object per
// ad unit and application; a load fills from the stand-in network (MaxStandIn); a show reports
// displayed, rewarded, revenue paid and hidden.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.MaxStandIn;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class MaxRewardedAd extends MaxFullscreenAd<MaxRewardedAdListener> {
    private static final Map<Context, Map<String, MaxRewardedAd>> INSTANCES = new WeakHashMap<>();

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId, MaxAdFormat.REWARDED);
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

    /**
     * The reward is posted straight after the displayed callback, with no ad shown or watched. A
     * real rewarded ad reports the reward only once the user has earned it.
     */
    @Override
    void postReward(MaxAd ad) {
        MaxStandIn.post(() -> {
            if (listener != null) listener.onUserRewarded(ad, new MaxReward());
        });
    }
}
