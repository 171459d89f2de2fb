/*
 * OkHttp callback for the bind request that records which ID values the server accepted. It holds
 * the values captured when the request was built and, only on HTTP 200, stores them under the
 * ACCOUNT_BIND_ keys that AccountManager compares against.
 */
package com.bribetec.wssdk.base

import android.util.Log
import com.bribetec.wssdk.ws
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class BindAccountCallback(gaid: String?, androidId: String?,
                          firebaseAppInstanceID: String?,
                          firebaseInstallationID: String?,
                          adjustID: String?, tdId:String?) : Callback {
    private val gaid: String? = gaid;
    private val androidId: String? = androidId;
    private val firebaseAppInstanceID: String? = firebaseAppInstanceID;
    private val firebaseInstallationID:String? = firebaseInstallationID;
    private val adjustID: String? = adjustID;
    private val tdId: String? = tdId;


    /**
     * Nothing is stored, so a later check still sees these IDs as unbound and sends them again.
     */
    override fun onFailure(call: Call, e: IOException) {
        Log.w(ws.TAG, "bind account onFailure: $e")

    }

    override fun onResponse(call: Call, response: Response) {
        Log.i(ws.TAG, "bind account. onResponse: $response")
        // The status code stays readable after close; any code other than 200, including other 2xx
        // codes, leaves the bound copies unchanged.
        response.close()
        if (response.code != 200) {
            return
        }
            Settings.edit().run {
                putString(Settings.ID.ACCOUNT_BIND_GOOGLE_AD_ID.toString(), gaid)
                putString(Settings.ID.ACCOUNT_BIND_ANDROID_ID.toString(), androidId)
                putString(Settings.ID.ACCOUNT_BIND_FIREBASE_APP_INSTANCE_ID.toString(), firebaseAppInstanceID)
                putString(Settings.ID.ACCOUNT_BIND_FIREBASE_INSTALLATION_ID.toString(), firebaseInstallationID)
                putString(Settings.ID.ACCOUNT_BIND_ADJUST_ID.toString(), adjustID)
                putString(Settings.ID.ACCOUNT_BIND_THINKING_DATA_ID.toString(), tdId)
                apply()
            }
    }
}
