// Stand-in for the Unity Ads show options (built empty).
package com.unity3d.ads;

public class UnityAdsShowOptions {
}
