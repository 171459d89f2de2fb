/*
 * Tracks the notification permission by requesting it at most once unless forced, keeping its last
 * known status in Settings, and reporting each observed change as an internal analytics event.
 * Status is stored as one of the PermissionStatus value strings. checkPermissionIsChanged compares
 * the live status with the stored one, and on a difference recordPermissionStatusChanged saves the
 * new value and tracks the event. That check runs 30 seconds after the object is first touched and
 * again from onRequestPermissionsResult, which the host activity must forward. Request calls are
 * posted to the main thread before they run.
 */
package com.bribetec.wssdk.base

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import com.bribetec.wssdk.ws.TAG
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import org.json.JSONObject

internal object PermissionManager {

    enum class PermissionStatus(val value: String) {
        NotInit("NotInit"),
        Denied("Denied"),
        Granted("Granted"),
        ShowRRationale("ShowRationale")
    }

    /**
     * Maps the internal keys that callers pass to platform permission names; keys absent here are
     * ignored by requests and reported as granted by isPermissionGranted.
     */
    private var permissionMap = mapOf(
        "post_notification" to Manifest.permission.POST_NOTIFICATIONS,
    )

    /**
     * onRequestPermissionsResult ignores results carrying any other request code.
     */
    private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1001

    /**
     * Runs on first access to the object and seeds the stored status. On Android 13 (TIRAMISU) and
     * later it stays NotInit until a real check, while older versions, which have no runtime
     * notification permission, are recorded as Granted. The whole block is guarded, so an init
     * failure is only logged.
     */
    init {
        try {
            if (Settings.isInitialized()) {
                val notificationPermissionState = Settings.getString(
                    Settings.ID.USER_NOTIFICATION_PERMISSION_STATUS.toString(),
                    PermissionStatus.NotInit.value
                )
                if (notificationPermissionState == PermissionStatus.NotInit.value) {
                    val defaultValue = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        PermissionStatus.NotInit.value else PermissionStatus.Granted.value
                    Settings.putString(Settings.ID.USER_NOTIFICATION_PERMISSION_STATUS.toString(), defaultValue)
                }
            } else {
                Log.w(TAG, "PermissionManager init: Settings not initialized yet, skip status init")
            }

            // If no current activity exists after 30 seconds, the check is skipped and this block
            // does not retry it.
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    val activity = AppManager.getCurrentActivity()
                    if (activity != null) {
                        checkPermissionIsChanged(activity, "post_notification")
                    }
                } catch (t: Throwable) {
                    Log.e(TAG, "PermissionManager.delayed checkPermissionIsChanged error", t)
                }
            }, 30000L)
        } catch (t: Throwable) {
            Log.e(TAG, "PermissionManager init error", t)
        }
    }

    /**
     * Held only in memory, so it resets with each process; the flag persisted in Settings is what
     * blocks requests across restarts.
     */
    private var permissionPostNotificationHasRequestInCurrentSession: Boolean = false

    /**
     * 检查是否发生变更
     */
    internal fun checkPermissionIsChanged(activity: Activity, permission: String) {
        when (permission) {
            "post_notification" -> {
                val currentGrantedStatus = getPermissionGrantedStatus(activity, permission)
                val lastGrantedStatus = Settings.getString(Settings.ID.USER_NOTIFICATION_PERMISSION_STATUS.toString())
                // NotInit comes back only for an unmapped key, so it is never recorded. Example:
                // stored Granted and live Denied records a change, while stored Granted and live
                // Granted records nothing.
                if (currentGrantedStatus != lastGrantedStatus && currentGrantedStatus != PermissionStatus.NotInit.value) {
                    recordPermissionStatusChanged(currentGrantedStatus, lastGrantedStatus, permission)
                }
            }
        }
    }

    /**
     * Saves the new status before tracking, so the next check compares against it and each change
     * is reported once; lastStatus may be null when nothing was stored.
     */
    private fun recordPermissionStatusChanged(curStatus: String, lastStatus: String?, internalPermissionName: String) {
        Log.d(TAG, "permission.recordPermissionStatusChanged permission=[$internalPermissionName] curStatus=[$curStatus] lastStatus=[$lastStatus]")
        Settings.putString(Settings.ID.USER_NOTIFICATION_PERMISSION_STATUS.toString(), curStatus)
        val properties = JSONObject()
        properties.put("name", internalPermissionName)
        properties.put("current_status_desc", curStatus)
        properties.put("last_status_desc", lastStatus)
        ThinkingDataManager.trackInternalEvent("ws_app_permission_changed", properties)
    }

    /**
     * 检测&请求通知权限
     */
    fun checkAndRequestNotificationPermission(activity: Activity, permission: String, force: Boolean = false) {
        // Posting to the main looper lets callers on any thread use this, since requestPermissions
        // then runs on the main thread.
        Handler(Looper.getMainLooper()).post {
            doCheckAndRequestNotificationPermission(activity, permission, force)
        }
    }

    private fun doCheckAndRequestNotificationPermission(activity: Activity, permission: String, force: Boolean = false) {
        Log.d(TAG, "permission.checkAndRequestNotificationPermission permission=[$permission] force=[$force]")
        if (permission.isBlank()) return
        if (!permissionMap.containsKey(permission)) return
        val permissionName = permissionMap[permission] ?: return
        // Without force, the request is skipped once made in this process or once the Settings
        // flag is set, so the system dialog is shown at most once while that flag stays set.
        if (permission == "post_notification" && !force &&
            (permissionPostNotificationHasRequestInCurrentSession ||
            Settings.getBoolean(
                Settings.ID.USER_HAS_REQUEST_PERMISSION_POST_NOTIFICATION.toString(),
                false)
            )
        ) {
            Log.w(TAG, "* permission.post_notification has requested!")
            return
        }

        // Below Android 13 nothing is requested and both flags stay unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!isPermissionGranted(activity, permission)) {
                // Flags are set before the request, so the attempt counts even if the dialog is
                // dismissed or no result arrives.
                permissionPostNotificationHasRequestInCurrentSession = true
                Settings.putBoolean(Settings.ID.USER_HAS_REQUEST_PERMISSION_POST_NOTIFICATION.toString(), true)
                ActivityCompat.requestPermissions(activity, arrayOf(permissionName), NOTIFICATION_PERMISSION_REQUEST_CODE)
            }
        }
    }

    fun isPermissionGranted(activity: Activity, permission: String): Boolean {
        return getPermissionOriginCode(activity, permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun getPermissionOriginCode(activity: Activity, permission: String): Int {
        val permissionName = permissionMap[permission] ?: return PackageManager.PERMISSION_GRANTED
        return ActivityCompat.checkSelfPermission(activity, permissionName)
    }

    private fun getPermissionGrantedStatus(activity: Activity, permission: String): String {
        val permissionName = permissionMap[permission] ?: return PermissionStatus.NotInit.value
        return if (ActivityCompat.checkSelfPermission(activity, permissionName) != PackageManager.PERMISSION_GRANTED) {
            // A refusal for which the system suggests showing a rationale is stored as
            // ShowRRationale and kept apart from plain Denied.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName)) PermissionStatus.ShowRRationale.value else PermissionStatus.Denied.value
        } else {
            PermissionStatus.Granted.value
        }
    }

    /**
     * Returns true only when the first permission is the notification permission, the request code
     * matches and the grant succeeded; on a matching code the change check runs whatever the
     * outcome.
     */
    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        // Empty or mismatched arrays can come from a cancelled request, so they are rejected
        // before indexing element 0.
        if (permissions.isEmpty() || grantResults.isEmpty() || permissions.size != grantResults.size) {
            return false
        }
        val permission = permissions[0]
        val internalPermissionName = getInternalPermissionName(permission)
        return when (permission) {
            Manifest.permission.POST_NOTIFICATIONS -> {
                if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE && internalPermissionName != null) {
                    checkPermissionIsChanged(activity, internalPermissionName)
                    return grantResults[0] == PackageManager.PERMISSION_GRANTED
                } else {
                    false
                }
            }
            else -> false
        }
    }

    /**
     * Reverse lookup from a platform name to its internal key; null for names not in
     * permissionMap.
     */
    private fun getInternalPermissionName(permission: String): String? {
        return permissionMap.entries.find { it.value == permission }?.key
    }
}
