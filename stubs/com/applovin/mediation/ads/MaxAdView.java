// Stand-in for an AppLovin MAX banner view (com.applovin.mediation.ads.MaxAdView): an empty view; a
// load fills from the stand-in network (MaxStandIn); the first time it is made VISIBLE after a fill
// it reports displayed and revenue paid; a tap on it then reports a click. Auto refresh is only logged (no timer, no reload).
package com.applovin.mediation.ads;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxStandIn;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private volatile MaxAdViewAdListener listener;
    private volatile MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;
    private boolean displayed;
    private boolean destroyed;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        MaxStandIn.post(() -> {
            if (destroyed) return;
            MaxAdViewAdListener l = listener;
            if (MaxStandIn.isNoFill(adUnitId)) {
                if (l != null) l.onAdLoadFailed(adUnitId, MaxStandIn.noFill(adUnitId));
                return;
            }
            loadedAd = MaxStandIn.fill(adUnitId, MaxAdFormat.BANNER);
            displayed = false;
            if (l != null) l.onAdLoaded(loadedAd);
            if (getVisibility() == VISIBLE) reportDisplayed();
        });
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE && adUnitId != null) reportDisplayed();
    }

    private void reportDisplayed() {
        MaxAd ad = loadedAd;
        if (ad == null || displayed || destroyed) return;
        displayed = true;
        MaxStandIn.post(() -> {
            if (listener != null) listener.onAdDisplayed(ad);
        });
        MaxStandIn.post(() -> {
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
    }

    @Override
    public boolean performClick() {
        MaxAd ad = loadedAd;
        if (ad != null && displayed && listener != null) listener.onAdClicked(ad);
        return super.performClick();
    }

    /**
     * In this stub, auto refresh is only logged, and no ad is loaded again after loadAd. A real
     * MAX banner reloads itself on a timer, and this method starts that timer again after a stop.
     */
    public void startAutoRefresh() {
        Log.i("AppLovinSdk", "MaxAdView.startAutoRefresh " + adUnitId);
    }

    public void stopAutoRefresh() {
        Log.i("AppLovinSdk", "MaxAdView.stopAutoRefresh " + adUnitId);
    }

    public void destroy() {
        destroyed = true;
        loadedAd = null;
        listener = null;
        revenueListener = null;
    }
}
