/*
 * Contract for a named target that receives built media track events.
 */
package com.bribetec.wssdk.mediaeventtrack

interface MediaEventDestination {
    val name: String

    fun send(event: MediaTrackEvent)
}
