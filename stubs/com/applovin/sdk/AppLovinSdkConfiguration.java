// Stand-in for the AppLovin SDK configuration (com.applovin.sdk.AppLovinSdkConfiguration): holds the
// country code (MaxStandIn.getCountryCode); "" before initialization.
package com.applovin.sdk;

public final class AppLovinSdkConfiguration {
    private final String countryCode;

    AppLovinSdkConfiguration(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
