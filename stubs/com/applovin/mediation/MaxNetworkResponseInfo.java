// Stand-in for one network's answer in an AppLovin MAX waterfall
// (com.applovin.mediation.MaxNetworkResponseInfo).
package com.applovin.mediation;

import android.os.Bundle;

/**
 * In AppLovin MAX this type is an interface; this stub is a class whose public constructor lets
 * MaxStandIn build a network response from given parts.
 */
public final class MaxNetworkResponseInfo {
    public enum AdLoadState {
        AD_LOAD_NOT_ATTEMPTED,
        AD_LOADED,
        FAILED_TO_LOAD
    }

    private final AdLoadState adLoadState;
    private final MaxMediatedNetworkInfo mediatedNetwork;
    private final Bundle credentials;
    private final long latencyMillis;
    private final boolean bidding;
    private final MaxError error;

    public MaxNetworkResponseInfo(AdLoadState adLoadState, MaxMediatedNetworkInfo mediatedNetwork, Bundle credentials,
                                  long latencyMillis, boolean bidding, MaxError error) {
        this.adLoadState = adLoadState;
        this.mediatedNetwork = mediatedNetwork;
        this.credentials = credentials;
        this.latencyMillis = latencyMillis;
        this.bidding = bidding;
        this.error = error;
    }

    public AdLoadState getAdLoadState() {
        return adLoadState;
    }

    public MaxMediatedNetworkInfo getMediatedNetwork() {
        return mediatedNetwork;
    }

    public Bundle getCredentials() {
        return credentials;
    }

    public long getLatencyMillis() {
        return latencyMillis;
    }

    public boolean isBidding() {
        return bidding;
    }

    public MaxError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "MaxNetworkResponseInfo{state=" + adLoadState + ", network=" + mediatedNetwork.getName()
                + ", latencyMillis=" + latencyMillis + ", bidding=" + bidding + ", error=" + error + "}";
    }
}
