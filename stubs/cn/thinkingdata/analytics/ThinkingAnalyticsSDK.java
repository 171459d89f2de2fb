// Stand-in for ThinkingData's ThinkingAnalyticsSDK (cn.thinkingdata.analytics): time calibration only.
package cn.thinkingdata.analytics;

import android.util.Log;

public final class ThinkingAnalyticsSDK {
    private ThinkingAnalyticsSDK() {}

    /** Event times are taken from now on as this timestamp (ms) plus the time elapsed since. */
    public static void calibrateTime(long timestamp) {
        TDAnalytics.timeOffsetMillis = timestamp - System.currentTimeMillis();
        Log.i(TDAnalytics.TAG, "ThinkingAnalyticsSDK.calibrateTime offset=" + TDAnalytics.timeOffsetMillis + "ms");
    }
}
