// Stand-in for the AppLovin SDK settings (com.applovin.sdk.AppLovinSdkSettings): keeps the user
// identifier and the extra parameters (a later value for a key replaces the earlier one).
package com.applovin.sdk;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class AppLovinSdkSettings {
    private volatile String userIdentifier;
    private final Map<String, String> extraParameters = new HashMap<>();

    AppLovinSdkSettings() {
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public void setExtraParameter(String key, String value) {
        Log.i("AppLovinSdk", "setExtraParameter " + key + "=[" + value + "]");
        synchronized (extraParameters) {
            extraParameters.put(key, value);
        }
    }
}
