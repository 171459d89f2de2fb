/*
 * Sends POST requests with JSON bodies to paths appended to the configured server address, adding
 * the stored token as an x-auth-token header. send builds the request on the caller's thread, then
 * hands only the enqueue to a background looper, and OkHttp reports the outcome to the caller's
 * Callback. While the token is blank, only the activate and get_attribution paths go out; any
 * other path calls Activator.activate and is dropped, so setToken must supply a token before those
 * calls can succeed.
 */
package com.bribetec.wssdk.base

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.bribetec.wssdk.ws.TAG
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal object HttpClient {

    /**
     * Paths allowed while the token is blank; every other path is refused until setToken stores a
     * non-blank value.
     */
    private val NO_TOKEN_CMD_SET = setOf(CMD_ACTIVATE, CMD_GET_ATTRIBUTION)

    /**
     * Created lazily on the first send, so one HandlerThread named "http" serves all later sends.
     */
    private val workerHandler by lazy {
        val thread = HandlerThread("http")
        thread.start()
        Handler(thread.looper)
    }

    private var token = ""

    private val client = OkHttpClient()

    /**
     * Null is stored as an empty string, which buildRequest treats as having no token.
     */
    fun setToken(token: String?) {
        this.token = token ?: ""
    }

    private fun buildRequest(cmd: String, arg: JSONObject): Request? {

        // 没有 token 时, 仅执行无 token 的接口
        if (!NO_TOKEN_CMD_SET.contains(cmd) && token.isBlank()) {
            Log.d(TAG, "UserStrategyModelManager.HttpClient.request url=[${cmd}]")
            // The request is dropped rather than queued, so send returns and the caller's callback
            // is never invoked for it.
            Activator.activate(AppManager.application as Context)
            return null
        }

        val reqBody = arg.toString().toRequestBody("application/json".toMediaType())
            ?: FormBody.Builder().build()

        val reqBuilder = Request.Builder()
            .url(getServerAddress() + cmd)
            .method("POST", reqBody)

        // get_attribution skips the token check but still gets the header, possibly with an empty
        // value; only activate omits it.
        if (cmd != CMD_ACTIVATE) {
            reqBuilder.addHeader("x-auth-token", token)
        }

        return reqBuilder.build()
    }

    private fun getServerAddress(): String? {
        return ConfigManager.getString("server_address")
    }

    fun send(cmd: String, arg: JSONObject, callback: Callback) {
        val req = buildRequest(cmd, arg) ?: return
        // OkHttp runs the call on its own dispatcher and invokes callback there, not on this
        // worker thread or the main thread.
        workerHandler.post { client.newCall(req).enqueue(callback) }
    }

    const val CMD_ACTIVATE = "/app/activate"

    const val CMD_BIND_ACCOUNT = "/app/account/bind"

    const val CMD_UPGRADE = "/app/upgrade"

    const val CMD_VERIFY_TRANSACTION = "/purchase/google/transaction/verify"

    const val CMD_QUERY_TRANSACTION = "/purchase/google/transaction/query"

    const val CMD_GET_ATTRIBUTION = "/app/get_attribution"
    // 通用错误以及对应的错误码
    const val ERR_CODE_SUCCESS = 2000
    const val ERR_CODE_INVALID_PARAM = 1000
    const val ERR_CODE_INVALID_TOKEN = 1001
    const val ERR_CODE_NO_TOKEN = 1002
    const val ERR_CODE_INVALID_ORDER = 74003
    const val ERR_CODE_SERVER_EXCEPTION = 77001
}
