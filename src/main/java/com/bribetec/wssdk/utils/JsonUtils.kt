/*
 * Reads a JSON object from the app's assets and returns null, not an exception, on any failure.
 */
package com.bribetec.wssdk.utils

import android.content.Context
import android.util.Log

import com.bribetec.wssdk.ws

import org.json.JSONObject

/**
 * JSON 工具。
 */
object JsonUtils {
    /**
     * 从 assets 读取 JSON 文件。文件不存在或不是合法 JSON 时返回 null。
     */
    fun loadJSONFromAsset(context: Context, fileName: String): JSONObject? {
        return try {
            // use closes the reader even when readText fails; text that is a JSON array or scalar
            // rather than an object fails in the JSONObject constructor and also gives null.
            val text = context.assets.open(fileName).bufferedReader().use { it.readText() }
            JSONObject(text)
        } catch (e: Exception) {
            Log.e(ws.TAG, "JsonUtils.loadJSONFromAsset error fileName=[$fileName]", e)
            null
        }
    }
}
