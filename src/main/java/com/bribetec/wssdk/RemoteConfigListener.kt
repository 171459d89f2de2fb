package com.bribetec.wssdk

/**
 * Callback interface for Firebase Remote Config updates.
 */
interface RemoteConfigListener {
    /**
     * Called when remote config has been updated.
     */
    fun onRemoteConfigUpdated()
}
