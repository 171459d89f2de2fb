package com.obsalia.merge.fashion.romance.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.VibrationEffect;

import androidx.core.content.FileProvider;

import com.applovin.sdk.AppLovinSdk;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity's small helpers for the game: store, haptics, sharing, prefs, disk, restart, config, MAX. */
@RunWith(RobolectricTestRunner.class)
public class GameHelpersTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.ensureServer();
    }

    private static MainActivity launch() {
        // Granted, so that no permission request lands among the intents these tests read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        return AppHarness.launchMainActivity(RuntimeEnvironment.getApplication()).get();
    }

    @Test
    public void storeAndReview() {
        MainActivity activity = launch();
        activity.JumpToGPStore();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + activity.getPackageName()), store.getData());
        assertEquals("com.android.vending", store.getPackage());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Without the Play Store the review flow ends in an error that the game never sees.
        activity.ScoreInApp();
        AppHarness.runMainLooper(100);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void haptics() {
        MainActivity activity = launch();
        activity.Vibrate(1);
        assertEquals(VibrationEffect.EFFECT_TICK, lastEffect());
        activity.Vibrate(2);
        assertEquals(VibrationEffect.EFFECT_HEAVY_CLICK, lastEffect());
        activity.Vibrate(7);
        assertEquals(VibrationEffect.EFFECT_HEAVY_CLICK, lastEffect());
        activity.Vibrate(120L, 80);
        assertEquals(120L, (long) ReflectionHelpers.callInstanceMethod(segments().get(0), "getDuration"));

        activity.VibrateTier(1);
        AppHarness.idle();
        assertEquals(VibrationEffect.EFFECT_TICK, lastEffect());
        activity.VibrateTier(4);
        AppHarness.idle();
        assertEquals(VibrationEffect.EFFECT_TICK, lastEffect());
        activity.VibrateTierDouble(3);
        AppHarness.idle();
        assertEquals(VibrationEffect.EFFECT_HEAVY_CLICK, lastEffect());
        activity.VibrateTier(0);
        AppHarness.idle();
        assertEquals(VibrationEffect.EFFECT_TICK, lastEffect());
        ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
        assertEquals("second play 5 ms later", VibrationEffect.EFFECT_HEAVY_CLICK, lastEffect());
    }

    /** The segments of the last vibration, as the vibrator shadow keeps them. */
    private static List<?> segments() {
        return ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
    }

    private static int lastEffect() {
        return ReflectionHelpers.callInstanceMethod(segments().get(0), "getEffectId");
    }

    @Test
    public void shareFileThroughFileProviderChooser() throws Exception {
        clearFileProviderCache();
        MainActivity activity = launch();
        File file = new File(activity.getFilesDir(), "export.db");
        assertTrue(file.createNewFile());
        activity.shareFile(file.getPath(), null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Export Database", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/octet-stream", send.getType());
        assertEquals(Uri.parse("content://" + activity.getPackageName() + ".provider/files/export.db"),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        activity.shareFile(file.getPath(), "text/csv");
        assertEquals("text/csv", shadowOf(activity).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getType());
        activity.shareFile(new File(activity.getFilesDir(), "missing.db").getPath(), null);
        File outside = File.createTempFile("outside", ".db");
        activity.shareFile(outside.getPath(), null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        outside.delete();
    }

    @Test
    public void prefsDiskRestartConfigAndMax() throws Exception {
        MainActivity activity = launch();
        activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE).edit()
                .putInt("high%20score", 12).putString("name", "A%20B").putFloat("volume", 0.5f)
                .putLong("skipped", 5L).commit();
        JSONObject prefs = new JSONObject(activity.readPlayerPrefs());
        assertEquals(3, prefs.length());
        assertEquals(12, prefs.getInt("high score"));
        assertEquals("A B", prefs.getString("name"));
        assertEquals(0.5, prefs.getDouble("volume"), 1e-6);

        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 400_000, 1536 * 256 + 100);
        assertEquals(1536, activity.GetFreeDiskSpace());

        activity.restartGame();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, restart.getFlags() & flags);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        try {
            config.standInPublish(Map.of("ab_group", "B"));
            config.activate();
            assertEquals("B", activity.getABTestParam("ab_group"));
            assertEquals("", activity.getABTestParam("no_such_key"));
        } finally {
            config.standInPublish(Map.of());
            config.activate();
        }
        assertFalse(activity.UseTestConfig());

        // MAX is started for the process's first Application; this test's may be another.
        assertEquals(AppLovinSdk.getInstance(activity).isInitialized(), activity.isApplovinInitialized());
        activity.showApplovinDebugger();
    }

    /** FileProvider keeps its roots per authority for the process; each test has its own files dir. */
    private static void clearFileProviderCache() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        synchronized (cache.get(null)) {
            ((Map<?, ?>) cache.get(null)).clear();
        }
    }
}
