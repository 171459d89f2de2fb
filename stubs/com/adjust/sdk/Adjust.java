// Stand-in for the Adjust SDK (com.adjust.sdk, v5 API as called): records events and global
// callback parameters (readable by tests in this package), gives an adid and a Google ad id made
// once per install, and hands out the attribution it holds (none until one is set). No network.
// Callbacks are posted on the main looper.
package com.adjust.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Adjust {
    private static final String TAG = "AdjustStandIn";
    private static final String PREFS = "adjust_stand_in";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Recorded calls, readable by tests in this package.
    static final List<AdjustEvent> trackedEvents = new ArrayList<>();
    static final Map<String, String> globalCallbackParameters = new LinkedHashMap<>();
    static String startedAppToken;

    private static String adid;
    private static AdjustAttribution attribution;
    private static final List<OnAdidReadListener> pendingAdidReaders = new ArrayList<>();
    private static final List<OnAttributionReadListener> pendingAttributionReaders = new ArrayList<>();

    private Adjust() {
    }

    public static synchronized void initSdk(AdjustConfig adjustConfig) {
        adid = storedId(adjustConfig.context, "adid");
        startedAppToken = adjustConfig.appToken;
        Log.i(TAG, "initSdk appToken=[" + adjustConfig.appToken + "] environment=[" + adjustConfig.environment + "] adid=[" + adid + "]");
        for (OnAdidReadListener reader : pendingAdidReaders) {
            deliverAdid(reader, adid);
        }
        pendingAdidReaders.clear();
    }

    /** The adid is known once initSdk has run; a reader asking earlier is answered then. */
    public static synchronized void getAdid(OnAdidReadListener listener) {
        if (adid != null) {
            deliverAdid(listener, adid);
        } else {
            pendingAdidReaders.add(listener);
        }
    }

    /** Answered once an attribution is held; until then the reader waits. */
    public static synchronized void getAttribution(OnAttributionReadListener listener) {
        if (attribution != null) {
            AdjustAttribution held = attribution;
            mainHandler.post(() -> listener.onAttributionRead(held));
        } else {
            pendingAttributionReaders.add(listener);
        }
    }

    /** Sets the attribution the SDK holds (package-private: tests in this package only). */
    static synchronized void setAttribution(AdjustAttribution newAttribution) {
        attribution = newAttribution;
        for (OnAttributionReadListener reader : pendingAttributionReaders) {
            mainHandler.post(() -> reader.onAttributionRead(newAttribution));
        }
        pendingAttributionReaders.clear();
    }

    public static void getGoogleAdId(Context context, OnGoogleAdIdReadListener listener) {
        String googleAdId = storedId(context, "gps_adid");
        mainHandler.post(() -> listener.onGoogleAdIdRead(googleAdId));
    }

    /** There is no Play Store to ask, so the read fails. */
    public static void getGooglePlayInstallReferrer(Context context, OnGooglePlayInstallReferrerReadListener listener) {
        mainHandler.post(() -> listener.onFail("install referrer service unavailable"));
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        if (event == null || event.eventToken == null || event.eventToken.isEmpty()) {
            Log.w(TAG, "trackEvent dropped: missing event token " + event);
            return;
        }
        trackedEvents.add(event);
        Log.i(TAG, "trackEvent " + event);
    }

    public static synchronized void addGlobalCallbackParameter(String key, String value) {
        globalCallbackParameters.put(key, value);
    }

    private static void deliverAdid(OnAdidReadListener listener, String value) {
        mainHandler.post(() -> listener.onAdidRead(value));
    }

    /** An id made once and kept in the app's preferences. */
    private static synchronized String storedId(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(key, null);
        if (id == null) {
            id = key.equals("adid") ? UUID.randomUUID().toString().replace("-", "") : UUID.randomUUID().toString();
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }
}
