// Stand-in for Firebase Remote Config's ConfigUpdateListenerRegistration (the code never removes one).
package com.google.firebase.remoteconfig;

public interface ConfigUpdateListenerRegistration {
}
