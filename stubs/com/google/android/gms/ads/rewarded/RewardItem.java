// Stand-in for the AdMob reward item handed to OnUserEarnedRewardListener (no members are read).
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
