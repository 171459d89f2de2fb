// Stand-in for an AppLovin MAX error (com.applovin.mediation.MaxError).
package com.applovin.mediation;

/**
 * In AppLovin MAX, MaxError is an interface; here it is a class with a public constructor, which
 * MaxStandIn calls.
 */
public final class MaxError {
    private final int code;
    private final String message;
    private final MaxAdWaterfallInfo waterfall;
    private final long requestLatencyMillis;

    public MaxError(int code, String message, MaxAdWaterfallInfo waterfall, long requestLatencyMillis) {
        this.code = code;
        this.message = message;
        this.waterfall = waterfall;
        this.requestLatencyMillis = requestLatencyMillis;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return waterfall;
    }

    public long getRequestLatencyMillis() {
        return requestLatencyMillis;
    }

    /** The stand-in network's own code is the same as the mediation code. */
    public int getMediatedNetworkErrorCode() {
        return code;
    }

    public String getMediatedNetworkErrorMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MaxError{code=" + code + ", message=" + message + "}";
    }
}
