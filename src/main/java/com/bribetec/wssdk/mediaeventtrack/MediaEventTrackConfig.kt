package com.bribetec.wssdk.mediaeventtrack

/**
 * This is checked inside the AppLovin destination, so these names are dropped whatever the config
 * maps to them.
 */
fun isBlockedAppLovinEvent(event: String): Boolean {
    return event == "ad_view" || event == "ad_clicked" || event.startsWith("financial_")
}
