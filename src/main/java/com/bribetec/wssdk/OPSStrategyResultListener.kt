package com.bribetec.wssdk

/**
 * Callback interface for OPS Strategy Result.
 */
interface OPSStrategyResultListener {
    /**
     * Called when a result is available.
     * @param resultJson The JSON string of the result.
     */
    fun onResult(resultJson: String?)
}
