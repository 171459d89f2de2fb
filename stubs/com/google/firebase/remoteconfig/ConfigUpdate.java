// Stand-in for Firebase Remote Config's ConfigUpdate: what a real-time update tells its listeners.
package com.google.firebase.remoteconfig;

public final class ConfigUpdate {
    private final java.util.Set<String> updatedKeys;

    ConfigUpdate(java.util.Set<String> updatedKeys) {
        this.updatedKeys = updatedKeys;
    }

    @Override
    public String toString() {
        return "ConfigUpdate" + updatedKeys;
    }
}
