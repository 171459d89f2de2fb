package com.bribetec.wssdk

/**
 * Supplies the game's dynamic super properties for each ThinkingData event.
 */
interface ExternalDataHandler {
    /**
     * @return The dynamic super properties as JSON text, or null for none.
     */
    fun getDynamicSuperProperties(): String?
}
