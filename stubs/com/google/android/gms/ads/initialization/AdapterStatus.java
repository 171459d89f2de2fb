// Stand-in for an AdMob adapter status entry (its initialization state).
package com.google.android.gms.ads.initialization;

public class AdapterStatus {
    public enum State { READY }

    private final State initializationState;

    public AdapterStatus(State initializationState) {
        this.initializationState = initializationState;
    }

    public State getInitializationState() {
        return initializationState;
    }
}
