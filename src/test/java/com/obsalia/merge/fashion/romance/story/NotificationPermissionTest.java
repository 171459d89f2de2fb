/*
 * Checks under Robolectric that launching MainActivity makes one POST_NOTIFICATIONS request with
 * code 1001, and that the results passed back through ws are logged as "ws_app_permission_changed"
 * analytics events carrying the current and last status. Each test first resets two things: the
 * PermissionManager session flag, through reflection, and the Settings keys for "asked on this
 * install" and the last status. The second test shows that a session or install that has already
 * asked asks no more, that an unknown permission name asks nothing, and that a forced call asks
 * again. It also shows that the result handler returns false for a denial, a foreign request code
 * or empty results, and true for a grant with code 1001.
 */
package com.obsalia.merge.fashion.romance.story;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.bribetec.wssdk.base.PermissionManager;
import com.bribetec.wssdk.base.Settings;
import com.bribetec.wssdk.ws;

import cn.thinkingdata.analytics.TDAnalytics;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The notification permission that MainActivity asks for through ws on resume. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPermissionTest {
    /**
     * The array form is what the recorded request and onRequestPermissionsResult are compared
     * against.
     */
    private static final String POST = Manifest.permission.POST_NOTIFICATIONS;
    private static final String[] PERMISSIONS = {POST};

    @BeforeClass
    public static void startServer() {
        // Runs once for the class, ahead of the app launches that both tests make.
        AppHarness.ensureServer();
    }

    /** A fresh install and session: nothing asked yet (the SDK's state outlives one test in this JVM). */
    @Before
    public void freshInstall() throws Exception {
        // The flag is a static field, so without this reset an earlier test's request would stop
        // this test's request.
        setSessionAsked(false);
        Settings.INSTANCE.putBoolean(Settings.ID.USER_HAS_REQUEST_PERMISSION_POST_NOTIFICATION.toString(), false);
        // "NotInit" is the last status that the first change reports, as checked below.
        Settings.INSTANCE.putString(Settings.ID.USER_NOTIFICATION_PERMISSION_STATUS.toString(), "NotInit");
    }

    @Test
    public void resumeAsksOnceAndGrantIsRecorded() throws Exception {
        // The launch goes through resume, where MainActivity asks; the shadow records the request
        // instead of showing a dialog.
        MainActivity activity = AppHarness.launchMainActivity(RuntimeEnvironment.getApplication()).get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertEquals(1001, request.requestCode);
        assertFalse(ws.INSTANCE.isPermissionGranted(activity, "post_notification"));

        // Events pile up across tests, so the count is taken before the grant and only later
        // events are examined.
        int changes = changes().size();
        // Granting on the shadow application makes the permission actually held, so the
        // isPermissionGranted check below sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST);
        activity.onRequestPermissionsResult(1001, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(ws.INSTANCE.isPermissionGranted(activity, "post_notification"));
        assertEquals(changes + 1, changes().size());
        // Index `changes` is the first event added after the count was taken.
        JSONObject changed = changes().get(changes);
        assertEquals("Granted", changed.getString("current_status_desc"));
        assertEquals("NotInit", changed.getString("last_status_desc"));
    }

    @Test
    public void askedOncePerInstallUnlessForcedAndResultsChecked() throws Exception {
        ActivityController<MainActivity> controller = AppHarness.launchMainActivity(RuntimeEnvironment.getApplication());
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        int changes = changes().size();
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // A denial returns false yet still records a change, with "Denied" as its status.
        assertFalse(ws.INSTANCE.onRequestPermissionsResult(activity, 1001, PERMISSIONS, denied));
        assertEquals("Denied", changes().get(changes).getString("current_status_desc"));

        controller.pause().resume();
        AppHarness.idle();
        // The same request object means no new request was made.
        assertSame("not again this session", first, shadowOf(activity).getLastRequestedPermission());
        // Only the session flag is cleared; the install flag set by the first request still blocks
        // asking.
        setSessionAsked(false);
        controller.pause().resume();
        AppHarness.idle();
        assertSame("not again this install", first, shadowOf(activity).getLastRequestedPermission());
        ws.INSTANCE.checkAndRequestNotificationPermission(activity, "camera", true);
        AppHarness.idle();
        assertSame("unknown name", first, shadowOf(activity).getLastRequestedPermission());
        ws.INSTANCE.checkAndRequestNotificationPermission(activity, "post_notification", true);
        AppHarness.idle();
        // Forcing the known name asks again despite both flags.
        assertNotSame("forced", first, shadowOf(activity).getLastRequestedPermission());

        int[] granted = {PackageManager.PERMISSION_GRANTED};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST);
        // Code 77 is not this permission's request code, so even a grant gives false.
        assertFalse(ws.INSTANCE.onRequestPermissionsResult(activity, 77, PERMISSIONS, granted));
        assertFalse(ws.INSTANCE.onRequestPermissionsResult(activity, 1001, PERMISSIONS, new int[0]));
        assertTrue(ws.INSTANCE.onRequestPermissionsResult(activity, 1001, PERMISSIONS, granted));
    }

    /**
     * The field is static, so null serves as the target object.
     */
    private static void setSessionAsked(boolean asked) throws Exception {
        Field field = PermissionManager.class.getDeclaredField("permissionPostNotificationHasRequestInCurrentSession");
        field.setAccessible(true);
        field.setBoolean(null, asked);
    }

    /**
     * Keeps tracking order, oldest first, and returns only each event's merged properties.
     */
    private static List<JSONObject> changes() {
        List<JSONObject> changes = new ArrayList<>();
        for (TDAnalytics.TrackedEvent event : TDAnalytics.standInEvents()) {
            if (event.name.equals("ws_app_permission_changed")) changes.add(event.properties);
        }
        return changes;
    }
}
