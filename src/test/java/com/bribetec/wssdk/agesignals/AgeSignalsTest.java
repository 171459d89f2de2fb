/*
 * Tests ws's Play Age Signals check with a FakeAgeSignalsManager subclass that counts access and
 * check requests, and collects every reported result as JSON through a result listener. Before
 * each test, freshProcess resets the stored check time and cached result, clears AppManager's
 * first-resume flag by reflection, and injects the counting manager and the listener. It then
 * idles the looper and drops anything delivered during setup; after each test both are unset. Each
 * test drives the main looper, either fully idle or through a set span of virtual time, then
 * checks call counts, result fields and how many ws_app_age_signals_result events ThinkingData
 * tracked.
 */
package com.bribetec.wssdk.agesignals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bribetec.wssdk.base.AppManager;
import com.bribetec.wssdk.base.Settings;
import com.bribetec.wssdk.ws;
import com.google.android.gms.tasks.Task;
import com.google.android.play.agesignals.AgeSignalsAccessRequest;
import com.google.android.play.agesignals.AgeSignalsAccessResult;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;
import com.obsalia.merge.fashion.romance.story.AppHarness;
import com.obsalia.merge.fashion.romance.story.MainActivity;

import cn.thinkingdata.analytics.TDAnalytics;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Play Age Signals through ws, with the library's own FakeAgeSignalsManager. */
@RunWith(RobolectricTestRunner.class)
public class AgeSignalsTest {
    /**
     * JUnit 4 builds a new test instance for each test, so both counters start at zero in every
     * test.
     */
    private final CountingManager manager = new CountingManager();
    /**
     * Results are kept in delivery order. The list is cleared after setup, and again after an
     * activity launch, so the assertions count only the calls under test.
     */
    private final List<JSONObject> results = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        AppHarness.ensureServer();
    }

    /** A fresh process as to age signals: nothing cached, no check made, AppManager watching this test's app. */
    @Before
    public void freshProcess() throws Exception {
        Settings.INSTANCE.putLong("age_signals_last_check_time", 0L);
        Settings.INSTANCE.putString("age_signals_cached_result", "");
        // The flag is a static field on AppManager, so it keeps its value across tests in the JVM.
        // Clearing it lets the three-second first-resume check run again.
        setFirstResumeChecked(false);
        Application app = RuntimeEnvironment.getApplication();
        if (AppManager.INSTANCE.getApplication() != app) {
            // ws.init registered AppManager's callbacks on the first test's Application only.
            app.registerActivityLifecycleCallbacks(new AppManager.LifecycleCallbacks());
        }
        ws.INSTANCE.setAgeSignalsManagerForTesting(manager);
        ws.INSTANCE.setAgeSignalsResultListener(collect(results));
        // Setting the listener can itself deliver a cached result, as the late listener in the
        // second test shows; idling and then clearing drops that delivery.
        AppHarness.idle();
        results.clear();
    }

    @After
    public void reset() {
        // Unsetting both means no later test reaches this instance's manager or result list
        // through ws.
        ws.INSTANCE.setAgeSignalsResultListener(null);
        ws.INSTANCE.setAgeSignalsManagerForTesting(null);
    }

    @Test
    public void checkAgeSignalsReportsSharedAgeRange() throws Exception {
        // Per the assertions below, access status 1 is reported as SHARED, range source 1 as
        // TIER_A, and change status 1 as APPROVED; the Date goes out as epoch milliseconds.
        manager.setNextAgeSignalsAccessResult(access(1));
        manager.setNextAgeSignalsResult(AgeSignalsResult.builder().setAgeLower(13).setAgeUpper(15)
                .setAgeRangeSource(1).setSignificantChangeStatus(1)
                .setSignificantChangeApprovalDate(new Date(1_700_000_000_000L)).setInstallId("install-1").build());
        // Launching may report results of its own, so the list is cleared and the tracked count
        // taken only after launch.
        AppHarness.launchMainActivity(RuntimeEnvironment.getApplication());
        results.clear();
        int tracked = trackedCount();

        ws.INSTANCE.checkAgeSignals();
        // ws.checkAgeSignals finishes through queued main-looper tasks, so the result exists only
        // after idling.
        AppHarness.idle();
        assertEquals(1, results.size());
        JSONObject result = results.get(0);
        assertTrue(result.getBoolean("success"));
        assertEquals("SHARED", result.getString("ageSignalsStatus"));
        assertEquals(13, result.getInt("ageLower"));
        assertEquals(15, result.getInt("ageUpper"));
        assertEquals("TIER_A", result.getString("ageRangeSource"));
        assertEquals("APPROVED", result.getString("significantChangeStatus"));
        assertEquals(1_700_000_000_000L, result.getLong("significantChangeApprovalDate"));
        assertEquals("install-1", result.getString("installId"));
        // One successful check adds exactly one tracked event.
        assertEquals(tracked + 1, trackedCount());
    }

    @Test
    public void firstResumeChecksOnceAfterThreeSecondsAndCachesForADay() throws Exception {
        // Status 2 is reported as NOT_SHARED with ageLower -1, and checkAgeSignals is never
        // called, as checkCalls staying 0 shows.
        manager.setNextAgeSignalsAccessResult(access(2));
        ActivityController<MainActivity> controller = AppHarness.launchMainActivity(RuntimeEnvironment.getApplication());
        // The check waits three seconds after the resume: at 2900 ms of virtual time nothing has
        // been requested, and at 3100 ms there is exactly one access call.
        controller.pause().resume();
        idleFor(2_900);
        assertEquals(0, manager.accessCalls);
        idleFor(200);
        assertEquals(1, manager.accessCalls);
        assertEquals(0, manager.checkCalls);
        assertEquals(1, results.size());
        assertEquals("NOT_SHARED", results.get(0).getString("ageSignalsStatus"));
        assertEquals(-1, results.get(0).getInt("ageLower"));

        // Not forced within a day: the cached result, no new request; a late listener gets it once.
        AgeSignalsManager.INSTANCE.checkAgeSignals(controller.get(), false);
        // The non-forced check within a day answers from the cache: accessCalls stays 1, and an
        // identical copy of the first result is appended.
        AppHarness.idle();
        List<JSONObject> late = new ArrayList<>();
        // Replacing the listener detaches results; the new list receives the cached result once
        // when it is set.
        ws.INSTANCE.setAgeSignalsResultListener(collect(late));
        AppHarness.idle();
        assertEquals(1, manager.accessCalls);
        assertEquals(2, results.size());
        assertEquals(results.get(0).toString(), results.get(1).toString());
        assertEquals(1, late.size());
        // ws.checkAgeSignals forces a new request.
        ws.INSTANCE.checkAgeSignals();
        // The forced check raises accessCalls to 2 and reaches only the late listener.
        AppHarness.idle();
        assertEquals(2, manager.accessCalls);
        assertEquals(2, late.size());
    }

    @Test
    public void retryableErrorsAreRetriedTwiceOthersReportedAtOnce() throws Exception {
        // Marking the first-resume check as done keeps the automatic check from adding access
        // calls to these counts.
        setFirstResumeChecked(true);
        AppHarness.launchMainActivity(RuntimeEnvironment.getApplication());
        results.clear();
        int tracked = trackedCount();
        // Code -3 is retried. After the idle plus 2000 ms there are two access calls and no
        // report; after 4000 ms more the third call fails, and only then is a single failure
        // reported.
        manager.setNextRequestAgeSignalsAccessException(new AgeSignalsException(-3));
        ws.INSTANCE.checkAgeSignals();
        AppHarness.idle();
        idleFor(2_000);
        assertEquals(2, manager.accessCalls);
        assertTrue(results.isEmpty());
        idleFor(4_000);
        assertEquals(3, manager.accessCalls);
        assertEquals(1, results.size());
        assertFalse(results.get(0).getBoolean("success"));
        assertEquals(-3, results.get(0).getInt("errorCode"));

        // Access succeeds with status 1, so the check request is made. Its -1 error is reported
        // after one idle, with no retry, so checkCalls is exactly 1.
        manager.setNextAgeSignalsAccessResult(access(1));
        manager.setNextAgeSignalsException(new AgeSignalsException(-1));
        ws.INSTANCE.checkAgeSignals();
        AppHarness.idle();
        assertEquals(1, manager.checkCalls);
        assertEquals(2, results.size());
        assertEquals(-1, results.get(1).getInt("errorCode"));
        // Neither the retried failure nor the immediate one added a tracked event.
        assertEquals("errors are not tracked", tracked, trackedCount());
    }

    private static void setFirstResumeChecked(boolean checked) throws Exception {
        Field field = AppManager.class.getDeclaredField("hasCheckedAgeSignals");
        field.setAccessible(true);
        // The field is static, so null stands for the receiver.
        field.setBoolean(null, checked);
    }

    /**
     * The listener receives a JSON string. A parse failure is rethrown as an AssertionError
     * carrying that string, so the test fails instead of losing the result.
     */
    private static AgeSignalsResultListener collect(List<JSONObject> into) {
        return json -> {
            try {
                into.add(new JSONObject(json));
            } catch (org.json.JSONException e) {
                throw new AssertionError(json, e);
            }
        };
    }

    private static AgeSignalsAccessResult access(int status) {
        return AgeSignalsAccessResult.builder().setAgeSignalsStatus(status).build();
    }

    private static void idleFor(long ms) {
        // Advances the main looper's virtual clock by ms and runs the tasks that fall due, with no
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int trackedCount() {
        // Events recorded earlier in the JVM are counted too, so tests compare before-and-after
        // counts rather than absolute numbers.
        int n = 0;
        for (TDAnalytics.TrackedEvent event : TDAnalytics.standInEvents()) {
            if (event.name.equals("ws_app_age_signals_result")) n++;
        }
        return n;
    }

    /**
     * Each override counts the call, then leaves the result or exception queued on the fake to
     * decide the outcome.
     */
    private static final class CountingManager extends FakeAgeSignalsManager {
        int accessCalls;
        int checkCalls;

        @Override
        public Task<AgeSignalsAccessResult> requestAgeSignalsAccess(AgeSignalsAccessRequest request) {
            accessCalls++;
            return super.requestAgeSignalsAccess(request);
        }

        @Override
        public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
            checkCalls++;
            return super.checkAgeSignals(request);
        }
    }
}
