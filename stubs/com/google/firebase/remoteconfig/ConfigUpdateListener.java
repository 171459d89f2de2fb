// Stand-in for Firebase Remote Config's ConfigUpdateListener (implemented by FirebaseManager).
package com.google.firebase.remoteconfig;

public interface ConfigUpdateListener {
    void onUpdate(ConfigUpdate configUpdate);

    void onError(FirebaseRemoteConfigException error);
}
