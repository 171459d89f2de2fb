/*
 * Builds the JSON description of app and device sent at activation: package, version, OS, model,
 * locale, SIM operator, display size, Android ID and a timestamp in seconds. The identifier field
 * comes from getIdentifier, which creates a random UUID once and keeps it in Settings so later
 * builds reuse it.
 */
package com.bribetec.wssdk.base

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import com.bribetec.wssdk.base.Settings.ID.ACTIVATION_IDENTIFIER
import java.util.UUID
import org.json.JSONObject

object ActivateParamBuilder {
    fun build(context: Context): JSONObject {
        val data = JSONObject()
        data.put("identifier", getIdentifier())
        data.put("app_name", context.packageName)
        data.put("app_version", getAppVersionCode(context).toString())
        data.put("package_name", context.packageName)
        data.put("os_name", "Android")
        data.put("os_version", Build.VERSION.RELEASE)
        data.put("device_info", Build.MODEL)
        // Yields language-country such as "en-US"; with no country set it ends in a bare hyphen,
        // e.g. "en-".
        data.put("locale", context.resources.configuration.locale.language + '-' + context.resources.configuration.locale.country)
        data.put("mnc", getMncSim(context))
        data.put("manufacturer", Build.MANUFACTURER)
        data.put("api_level", Build.VERSION.SDK_INT.toString())
        val metrics: DisplayMetrics = context.resources.displayMetrics
        // The three display fields are left out entirely when the metrics report no size.
        if(metrics.widthPixels > 0 && metrics.heightPixels > 0) {
            data.put("physical_size", getPhysicalSize(context).toString())
            data.put("dpi", metrics.densityDpi.toString())
            data.put("resolution", "${metrics.widthPixels}x${metrics.heightPixels}");
        }
        data.put("android_id", getAndroidID(context))
        data.put("timestamp", System.currentTimeMillis() / 1000)
        return data
    }

    @SuppressLint("PackageManager")
    private fun getAppVersionCode(context: Context): Int {
        // Stays 0 when the package lookup throws, so the payload then carries "0".
        var nVersion = 0;
        try {
            nVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: Exception) {
            e.printStackTrace();
        }
        return nVersion
    }

    /**
     * Screen diagonal in inches; for 1080x1920 at density 3.0 that is about 2202.9 / 480 ≈ 4.59.
     */
    private fun getPhysicalSize(context: Context): Double {
        val displayMetrics = context.resources.displayMetrics
        // diagonal in pixels divided by pixels per inch (160 dp per inch)
        return Math.sqrt(Math.pow(displayMetrics.heightPixels.toDouble(), 2.0) + Math.pow(displayMetrics.widthPixels.toDouble(), 2.0)) /
            (displayMetrics.density * 160.0f)
    }


    @SuppressLint("HardwareIds")
    fun getMncSim(context: Context): String? {
        val telManager: TelephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        try {
            val state: Int = telManager.simState
            if (state == TelephonyManager.SIM_STATE_READY) {
                return telManager.simOperator
            }
        } catch (ex: java.lang.Exception) {
        }
        return ""
    }

    @SuppressLint("HardwareIds")
    fun getAndroidID(context: Context): String? {
        return android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
    }

    /**
     * Returns any stored identifier and only generates and saves a new UUID when none is stored,
     * so the value stays fixed across activations.
     */
    fun getIdentifier(): String {
        val old = Settings.getString(ACTIVATION_IDENTIFIER.toString(), "")
        if (!old.isNullOrEmpty()) {
            return old
        }
        val identifier = UUID.randomUUID().toString()
        Settings.edit().putString(ACTIVATION_IDENTIFIER.toString(), identifier).apply()
        return identifier;
    }
}
