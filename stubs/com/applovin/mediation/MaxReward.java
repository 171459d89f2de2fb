// Stand-in for an AppLovin MAX reward (com.applovin.mediation.MaxReward): the project reads nothing
// from it.
package com.applovin.mediation;

public final class MaxReward {
}
