// Stand-in for the AppLovin MAX SDK entry point (com.applovin.sdk.AppLovinSdk): one instance per
// application; initialize answers on the main looper with a configuration. No network.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

import com.applovin.mediation.MaxStandIn;

import java.util.Map;
import java.util.WeakHashMap;

public final class AppLovinSdk {
    private static final String TAG = "AppLovinSdk";
    private static final Map<Context, AppLovinSdk> INSTANCES = new WeakHashMap<>();

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinEventService eventService = new AppLovinEventService();
    private volatile AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration("");
    private volatile boolean initialized;

    private AppLovinSdk() {
    }

    public static AppLovinSdk getInstance(Context context) {
        Context app = context.getApplicationContext();
        Context key = app != null ? app : context;
        synchronized (INSTANCES) {
            AppLovinSdk sdk = INSTANCES.get(key);
            if (sdk == null) {
                sdk = new AppLovinSdk();
                INSTANCES.put(key, sdk);
            }
            return sdk;
        }
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinEventService getEventService() {
        return eventService;
    }

    public AppLovinSdkConfiguration getConfiguration() {
        return configuration;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void initialize(AppLovinSdkInitializationConfiguration config, SdkInitializationListener listener) {
        Log.i(TAG, "initialize sdkKey=[" + config.sdkKey + "] mediationProvider=[" + config.mediationProvider
                + "] userIdentifier=[" + settings.getUserIdentifier() + "]");
        MaxStandIn.post(() -> {
            // The country is always "US" here; the SDK reports the one it finds for the user.
            configuration = new AppLovinSdkConfiguration(MaxStandIn.getCountryCode());
            initialized = true;
            if (listener != null) listener.onSdkInitialized(configuration);
        });
    }

    /**
     * Only logs here; the SDK opens its debugger screen.
     */
    public void showMediationDebugger() {
        Log.i(TAG, "showMediationDebugger (stand-in: nothing to show)");
    }
}
