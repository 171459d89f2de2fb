/*
 * Calls onOpen once each time the observed lifecycle enters the started state.
 */
package com.bribetec.wssdk.base

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class AppOpenLifecycleObserver(
    private val onOpen: () -> Unit
) : LifecycleEventObserver {
    private var foreground = false

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> {
                // Ignores a repeated ON_START that arrives before any ON_STOP.
                if (!foreground) {
                    foreground = true
                    onOpen()
                }
            }
            // Rearms the guard for the next open.
            Lifecycle.Event.ON_STOP -> foreground = false
            else -> Unit
        }
    }
}
