// Stand-in for the Pangle reward item passed to onUserEarnedReward (no members are read).
package com.bytedance.sdk.openadsdk.api.reward;

public class PAGRewardItem {
}
