package com.bribetec.wssdk.utils

import android.util.Log

import com.bribetec.wssdk.ws

/**
 * 统一记录 SDK 内部捕获的异常。
 */
object ExceptionUtils {
    /**
     * @param tag 出错位置，例如 "ws.init"
     */
    fun logException(tag: String, e: Exception) {
        Log.e(ws.TAG, "$tag exception", e)
    }
}
