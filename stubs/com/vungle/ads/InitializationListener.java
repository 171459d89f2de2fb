// Stand-in for the Vungle init callback (the type VungleAds.init takes).
package com.vungle.ads;

public interface InitializationListener {
    void onSuccess();

    void onError(VungleError error);
}
