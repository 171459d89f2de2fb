/*
 * Registers the app install with a backend and keeps the server-issued token current, and
 * separately runs a one-time consent prompt. activate() reads the stored token and the last
 * activated version code from Settings: no token leads to doActivate, a token with a newer app
 * version leads to doUpgrade, and otherwise nothing is sent. Both requests report their outcome to
 * ThinkingData. Every failure path goes through onActivateFailed, which waits on a dedicated
 * worker thread and calls activate() again. Success goes through onActivateSuccess, which persists
 * the token, user id and version and hands the token to HttpClient, while the shared isActivating
 * flag stops a second activate() from starting mid-request.
 */
package com.bribetec.wssdk.base

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.applovin.sdk.AppLovinPrivacySettings
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.bribetec.wssdk.ws
import com.bribetec.wssdk.firebase.FirebaseManager
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

object Activator {

    /**
     * Set on entry to activate() and cleared by every outcome (success, failure, or no upgrade
     * needed); while it is true, further activate() calls return at once.
     */
    private var isActivating = false
    /**
     * Counts failed attempts since the last success; only onActivateSuccess resets it, so once the
     * long delay applies it stays in force until an attempt succeeds.
     */
    private var retryCount = 0
    /**
     * Delays in milliseconds: 5 s for the first four retries, 20 s once retryCount reaches
     * RETRY_MAX_COUNT.
     */
    private const val RETRY_DELAY_SHORT = 1000 * 5
    private const val RETRY_DELAY_LONG = 1000 * 20
    private const val RETRY_MAX_COUNT = 5

    /**
     * Created on first use by onActivateFailed; it has a single looper thread, so posted retries
     * run one after another and their sleep never blocks the caller's thread.
     */
    private val workerHandler: Handler by lazy {
        val ht = HandlerThread("activator")
        ht.start()
        Handler(ht.looper)
    }

    fun activate(context: Context) {
        // Returns when the context's package name differs from its application context's, before
        // the busy flag is set, so nothing needs clearing.
        if (context.packageName != context.applicationContext.packageName) {
            Log.i("ws", "ws.init() not main process")
            return
        }
        if (isActivating) {
            return
        }
        isActivating = true
        Log.i("ws", "Activator.activate() appVersion=[${getAppVersionCode(context)}]")
        // Setting the stored token on HttpClient here means it holds the earlier activation's
        // token before doUpgrade sends anything.
        val activationToken = Settings.getString(Settings.ID.ACTIVATION_TOKEN.toString(), "")
        if (activationToken.isNotBlank()) {
            HttpClient.setToken(activationToken)
        }
        val userId = Settings.getString(Settings.ID.USER_ID.toString(), "")
        val oldVersionCode = Settings.getInt(Settings.ID.ACTIVATION_LAST_VERSION_CODE.toString(), 0)
        Log.i(
            "ws",
            "Activator.activate() token=[${if (activationToken.isEmpty()) "" else "***"}] userId=[${userId}] appVersion=[${getAppVersionCode(context)}] oldVersionCode=[${oldVersionCode}]"
        )

        // An empty token means no activation is stored, or that it was cleared after an
        // invalid-token reply, so a full activation runs; with a token, only a version-code
        // increase triggers a request.
        if (activationToken.isNotEmpty()) {
            if (needUpgrade(context)) {
                doUpgrade(context)

            } else {
                //未进行token有效性校验
                isActivating = false
            }
        } else {
            doActivate(context)
        }
    }

    /**
     * Set only once a current activity exists, so an early call made without an activity can be
     * repeated later; after that every call returns immediately.
     */
    private var hasInitUMP = false

    // gdpr
    fun initUMP() {
        if (hasInitUMP) {
            Log.i(
                ws.TAG,
                "UMP.consent hasInitUMP"
            )
            return
        }
        val currentActivity = AppManager.getCurrentActivity() ?: return
        hasInitUMP = true
        val params = ConsentRequestParameters
            .Builder()
            .build()

        val consentInformation = UserMessagingPlatform.getConsentInformation(currentActivity)
        Log.i(
            ws.TAG,
            "UMP.consent requestConsentInfoUpdate"
        )
        // On success the form is loaded and shown only if UMP requires it; on failure the error is
        // only logged and hasInitUMP stays true, so nothing here retries.
        consentInformation.requestConsentInfoUpdate(
            currentActivity,
            params,
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    currentActivity
                ) { loadAndShowError: FormError? ->
                    if (loadAndShowError != null) {
                        Log.w(
                            ws.TAG,
                            "UMP.loadAndShowError errorcode=[${loadAndShowError.errorCode}]  message=[${loadAndShowError.message}]"
                        )
                        return@loadAndShowConsentFormIfRequired
                    }
                    Log.i(
                        ws.TAG,
                        "UMP.consent received"
                    )
                    // A null form error is taken as consent, and AppLovin is told the user has
                    // consented.
                    AppLovinPrivacySettings.setHasUserConsent(
                        true,
                        currentActivity
                    )
                }
            },
            { requestConsentError: FormError ->
                Log.i(
                    ws.TAG,
                    "UMP.requestConsentError errorcode=[${requestConsentError.errorCode}]  message=[${requestConsentError.message}]"
                )
            })
    }


    /**
     * Compares the installed version code with the one saved at the last successful activation;
     * for example, stored 11 and installed 12 gives true, while equal codes give false.
     */
    fun needUpgrade(context: Context): Boolean {
        val oldVersionCode = Settings.getInt(Settings.ID.ACTIVATION_LAST_VERSION_CODE.toString(), 0)
        val newVersionCode = getAppVersionCode(context)
        Log.d(
            "ws", "needUpgrade=[${newVersionCode > oldVersionCode}] " +
                    "oldVersionCode=[$oldVersionCode] newVersionCode=[${newVersionCode}]"
        )
        return newVersionCode > oldVersionCode

    }

    fun doActivate(context: Context) {
        val jsonObject = ActivateParamBuilder.build(context)
        Log.d("ws", "doActivate jsonObject: $jsonObject")
        try {
            // The android_id from the request parameters is saved before sending, and any
            // exception from Settings is swallowed so the request still goes out.
            Settings.edit().putString(Settings.ID.ANDROID_ID.toString(), jsonObject.optString("android_id")).apply()
        } catch (ignored: Exception) {}
        HttpClient.send(HttpClient.CMD_ACTIVATE, jsonObject, object : Callback {
            @Throws(IOException::class, JSONException::class)
            private fun handleResponseData(response: Response) {
                Log.d("ws", "activate onResponse: $response")
                // The body is read before the status check, so an empty body counts as a failure
                // without being reported to ThinkingData, whatever the status code.
                val responseData = response.body?.string()
                if (responseData == null || responseData.isBlank()) {
                    onActivateFailed(context)
                    return
                }
                // Non-200 replies are reported with error code 0, since no server error code is
                // parsed for them.
                if (response.code != 200) {
                    ThinkingDataManager.trackInternalEvent(
                        "ws_app_activate",
                        getActivateResponseData(true, response.code, 0)
                    )
                    onActivateFailed(context)
                    return
                }
                // A malformed body throws here; onResponse catches it and schedules a retry.
                val jsonObject = JSONObject(responseData)
                Log.d("ws", "activate onResponse: ${jsonObject.toString()}")
                val errorCode = jsonObject.optInt("err_code", 0)
                val errorMessage = jsonObject.optString("err_msg", "")
                ThinkingDataManager.trackInternalEvent(
                    "ws_app_activate",
                    getActivateResponseData(true, response.code, errorCode)
                )

                val data = jsonObject.optJSONObject("data")
                // Success needs both the success code and a data object; a success code without
                // data falls to the failure branch and schedules a retry.
                if (errorCode == HttpClient.ERR_CODE_SUCCESS && data != null) {
                    val userId = data.optString("user_id", "")
                    val token = data.optString("token", "")
                    val expireDate = data.optLong("exp_date", 0)
                    // 记录首次激活时间戳
                    val activationInfoJson = data.optJSONObject("activation_info")
                    if (activationInfoJson != null) {
                        val firstActivateTimestamp = Settings.getLong(Settings.ID.ACTIVATION_FIRST_TIMESTAMP.toString(), 0L)
                        Log.d("ws", "activate firstActivateTimestamp=" + firstActivateTimestamp)
                        // Written only once, while the stored value is still 0. The server's
                        // activate_timestamp is used, falling back to the current time in seconds
                        // (5,000,123 ms becomes 5,000).
                        if (firstActivateTimestamp == 0L) {
                            val activateTimestamp = activationInfoJson.optLong(
                                "activate_timestamp",
                                System.currentTimeMillis() / 1000
                            )
                            Settings.putLong(
                                Settings.ID.ACTIVATION_FIRST_TIMESTAMP.toString(),
                                activateTimestamp
                            )
                        }
                    }
                    // An empty token still counts as success: retryCount resets and isActivating
                    // clears, but nothing is stored, so a later activate() runs a full activation
                    // again.
                    onActivateSuccess(context, token, userId)
                    // 激活正确后再绑定用户id
                    FirebaseManager.setUserId(userId)
                    Log.i(
                        "ws",
                        "activate success: user_id=[${userId}] token=[${if (token.isEmpty()) "" else "***"}] exp_date=[${expireDate}]"
                    )

                } else {
                    Log.i("ws", "activate error: err_code=[$errorCode] err_msg=[$errorMessage]")
                    onActivateFailed(context)
                }
                isActivating = false
            }

            override fun onFailure(call: Call, e: IOException) {
                Log.d("ws", "activate onFailure: $e")
                onActivateFailed(context)
            }

            // Parse and I/O errors from the body are logged here so they do not escape the OkHttp
            // callback, and count as a failed request.
            override fun onResponse(call: Call, response: Response) {
                try {
                    handleResponseData(response)
                } catch (e: Exception) {
                    Log.e(
                        ws.TAG,
                        "activate onResponse.error=[${e.message}]"
                    )
                    onActivateFailed(context)
                }
            }
        })
    }

    fun doUpgrade(context: Context) {
        val jsonData = ActivateParamBuilder.build(context)

        Log.d("ws", "doUpgrade jsonObject: " + jsonData)
        HttpClient.send(HttpClient.CMD_UPGRADE, jsonData, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.d("ws", "upgrade onFailure: " + e)
                onActivateFailed(context)
            }

            override fun onResponse(call: Call, response: Response) {
                Log.d("ws", "upgrade onResponse: " + response)
                // The body is not read on this path, so the response is closed explicitly before
                // scheduling a retry.
                if (response.code != 200) {
                    ThinkingDataManager.trackInternalEvent(
                        "ws_app_activate",
                        getActivateResponseData(false, response.code, 0)
                    )
                    response.close()
                    onActivateFailed(context)
                    return
                }
                // A read failure becomes null and a malformed body returns through the catch; both
                // end in onActivateFailed.
                val responseData = try { response.body?.string() } catch (e: IOException) { null }
                if (responseData != null && responseData.isNotBlank()) {
                    val jsonObject = try { JSONObject(responseData) } catch (e: JSONException) { onActivateFailed(context); return }
                    Log.d("ws", "upgrade onResponse: " + jsonObject.toString())
                    val errorCode = jsonObject.optInt("err_code", 0)
                    val errorMessage = jsonObject.optString("err_msg", "")
                    ThinkingDataManager.trackInternalEvent(
                            "ws_app_activate",
                            getActivateResponseData(false, response.code, errorCode)
                    )

                    if (errorCode == HttpClient.ERR_CODE_SUCCESS) {
                        // Unlike activation, success here tolerates a missing data object: user id
                        // and token default to empty, so onActivateSuccess stores nothing and the
                        // old version code stays, making a later activate() try the upgrade again.
                        val data = jsonObject.optJSONObject("data")
                        val userId = data?.optString("user_id", "") ?:""
                        val token = data?.optString("token", "") ?:""
                        val expireDate = data?.optLong("exp_date", 0) ?:0L

                        onActivateSuccess(context, token, userId)
                        Log.i("ws",
                            "upgrade success: user_id=[${userId}] token=[${if (token.isEmpty()) "" else "***"}] exp_date=[${expireDate}]")
                    } else {
                        Log.i("ws", "upgrade error: err_code=[$errorCode] err_msg=[$errorMessage]")
                        // token 失效时清除
                        if (errorCode == HttpClient.ERR_CODE_INVALID_TOKEN) {
                            Settings.edit().putString(Settings.ID.ACTIVATION_TOKEN.toString(), "").apply()
                        }
                        onActivateFailed(context)
                    }
                    isActivating = false
                } else {
                    onActivateFailed(context)
                }
            }
        })
    }

    /**
     * Clears the busy flag and the retry counter on every success; Settings and the HttpClient
     * token change only when the server returned a token.
     */
    private fun onActivateSuccess(context: Context, token: String, userId: String) {
        isActivating = false
        retryCount = 0
        if (token.isNotEmpty()) {
            val editor = Settings.edit()
            editor.putString(Settings.ID.ACTIVATION_TOKEN.toString(), token)
            editor.putString(Settings.ID.USER_ID.toString(), userId)
            editor.putInt(
                Settings.ID.ACTIVATION_LAST_VERSION_CODE.toString(),
                getAppVersionCode(context)
            )
            editor.putString(
                Settings.ID.ACTIVATION_LAST_VERSION_NAME.toString(),
                getAppVersionName(context)
            )
            // The first-activation version code is read before apply(), so it is written on the
            // first stored success and kept across later upgrades.
            if (Settings.getInt(Settings.ID.ACTIVATION_FIRST_VERSION_CODE.toString(), 0) == 0) {
                editor.putInt(
                    Settings.ID.ACTIVATION_FIRST_VERSION_CODE.toString(),
                    getAppVersionCode(context)
                )
            }
            editor.apply()
            HttpClient.setToken(token)
        }
    }

    /**
     * isActivating is cleared before posting so the delayed activate() is not rejected by its own
     * guard. retryCount is incremented before the comparison: failures 1 to 4 wait 5000 ms, and
     * the fifth and later wait 20000 ms.
     */
    private fun onActivateFailed(context: Context) {
        isActivating = false
        workerHandler.post {
            try {
                retryCount++
                Thread.sleep(if (retryCount < RETRY_MAX_COUNT) RETRY_DELAY_SHORT.toLong() else RETRY_DELAY_LONG.toLong())
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            // Runs on the worker thread and re-reads Settings, so it chooses activation or upgrade
            // afresh from whatever the failed attempt left stored.
            activate(context)
        }
    }

    /**
     * True only when Play services report SUCCESS for this context.
     */
    private fun isGooglePlayServiceAvailable(context: Context) =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

    /**
     * isNew selects the activate_type label. The last-version fields come from Settings at call
     * time, and both callers track before onActivateSuccess writes, so an upgrade from 11 to 12
     * reports last_version_code 11. A put failure is logged and the partly filled object is still
     * returned.
     */
    private fun getActivateResponseData(isNew: Boolean, httpCode: Int, errorCode: Int): JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("activate_type", if (isNew) "new" else "upgrade")
            jsonObject.put(
                "last_version_name",
                Settings.getString(Settings.ID.ACTIVATION_LAST_VERSION_NAME.toString(), "")
            )
            jsonObject.put(
                "last_version_code",
                Settings.getInt(Settings.ID.ACTIVATION_LAST_VERSION_CODE.toString(), 0)
            )
            jsonObject.put("http_code", httpCode)
            jsonObject.put("error_code", errorCode)

        } catch (e: Exception) {
            Log.e(
                ws.TAG,
                "Activator.getData e=[${e}]"
            )
        }
        return jsonObject
    }



    /**
     * Falls back to 0 when the package lookup fails; then needUpgrade compares 0 with a stored
     * code that is never below 0, returns false, and no upgrade is attempted.
     */
    private fun getAppVersionCode(context: Context): Int {
        var versionCode = 0
        try {
            versionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return versionCode
    }


    /**
     * Returns an empty string both when the lookup fails and when the package has no version name.
     */
    private fun getAppVersionName(context: Context): String {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            pInfo.versionName ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }
}
