// Stand-in for the network named in an AppLovin MAX network response
// (com.applovin.mediation.MaxMediatedNetworkInfo).
package com.applovin.mediation;

public final class MaxMediatedNetworkInfo {
    private final String name;

    public MaxMediatedNetworkInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
