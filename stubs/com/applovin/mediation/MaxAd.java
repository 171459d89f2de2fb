// Stand-in for a loaded AppLovin MAX ad (com.applovin.mediation.MaxAd): the values a stand-in fill
// carries (see MaxStandIn).
package com.applovin.mediation;

public final class MaxAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final String networkName;
    private final String networkPlacement;
    private final String creativeId;
    private final double revenue;
    private final String revenuePrecision;
    private final long requestLatencyMillis;
    private final MaxAdWaterfallInfo waterfall;

    public MaxAd(String adUnitId, MaxAdFormat format, String networkName, String networkPlacement,
                 String creativeId, double revenue, String revenuePrecision, long requestLatencyMillis,
                 MaxAdWaterfallInfo waterfall) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.networkName = networkName;
        this.networkPlacement = networkPlacement;
        this.creativeId = creativeId;
        this.revenue = revenue;
        this.revenuePrecision = revenuePrecision;
        this.requestLatencyMillis = requestLatencyMillis;
        this.waterfall = waterfall;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getNetworkPlacement() {
        return networkPlacement;
    }

    public String getCreativeId() {
        return creativeId;
    }

    /**
     * Same value as getCreativeId here; the SDK gives a separate Ad Review id, which can be null.
     */
    public String getAdReviewCreativeId() {
        return creativeId;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getRevenuePrecision() {
        return revenuePrecision;
    }

    public long getRequestLatencyMillis() {
        return requestLatencyMillis;
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return waterfall;
    }

    /** No placement is ever set by the project, so there is none. */
    public String getPlacement() {
        return null;
    }

    @Override
    public String toString() {
        return "MaxAd{adUnitId=" + adUnitId + ", format=" + format + ", network=" + networkName
                + ", placement=" + networkPlacement + ", revenue=" + revenue + "}";
    }
}
