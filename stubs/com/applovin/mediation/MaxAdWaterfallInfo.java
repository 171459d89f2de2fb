// Stand-in for an AppLovin MAX waterfall (com.applovin.mediation.MaxAdWaterfallInfo): the network
// responses of one load.
package com.applovin.mediation;

import java.util.List;

/**
 * In AppLovin MAX this type is an interface; here it is a class that MaxStandIn builds directly,
 * and it has no getLoadedAd.
 */
public final class MaxAdWaterfallInfo {
    private final String name;
    private final String testName;
    private final long latencyMillis;
    private final List<MaxNetworkResponseInfo> networkResponses;

    public MaxAdWaterfallInfo(String name, String testName, long latencyMillis,
                              List<MaxNetworkResponseInfo> networkResponses) {
        this.name = name;
        this.testName = testName;
        this.latencyMillis = latencyMillis;
        this.networkResponses = networkResponses;
    }

    public String getName() {
        return name;
    }

    public String getTestName() {
        return testName;
    }

    public long getLatencyMillis() {
        return latencyMillis;
    }

    public List<MaxNetworkResponseInfo> getNetworkResponses() {
        return networkResponses;
    }

    @Override
    public String toString() {
        return "MaxAdWaterfallInfo{name=" + name + ", testName=" + testName + ", latencyMillis=" + latencyMillis
                + ", networkResponses=" + networkResponses + "}";
    }
}
