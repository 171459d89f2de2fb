/*
 * Reports a set of advertising and analytics IDs kept in Settings to the server through HttpClient
 * once they change. init registers for changes and schedules a first check. Each change to a
 * watched key reschedules one shared delayed runnable. The runnable sends only when an ID differs
 * from its stored ACCOUNT_BIND_ copy, and BindAccountCallback writes those copies after success.
 */
package com.bribetec.wssdk.base

import android.os.Handler
import android.util.Log
import com.bribetec.wssdk.base.Settings.ID.ADJUST_ID
import com.bribetec.wssdk.base.Settings.ID.ANDROID_ID
import com.bribetec.wssdk.base.Settings.ID.FIREBASE_APP_INSTANCE_ID
import com.bribetec.wssdk.base.Settings.ID.FIREBASE_INSTALLATION_ID
import com.bribetec.wssdk.base.Settings.ID.GOOGLE_AD_ID
import com.bribetec.wssdk.base.Settings.ID.THINKING_DATA_ID
import com.bribetec.wssdk.ws
import org.json.JSONObject

object AccountManager : Settings.SPChangedListener {
    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that first
     * touches this object.
     */
    private val handler = Handler()
    private const val BIND_DELAY = 5000L // 5s
    private val runnable = Runnable {
        if (shouldSendBind()) {
            SendBindAccount()
        } else {
            Log.i(ws.TAG, "-- AccountManager.bindAccount() binded")
        }
    }

    /**
     * ANDROID_ID is not listed, so a change to it alone never triggers a check or a send, though
     * every request still carries it.
     */
    private val ACCOUNT_TO_SYNC_LIST = listOf(
        GOOGLE_AD_ID,
        FIREBASE_APP_INSTANCE_ID,
        FIREBASE_INSTALLATION_ID,
        ADJUST_ID,
        THINKING_DATA_ID
    )

    fun init() {
        Settings.addSPChangeListener(this, ACCOUNT_TO_SYNC_LIST)
        startBindAccount()
    }

    override fun onSPChanged(key: Settings.ID) {
        if (ACCOUNT_TO_SYNC_LIST.contains(key)) {
            Log.i(ws.TAG, "Account.OnSharedPreferenceChangeListener: gaid=[${Settings.getString(GOOGLE_AD_ID.toString())}] android_id=[${Settings.getString(
                ANDROID_ID.toString())}] firebase_id=[${Settings.getString(FIREBASE_APP_INSTANCE_ID.toString())}] firebase_installation_id=[${Settings.getString(FIREBASE_INSTALLATION_ID.toString())}] adjust=[${Settings.getString(ADJUST_ID.toString())}]" +
                "]td_id=[${Settings.getString(THINKING_DATA_ID.toString())}] ")
            startBindAccount()
        } else {
            Log.w(ws.TAG, "******  AccountManager.onSPChanged: key=[$key]]")
        }
    }

    /**
     * Removing the pending runnable first coalesces bursts: changes at 0s, 1s and 2s lead to a
     * single check at 7s.
     */
    fun startBindAccount() {
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, BIND_DELAY);
    }

    /**
     * True if any watched ID is non-blank and differs from its bound copy; e.g. a new adjust ID
     * with no bound copy yet is enough, while blank IDs never are.
     */
    private fun shouldSendBind(): Boolean {
        var needBind = false;
        ACCOUNT_TO_SYNC_LIST.forEach {
            val newValue = Settings.getString(it.toString())
            val oldValue = Settings.getString("ACCOUNT_BIND_" + it)
            if(!newValue.isNullOrBlank() && newValue != oldValue) {
                needBind = true
            }
        }
        return needBind
    }

    /**
     * The values read here go to the callback, so what is marked bound is exactly what was sent. A
     * null value given to JSONObject.put leaves that key out.
     */
    private fun SendBindAccount() {
        val gaid = Settings.getString(GOOGLE_AD_ID.toString())
        val androidId = Settings.getString(ANDROID_ID.toString())
        val firebaseAppInstanceID = Settings.getString(FIREBASE_APP_INSTANCE_ID.toString())
        val firebaseInstallationID = Settings.getString(FIREBASE_INSTALLATION_ID.toString())
        val adjustID = Settings.getString(ADJUST_ID.toString())
        val tdId = Settings.getString(THINKING_DATA_ID.toString())
        val params = JSONObject()
        params.put("ad_id", gaid)
        params.put("vendor_id", androidId)
        params.put("firebase_id", firebaseAppInstanceID)
        params.put("firebase_installation_id", firebaseInstallationID)
        params.put("adjust_id", adjustID)
        params.put("te_user_id", tdId)
        Log.i(ws.TAG, "-- AccountManager.bindAccount() obj=[$params]")
        HttpClient.send(HttpClient.CMD_BIND_ACCOUNT, params, BindAccountCallback(gaid, androidId, firebaseAppInstanceID, firebaseInstallationID, adjustID, tdId))
    }
}
