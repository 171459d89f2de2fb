// Stand-in control for the AppLovin MAX stand-ins (not an SDK class): the revenue each ad unit's
// fill pays and no-fill units, which tests may set; the country code; and the fill the stand-in
// network gives. All callbacks are posted on the main looper.
package com.applovin.mediation;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class MaxStandIn {
    /** Revenue in USD per impression when none is set for the unit; eCPM = revenue * 1000 = 1.0. */
    private static final double DEFAULT_REVENUE = 0.001;
    private static final String DEFAULT_COUNTRY_CODE = "US";
    private static final String NETWORK_NAME = "StandIn Network";
    private static final int NO_FILL_CODE = 204;

    private static final Map<String, Double> REVENUES = new HashMap<>();
    private static final Set<String> NO_FILL = new HashSet<>();

    private MaxStandIn() {
    }

    /** Sets the revenue (USD per impression) that fills of this ad unit carry and pay. */
    public static synchronized void setRevenue(String adUnitId, double revenue) {
        REVENUES.put(adUnitId, revenue);
    }

    private static synchronized double getRevenue(String adUnitId) {
        Double revenue = REVENUES.get(adUnitId);
        return revenue != null ? revenue : DEFAULT_REVENUE;
    }

    /** With true, loads of this ad unit fail with NO_FILL_CODE instead of filling. */
    public static synchronized void setNoFill(String adUnitId, boolean noFill) {
        if (noFill) NO_FILL.add(adUnitId);
        else NO_FILL.remove(adUnitId);
    }

    public static synchronized boolean isNoFill(String adUnitId) {
        return NO_FILL.contains(adUnitId);
    }

    /** The country code the SDK configuration reports after initialization. */
    public static String getCountryCode() {
        return DEFAULT_COUNTRY_CODE;
    }

    public static synchronized void reset() {
        REVENUES.clear();
        NO_FILL.clear();
    }

    /** A fill from the stand-in network: one bidding network response, loaded. */
    public static MaxAd fill(String adUnitId, MaxAdFormat format) {
        String placement = "standin_" + adUnitId;
        Bundle credentials = new Bundle();
        credentials.putString("placement_id", placement);
        MaxNetworkResponseInfo response = new MaxNetworkResponseInfo(MaxNetworkResponseInfo.AdLoadState.AD_LOADED,
                new MaxMediatedNetworkInfo(NETWORK_NAME), credentials, 0, true, null);
        MaxAdWaterfallInfo waterfall = new MaxAdWaterfallInfo("standin", "", 0,
                Collections.singletonList(response));
        return new MaxAd(adUnitId, format, NETWORK_NAME, placement, "standin_creative_" + adUnitId,
                getRevenue(adUnitId), "exact", 0, waterfall);
    }

    /** A load failure: the stand-in network tried and had no fill. */
    public static MaxError noFill(String adUnitId) {
        Bundle credentials = new Bundle();
        credentials.putString("placement_id", "standin_" + adUnitId);
        MaxError networkError = new MaxError(NO_FILL_CODE, "No Fill", null, 0);
        MaxNetworkResponseInfo response = new MaxNetworkResponseInfo(MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD,
                new MaxMediatedNetworkInfo(NETWORK_NAME), credentials, 0, true, networkError);
        MaxAdWaterfallInfo waterfall = new MaxAdWaterfallInfo("standin", "", 0,
                Collections.singletonList(response));
        return new MaxError(NO_FILL_CODE, "No Fill", waterfall, 0);
    }

    /** Posts on the main looper, as the SDK calls back on a device. */
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
