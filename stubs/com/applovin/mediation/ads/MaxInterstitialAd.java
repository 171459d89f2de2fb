// Stand-in for an AppLovin MAX interstitial (com.applovin.mediation.ads.MaxInterstitialAd): a load
// fills from the stand-in network (MaxStandIn); a show reports displayed, revenue paid and hidden.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends MaxFullscreenAd<MaxAdListener> {
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId, MaxAdFormat.INTERSTITIAL);
    }
}
