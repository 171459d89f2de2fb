/*
 * Keeps SDK values in one private SharedPreferences file named "ws_settings", with typed getters
 * and putters and change notifications tied to the ID enum. init must run first: it opens the
 * file, creates the listener map and registers the raw listener. addSPChangeListener then maps a
 * listener to the IDs it wants. When a stored key changes, the raw listener turns the key into an
 * ID and calls every listener subscribed to that ID. Getters and putters called before init log a
 * warning and fall back to the default or drop the write.
 */
package com.bribetec.wssdk.base

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.bribetec.wssdk.ws
import org.json.JSONException

object Settings {
    private lateinit var sp: SharedPreferences
    /**
     * Each listener maps to the IDs it wants; calls lock on the map itself. Registering the same
     * listener again replaces its list rather than merging it.
     */
    private lateinit var spChangedListenerMap: HashMap<SPChangedListener, List<ID>>

    /**
     * Receives every change to the file and forwards only changes whose key names an ID constant.
     */
    private val spChangeRawListener = object : SharedPreferences.OnSharedPreferenceChangeListener{
        override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
            // A null key gives no ID to match, so nothing is dispatched.
            if(key == null) return
            // The key must equal a constant name exactly: "LAUNCH_SEQ" yields ID.LAUNCH_SEQ, while
            // "launch_seq" or any free key throws in valueOf and is ignored.
            val id = try{
                ID.valueOf(key)
            }catch (e: IllegalArgumentException){
                return
            }

            // Copies the matching listeners under the lock and calls them after it is released.
            // The lock is not held while callbacks run, and a callback that registers a listener
            // does not change the map while it is being read.
            val listeners = synchronized(spChangedListenerMap){
                spChangedListenerMap.filter { it.value.contains(id) }.map { it.key }
            }

            listeners.forEach {
                // Each callback is guarded on its own, so one that throws (onSPChanged declares
                // JSONException) is logged and the others still run.
                try {
                    it.onSPChanged(id)
                }catch (e: java.lang.Exception){
                    Log.e(ws.TAG, "Settings.OnSharedPreferenceChangeListener: callback throw, key=[$key]", e)
                }
            }
        }

    }

    /**
     * Checks only sp. init assigns the listener map on the next line.
     */
    fun isInitialized() = Settings::sp.isInitialized


    /**
     * Calling init again opens the file again and replaces the map with an empty one, dropping all
     * earlier registrations. The raw listener is kept in a field of this object, which keeps it
     * reachable, since SharedPreferences holds registered listeners only weakly.
     */
    fun init(context: Context){
        sp = context.getSharedPreferences("ws_settings", Context.MODE_PRIVATE)
        spChangedListenerMap = hashMapOf()

        sp.registerOnSharedPreferenceChangeListener(spChangeRawListener)
    }

    /**
     * A call made before init is logged and lost, not queued. A listener given an empty list is
     * stored but never called.
     */
    fun addSPChangeListener(listener: SPChangedListener, keysList: List<ID>){
        if(!isInitialized()){
            Log.w(ws.TAG, "Settings.addSPChangeListener called before init")
            return
        }

        synchronized(spChangedListenerMap){
            spChangedListenerMap[listener] = keysList
        }
    }

    /**
     * Requires init first; unlike the other accessors it has no before-init guard.
     */
    fun edit(): SharedPreferences.Editor = sp.edit()

    /**
     * Keys are plain strings, and nothing checks them against ID or its Type. Reading a key stored
     * as another type fails inside SharedPreferences with ClassCastException.
     */
    fun getString(key: String, defValue: String = ""): String{
        if(!isInitialized()){
            Log.w(ws.TAG, "Settings.getString called before init, key=[$key]")
            return defValue
        }
        // getString is nullable in the platform API, so null becomes defValue. For example,
        // getString("X") with nothing stored returns "".
        return sp.getString(key, defValue)?:defValue
    }
    fun getInt(key: String, defValue: Int = 0): Int{
        if(!isInitialized()){
            Log.w(ws.TAG, "Settings.getInt called before init, key=[$key]")
            return defValue
        }
        return sp.getInt(key, defValue)
    }
    fun getLong(key: String, defValue: Long = 0): Long{
        if(!isInitialized()){
            Log.w(ws.TAG, "Settings.getLong called before init, key=[$key]")
            return defValue
        }
        return sp.getLong(key, defValue)
    }
    fun getFloat(key: String, defValue: Float = 0f): Float{
        if(!isInitialized()){
            Log.w(ws.TAG, "Settings.getFloat called before init, key=[$key]")
            return defValue
        }
        return sp.getFloat(key, defValue)
    }

    fun getBoolean(key: String, defValue: Boolean = false): Boolean{
        if(!isInitialized()){
            Log.w(ws.TAG, "Settings.getBoolean called before init, key=[$key]")
            return defValue
        }
        return sp.getBoolean(key, defValue)
    }

    /**
     * Writes go through apply. Later reads see the value at once, the disk write happens in the
     * background, and the raw listener fires if the key names an ID.
     */
    fun putString(key: String, value: String){
        if(!isInitialized()){
            Log.w(ws.TAG, "Settings.putString called before init, key=[$key]")
            return
        }
        sp.edit().putString(key, value).apply()
    }
    fun putInt(key: String, value: Int){
        if(!isInitialized()){
            Log.w(ws.TAG, "Settings.putInt called before init, key=[$key]")
            return
        }
        sp.edit().putInt(key, value).apply()
    }
    fun putLong(key: String, value: Long){
        if(!isInitialized()){
            Log.w(ws.TAG, "Settings.putLong called before init, key=[$key]")
            return
        }
        sp.edit().putLong(key, value).apply()
    }
    fun putFloat(key: String, value: Float){
        if(!isInitialized()){
            Log.w(ws.TAG, "Settings.putFloat called before init, key=[$key]")
            return
        }
        sp.edit().putFloat(key, value).apply()
    }
    fun putBoolean(key: String, value: Boolean){
        if(!isInitialized()){
            Log.w(ws.TAG, "Settings.putBoolean called before init, key=[$key]")
            return
        }
        sp.edit().putBoolean(key, value).apply()
    }


    /**
     * Receives the ID whose stored value changed. The method may throw JSONException, which the
     * raw listener catches and logs.
     */
    interface SPChangedListener{
        @Throws(JSONException::class)
        fun onSPChanged(key: ID)
    }

    /**
     * Each constant's name is the exact preference key that triggers notifications. Renaming a
     * constant changes which stored key notifies its listeners. settingType records which of the
     * five value kinds is meant to be stored under it.
     */
    enum class ID(private val settingType: Type){
        INSTALL_SESSION_ID(Type.STRING),
        LAUNCH_SEQ(Type.INTEGER),
        LAUNCH_TIME(Type.LONG),
        LAUNCH_SESSION_ID(Type.STRING),
        ACTIVATION_IDENTIFIER(Type.STRING),
        ACTIVATION_TOKEN(Type.STRING),
        ACTIVATION_LAST_VERSION_CODE(Type.INTEGER),
        ACTIVATION_LAST_VERSION_NAME(Type.STRING),
        ACTIVATION_FIRST_TIMESTAMP(Type.LONG),
        ACTIVATION_FIRST_VERSION_CODE(Type.INTEGER),
        ACTIVATION_ADJUST(Type.BOOLEAN),

        USER_ID(Type.STRING),
        USER_LOGIN_ID(Type.STRING),

        TD_DISTINCT_ID(Type.STRING),
        TD_DEVICE_ID(Type.STRING),

        GOOGLE_AD_ID(Type.STRING),
        ANDROID_ID(Type.STRING),
        FIREBASE_APP_INSTANCE_ID(Type.STRING),
        FIREBASE_INSTALLATION_ID(Type.STRING),
        FIREBASE_REMOTE_CONFIG_LAST_SYNC_TIME(Type.INTEGER),
        FIREBASE_FCM_TOKEN(Type.STRING),
        ADJUST_ID(Type.STRING),
        THINKING_DATA_ID(Type.STRING),

        DATA_SAMPLING_LAST_CONFIG(Type.STRING),
        DATA_SAMPLING_VERSION_CODE(Type.INTEGER),
        DATA_SAMPLING_SCORE(Type.FLOAT),
        DATA_SAMPLING_RATE_SDK(Type.FLOAT),
        DATA_SAMPLING_RATE_GAME(Type.FLOAT),
        DATA_SAMPLING_WHITELIST(Type.BOOLEAN),
        DATA_SAMPLING_WHITELIST_ADD_EVENT_TRACKED(Type.BOOLEAN),

        ACCOUNT_BIND_GOOGLE_AD_ID(Type.STRING),
        ACCOUNT_BIND_ANDROID_ID(Type.STRING),
        ACCOUNT_BIND_FIREBASE_APP_INSTANCE_ID(Type.STRING),
        ACCOUNT_BIND_FIREBASE_INSTALLATION_ID(Type.STRING),
        ACCOUNT_BIND_ADJUST_ID(Type.STRING),
        ACCOUNT_BIND_THINKING_DATA_ID(Type.STRING),

        NETWORK_STATUS(Type.BOOLEAN),

        ADS_CONFIG_TAG(Type.STRING),
        ADS_REWARD_FILL_ECPM_FIRST(Type.FLOAT),
        ADS_REWARD_FILL_COUNT(Type.INTEGER),
        ADS_REWARD_FILL_ECPM_AVG(Type.FLOAT),
        ADS_REWARD_FILL_ECPM_LIST(Type.STRING),

        ADS_REWARD_MAIN_WATERFALL_INDEX(Type.INTEGER),

        ADS_CONFIG_TAG_INTERSTITIAL(Type.STRING),
        ADS_INTERSTITIAL_FILL_ECPM_FIRST(Type.FLOAT),
        ADS_INTERSTITIAL_FILL_COUNT(Type.INTEGER),
        ADS_INTERSTITIAL_FILL_ECPM_AVG(Type.FLOAT),
        ADS_INTERSTITIAL_FILL_ECPM_LIST(Type.STRING),

        ADS_INTERSTITIAL_MAIN_WATERFALL_INDEX(Type.INTEGER),
        ADS_INTERSTITIAL_AUTO_FILL_ENABLE(Type.BOOLEAN),

        WS_ADS_CONFIG_TAG(Type.STRING),
        WS_ADS_CONFIG_TAG_INTERSTITIAL(Type.STRING),

        IAP_PURCHASE_INFO(Type.STRING),
        IAP_PURCHASE_INFO_SUBS(Type.STRING),
        IAP_ORDERS_HAS_VERIFIED_INVALID(Type.STRING),

        USER_PROPERTY(Type.STRING),
        USER_GP_INSTALL_REFFERRER(Type.STRING),
        USER_COUNTRY_MAX(Type.STRING),

        USER_MEDIA_SOURCE(Type.STRING),
        USER_MEDIA_CAMPAIGN_NAME(Type.STRING),
        USER_MEDIA_ADGROUP_NAME(Type.STRING),
        USER_MEDIA_AD_NAME(Type.STRING),

        USER_HAS_REQUEST_PERMISSION_POST_NOTIFICATION(Type.BOOLEAN),
        USER_NOTIFICATION_PERMISSION_STATUS(Type.STRING),
        USER_MODEL_STRATEGY_NAME(Type.STRING),

        ATTRIBUTION_INSTALL_CAMPAIGN(Type.STRING),
        ATTRIBUTION_INSTALL_MEDIA_SOURCE(Type.STRING),
        ATTRIBUTION_INSTALL_MEDIA_ADGROUP_NAME(Type.STRING),
        ATTRIBUTION_INSTALL_MEDIA_AD_NAME(Type.STRING),
        ATTRIBUTION_IMP_CAMPAIGNS(Type.STRING),
        ATTRIBUTION_FETCHED(Type.BOOLEAN),
        ATTRIBUTION_FETCH_TRY_COUNT(Type.INTEGER),
        ATTRIBUTION_FETCH_RETRY_DELAY_MILLIS(Type.LONG),
        ADS_PROBE_STATUS(Type.INTEGER),
    }

    /**
     * The five value kinds, one for each getter/putter pair above.
     */
    enum class Type{STRING, INTEGER, LONG, FLOAT, BOOLEAN}
}
