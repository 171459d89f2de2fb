/*
 * Event built from a config output, addressed to a destination by name, with string parameters.
 */
package com.bribetec.wssdk.mediaeventtrack

data class MediaTrackEvent(
    val destination: String,
    val event: String,
    val parameters: Map<String, String>
)
