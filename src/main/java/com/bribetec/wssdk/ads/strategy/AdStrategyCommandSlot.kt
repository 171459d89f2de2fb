/*
 * Holds at most one current strategy command, which the apply methods replace and clear removes.
 * Callers can read it or copy its event metadata into a JSON properties object. applyJson never
 * throws on bad input, because fromJson falls back to a default command, so the slot always holds
 * a command afterwards.
 */
package com.bribetec.wssdk.ads.strategy

import org.json.JSONException
import org.json.JSONObject

internal class AdStrategyCommandSlot {
    private var currentCommand: AdStrategyControlCommand? = null

    fun apply(command: AdStrategyControlCommand) {
        currentCommand = command
    }

    fun applyOrClear(command: AdStrategyControlCommand, isValid: Boolean) {
        if (isValid) {
            apply(command)
        } else {
            clear()
        }
    }

    fun applyJson(json: String): AdStrategyControlCommand {
        val command = AdStrategyControlCommand.fromJson(json)
        apply(command)
        return command
    }

    fun clear() {
        currentCommand = null
    }

    fun current(): AdStrategyControlCommand? = currentCommand

    @Throws(JSONException::class)
    fun appendEventMetadata(properties: JSONObject) {
        // With no command held, properties is left unchanged.
        currentCommand?.appendEventMetadata(properties)
    }
}
