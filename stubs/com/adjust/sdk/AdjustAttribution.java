// Stand-in for the Adjust SDK (com.adjust.sdk, v5 API as called): an install attribution.
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String clickLabel;
    public Double costAmount = Double.NaN;
    public String costType;
    public String costCurrency;
    public String fbInstallReferrer;

    @Override
    public String toString() {
        return "AdjustAttribution{tracker=" + trackerName + ", network=" + network + ", campaign=" + campaign
                + ", adgroup=" + adgroup + ", creative=" + creative + "}";
    }
}
