// Stand-in for the AppLovin privacy settings (com.applovin.sdk.AppLovinPrivacySettings): keeps the
// consent flag in the app's own preferences.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public final class AppLovinPrivacySettings {
    private static final String PREFS = "applovin_standin_privacy";
    private static final String KEY_CONSENT = "has_user_consent";

    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        Log.i("AppLovinSdk", "setHasUserConsent " + hasUserConsent);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_CONSENT, hasUserConsent).apply();
    }
}
