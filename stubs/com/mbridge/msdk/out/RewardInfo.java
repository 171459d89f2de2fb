// Stand-in for the Mintegral reward info passed to onAdClose (no members are read).
package com.mbridge.msdk.out;

public class RewardInfo {
}
