// Stand-in for the Pangle rewarded-ad request (built empty).
package com.bytedance.sdk.openadsdk.api.reward;

public class PAGRewardedRequest {
}
