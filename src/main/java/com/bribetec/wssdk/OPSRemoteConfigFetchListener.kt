package com.bribetec.wssdk

/**
 * Callback interface for OPS Remote Config fetch completion.
 */
interface OPSRemoteConfigFetchListener {
    /**
     * Called when remote config has been fetched.
     * @param statusData The fetch status data.
     */
    fun onFetchSuccess(statusData: String?)
}
