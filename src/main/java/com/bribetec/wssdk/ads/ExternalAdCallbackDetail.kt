/*
 * Bundles a tuId, a state string and JSON detail into one value.
 */
package com.bribetec.wssdk.ads

import org.json.JSONObject

data class ExternalAdCallbackDetail(
    val tuId: String,
    val state: String,
    val detailJson: JSONObject
)
