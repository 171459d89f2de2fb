// Stand-in for the Pangle interstitial request (built empty).
package com.bytedance.sdk.openadsdk.api.interstitial;

public class PAGInterstitialRequest {
}
