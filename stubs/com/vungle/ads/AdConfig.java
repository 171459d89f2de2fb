// Stand-in for the Vungle ad config (built empty).
package com.vungle.ads;

public class AdConfig {
}
