// Stand-in for the Vungle base ad type (the ad passed to its listeners).
package com.vungle.ads;

public class BaseAd {
}
