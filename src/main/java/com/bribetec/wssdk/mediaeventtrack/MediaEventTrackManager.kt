/*
 * Holds the active media event config and routes allowed source events through it to registered
 * destinations. initialize registers the AppLovin destination once and subscribes to remote config
 * updates; refreshConfig parses on one background thread and swaps the config atomically.
 * trackSourceEvent captures the current config and a copy of the parameters, then dispatch builds
 * events and hands each to its destination on a second single-thread executor, so deliveries run
 * in call order.
 */
package com.bribetec.wssdk.mediaeventtrack

import android.content.Context
import android.util.Log
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.ws
import org.json.JSONObject
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object MediaEventTrackManager {
    const val CONFIG_KEY = "media_event_track_config"

    private val initialized = AtomicBoolean(false)
    private val config = AtomicReference<MediaEventTrackConfig?>(null)
    private val destinations = ConcurrentHashMap<String, MediaEventDestination>()
    /**
     * Destination names already warned about, so each missing destination is logged once until it
     * is registered.
     */
    private val unknownDestinations = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    /**
     * Daemon threads do not keep the process alive; each executor runs its tasks one at a time in
     * submission order.
     */
    private val configExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ws-media-event-track-config").apply { isDaemon = true }
    }
    private val deliveryExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ws-media-event-track-delivery").apply { isDaemon = true }
    }

    fun initialize(context: Context) {
        // compareAndSet lets only the first call proceed, so repeated initialization adds no
        // second listener.
        if (!initialized.compareAndSet(false, true)) {
            return
        }
        val appContext = context.applicationContext
        registerDestination(AppLovinMediaEventDestination(appContext))

        ConfigManager.addWSRemoteConfigUpdateListener(::refreshConfig)
        // Until this first read finishes, trackSourceEvent drops events with config_not_ready.
        refreshConfig()
    }

    fun registerDestination(destination: MediaEventDestination) {
        destinations[destination.name] = destination
        // Clearing the name lets a later missing-destination warning appear again.
        unknownDestinations.remove(destination.name)
    }

    fun trackSourceEvent(sourceEvent: String, sourceParameters: JSONObject) {
        if (!isAllowedSourceEvent(sourceEvent)) return

        // The config is read on the caller's thread, so an event tracked before a refresh uses the
        // old rules even if delivery runs after it.
        val snapshot = config.get()
        if (snapshot == null) {
            Log.d(ws.TAG, "MediaEventTrack skip source=[$sourceEvent] reason=[config_not_ready]")
            return
        }

        dispatchAsync(snapshot, sourceEvent, sourceParameters)
    }

    private fun refreshConfig() {
        configExecutor.execute {
            val rawConfig = try {
                ConfigManager.getWSRemoteConfigStringValue(CONFIG_KEY, "")
            } catch (e: Exception) {
                Log.w(ws.TAG, "MediaEventTrackManager.readConfig error", e)
                return@execute
            }
            val parsed = MediaEventTrackConfig.parse(rawConfig)
            // A blank value clears the config and disables tracking; a non-blank but invalid value
            // leaves the previous config in place.
            if (parsed == null) {
                if (rawConfig.isBlank()) {
                    config.set(null)
                    Log.d(
                        ws.TAG,
                        "MediaEventTrack config missing; media event tracking disabled"
                    )
                } else {
                    Log.w(ws.TAG, "MediaEventTrackManager ignored invalid config")
                }
                return@execute
            }
            config.set(parsed)
            Log.i(
                ws.TAG,
                "MediaEventTrackManager config accepted rules=[${parsed.ruleCount}]"
            )
        }
    }

    private fun dispatchAsync(
        snapshot: MediaEventTrackConfig,
        sourceEvent: String,
        sourceParameters: JSONObject
    ) {
        // Copying through a JSON string detaches the delivery thread from later changes the caller
        // makes to its object; a failed copy drops the event.
        val parametersCopy = copyParameters(sourceParameters) ?: return
        deliveryExecutor.execute {
            dispatch(snapshot, sourceEvent, parametersCopy)
        }
    }

    private fun copyParameters(sourceParameters: JSONObject): JSONObject? {
        return try {
            JSONObject(sourceParameters.toString())
        } catch (e: Exception) {
            Log.w(ws.TAG, "MediaEventTrackManager ignored parameters that cannot be copied", e)
            null
        }
    }

    private fun dispatch(
        snapshot: MediaEventTrackConfig,
        sourceEvent: String,
        sourceParameters: JSONObject
    ) {
        val events = snapshot.buildEvents(sourceEvent, sourceParameters)
        if (events.isEmpty()) {
            Log.d(
                ws.TAG,
                "MediaEventTrack skip source=[$sourceEvent] reason=[no_eligible_output: disabled/unmatched/invalid_mapping/blocked]"
            )
        }
        for (event in events) {
            val destination = destinations[event.destination]
            if (destination == null) {
                if (unknownDestinations.add(event.destination)) {
                    Log.w(
                        ws.TAG,
                        "MediaEventTrackManager destination not registered: [${event.destination}]"
                    )
                }
                continue
            }
            // Exceptions from one destination are logged and do not stop delivery to the rest.
            try {
                Log.d(
                    ws.TAG,
                    "MediaEventTrack matched source=[$sourceEvent] destination=[${event.destination}] event=[${event.event}]"
                )
                destination.send(event)
            } catch (e: Exception) {
                Log.e(
                    ws.TAG,
                    "MediaEventTrackManager send error destination=[${event.destination}] event=[${event.event}]",
                    e
                )
            }
        }
    }

    private fun isAllowedSourceEvent(event: String): Boolean {
        return event.startsWith("game_app_") || event.startsWith("ws_app_")
    }
}
