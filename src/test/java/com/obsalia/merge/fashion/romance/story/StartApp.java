package com.obsalia.merge.fashion.romance.story;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (README): `mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 * Robolectric is the host: it creates LApplication from the manifest (ws.init runs its steps), this
 * class starts the server stand-in before that, does WorkManager's start-up as androidx.startup would,
 * takes MainActivity through create, start, resume and visible, runs the main looper a few seconds and
 * prints the log. Not matched by surefire's *Test pattern, so `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static final long RUN_MILLIS = Long.getLong("start.runMillis", 5_000L);

    @BeforeClass
    public static void host() {
        // Before Robolectric creates the Application, so its logs are printed too.
        ShadowLog.stream = System.out;
        AppHarness.ensureServer();
    }

    @Test
    public void start() {
        System.out.println("[StartApp] application=" + RuntimeEnvironment.getApplication());
        AppHarness.runMainLooper(500);
        System.out.println("[StartApp] launching MainActivity");
        AppHarness.launchMainActivity(RuntimeEnvironment.getApplication());
        System.out.println("[StartApp] MainActivity resumed; running the main looper " + RUN_MILLIS + " ms");
        AppHarness.runMainLooper(RUN_MILLIS);
        System.out.println("[StartApp] done");
    }
}
