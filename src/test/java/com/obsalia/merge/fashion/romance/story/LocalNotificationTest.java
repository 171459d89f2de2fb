package com.obsalia.merge.fashion.romance.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import cn.thinkingdata.analytics.TDAnalytics;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Local notifications: scheduled through WorkManager, shown by NotificationWorker, taps logged. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private static final String SHOW = "game_app_local_notification_show";
    private static final String CLICK = "game_app_local_notification_click";

    @BeforeClass
    public static void startServer() {
        AppHarness.ensureServer();
    }

    @Test
    public void scheduledNotificationIsShownAndItsTapLogged() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = AppHarness.launchMainActivity(app);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        long now = System.currentTimeMillis() / 1000;
        controller.get().scheduleNotificationByWorker(1301, "Title A", "Text A", now);
        controller.get().scheduleNotificationByWorker(1302, "Title B", "Text B", now);
        assertTrue(AppHarness.waitFor(() -> count(SHOW, 1301) == 1 && count(SHOW, 1302) == 1, 5_000));

        Notification notification = shadowOf(manager).getNotification(1302);
        assertEquals("Title B", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text B", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());
        assertNotNull("channel exists", manager.getNotificationChannel(notification.getChannelId()));

        // Tapped while notification 1301 is still shown: the tap carries its own id.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(AppHarness.waitFor(() -> count(CLICK, 1302) == 1, 2_000));
        assertEquals(0, count(CLICK, 1301));
    }

    @Test
    public void resumeCancelsPendingAndOnlyEnabledOrTappedOnesAreLogged() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = AppHarness.launchMainActivity(app);
        long later = System.currentTimeMillis() / 1000 + 3600;
        controller.get().scheduleNotificationByWorker(1311, "First", "x", later);
        controller.get().scheduleNotificationByWorker(1311, "Second", "x", later);
        assertEquals("KEEP", 1, pending(app, 1311).size());
        controller.pause().resume();
        assertTrue(AppHarness.waitFor(() -> pending(app, 1311).get(0).getState() == WorkInfo.State.CANCELLED, 2_000));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).setNotificationsEnabled(false);
        controller.get().scheduleNotificationByWorker(1312, "Off", "x", System.currentTimeMillis() / 1000);
        assertTrue(AppHarness.waitFor(() -> shadowOf(manager).getNotification(1312) != null, 5_000));
        AppHarness.runMainLooper(100);
        assertEquals(0, count(SHOW, 1312));

        // A tap that starts the activity, and an ordinary launch that logs nothing.
        int clicks = count(CLICK, -1);
        Intent tap = new Intent(app, MainActivity.class).putExtra("com.unity.NotificationID", 1313);
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        assertTrue(AppHarness.waitFor(() -> count(CLICK, 1313) == 1, 2_000));
        assertEquals(clicks + 1, count(CLICK, -1));
    }

    private static List<WorkInfo> pending(Context context, int id) {
        try {
            return WorkManager.getInstance(context).getWorkInfosForUniqueWork("Notification" + id).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Tracked events of that name with that notification_id (any id for -1). */
    private static int count(String name, int id) {
        int n = 0;
        for (TDAnalytics.TrackedEvent event : TDAnalytics.standInEvents()) {
            if (event.name.equals(name) && (id < 0 || event.properties.optInt("notification_id") == id)) n++;
        }
        return n;
    }
}
