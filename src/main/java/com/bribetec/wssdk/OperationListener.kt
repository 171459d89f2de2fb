package com.bribetec.wssdk

/**
 * Callback interface for attribution changes.
 */
interface OperationListener {
    /**
     * Called when the Adjust attribution has changed.
     * @param json The attribution data as JSON text.
     */
    fun onAttributionChanged(json: String)
}
