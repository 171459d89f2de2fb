package com.obsalia.merge.fashion.romance.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** LApplication's window callbacks and MainActivity's own full-screen handling. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenTest {
    private static final int IMMERSIVE = 5894;
    private static final int BEHAVIOR_DEFAULT = WindowInsetsController.BEHAVIOR_DEFAULT;

    @BeforeClass
    public static void startServer() {
        AppHarness.ensureServer();
    }

    @Test
    public void mainActivityRunsFullScreen() {
        ActivityController<MainActivity> controller = AppHarness.launchMainActivity(RuntimeEnvironment.getApplication());
        MainActivity activity = controller.get();
        Window window = activity.getWindow();
        View decor = window.getDecorView();
        assertFullScreenFlags(window);
        assertBarsHidden(window);
        assertFalse(window.isNavigationBarContrastEnforced());

        // Focus regained: MainActivity hides the bars again.
        showBars(window);
        activity.onWindowFocusChanged(true);
        assertBarsHidden(window);

        // Back to the foreground: LApplication restores the flags.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        decor.setSystemUiVisibility(0);
        controller.pause().resume();
        assertFullScreenFlags(window);
    }

    @Test
    public void barsShownRecoverFullScreenAndUnnamedActivitiesAreLeftAlone() {
        Window window = AppHarness.launchMainActivity(RuntimeEnvironment.getApplication()).get().getWindow();
        View decor = window.getDecorView();

        showBars(window);
        decor.dispatchApplyWindowInsets(insets(false));
        assertEquals("insets without bars: nothing to recover", BEHAVIOR_DEFAULT, behavior(window));
        decor.dispatchApplyWindowInsets(insets(true));
        assertBarsHidden(window);

        // Legacy visibility report with only one of the two hide flags.
        showBars(window);
        decor.setSystemUiVisibility(IMMERSIVE);
        decor.dispatchSystemUiVisibilityChanged(IMMERSIVE);
        assertEquals(BEHAVIOR_DEFAULT, behavior(window));
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertBarsHidden(window);

        Window other = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
        assertEquals(0, other.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(0, other.getDecorView().getSystemUiVisibility());
    }

    private static void assertFullScreenFlags(Window window) {
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(IMMERSIVE, window.getDecorView().getSystemUiVisibility() & IMMERSIVE);
    }

    private static void showBars(Window window) {
        window.getInsetsController().setSystemBarsBehavior(BEHAVIOR_DEFAULT);
        window.getInsetsController().show(WindowInsets.Type.systemBars());
    }

    private static int behavior(Window window) {
        return window.getInsetsController().getSystemBarsBehavior();
    }

    private static void assertBarsHidden(Window window) {
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, behavior(window));
        int visible = ReflectionHelpers.callInstanceMethod(window.getInsetsController(), "getRequestedVisibleTypes");
        assertEquals(0, visible & WindowInsets.Type.systemBars());
    }

    private static WindowInsets insets(boolean barsVisible) {
        return new WindowInsets.Builder()
                .setVisible(WindowInsets.Type.statusBars(), barsVisible)
                .setVisible(WindowInsets.Type.navigationBars(), barsVisible)
                .build();
    }
}
