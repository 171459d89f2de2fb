package com.bribetec.wssdk

/**
 * Callback interface for user property changes.
 */
interface UserPropertyChangedListener {
    /**
     * Called when user properties have changed.
     * @param changedKeys List of keys that were changed/updated.
     */
    fun onUserPropertyChanged(changedKeys: List<String>)
}
