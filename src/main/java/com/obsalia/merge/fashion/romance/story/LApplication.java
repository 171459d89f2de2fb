/*
 * Application entry point that, besides its startup calls, adjusts window flags for a fixed set of
 * activities matched by exact class name. For each listed activity it clears FLAG_FULLSCREEN and
 * builds the decor view just before the activity's onCreate. For a smaller subset it then sets
 * fullscreen and immersive system UI flags again after onCreate and after each resume. Activities
 * found only in the first set stay without FLAG_FULLSCREEN. Logging goes through one helper that
 * stays silent in release builds.
 */
package com.obsalia.merge.fashion.romance.story;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.multidex.MultiDexApplication;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.bribetec.wssdk.ws;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class LApplication extends MultiDexApplication {
    private static final String TAG = "WindowContentFix";
    /**
     * Sticky immersive mode lets hidden system bars show only briefly after a swipe and then hide
     * again.
     */
    private static final int IMMERSIVE_FULLSCREEN_FLAGS =
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
        View.SYSTEM_UI_FLAG_FULLSCREEN |
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    /**
     * Evaluates to false here because BuildConfig.BUILD_TYPE is "release", so the helper writes no
     * log lines.
     */
    private static final boolean WINDOW_CONTENT_DEBUG_LOG_ENABLED =
        !TextUtils.equals(BuildConfig.BUILD_TYPE, "release");

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/obsalia/merge/fashion/romance/story/LApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        super.onCreate();
        // Registered during application onCreate so the callbacks are in place before any activity
        // is created.
        registerActivityLifecycleCallbacks(new WindowContentContainerLifecycleCallbacks());
        ws.INSTANCE.init(this);
    }

    private static final class WindowContentContainerLifecycleCallbacks
            implements Application.ActivityLifecycleCallbacks {
        /**
         * Compared against activity.getClass().getName(), so a subclass of a listed activity does
         * not match.
         */
        private static final Set<String> TARGET_ACTIVITY_NAMES = new HashSet<>(Arrays.asList(
                "com.obsalia.merge.fashion.romance.story.MainActivity",
                "com.applovin.adview.AppLovinFullscreenActivity",
                "com.unity3d.ads.adplayer.FullScreenWebViewDisplay",
                "io.bidmachine.rendering.ad.fullscreen.FullScreenActivity",
                "com.google.android.gms.ads.AdActivity",
                "com.bytedance.sdk.openadsdk.activity.single.TTLandingPageActivity",
                "com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.templates.renderer.fullscreen.FullscreenWebviewActivity",
                "com.bytedance.sdk.openadsdk.activity.single.TTRewardExpressVideoActivity",
                "com.vungle.ads.internal.ui.VungleActivity",
                "com.bytedance.sdk.openadsdk.activity.TTRewardWebActivity",
                "com.bytedance.sdk.openadsdk.activity.TTFullWebActivity",
                "com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity"
        ));

        /**
         * Every name here also appears in TARGET_ACTIVITY_NAMES, so these activities have
         * fullscreen cleared before creation and restored after it.
         */
        private static final Set<String> RESTORE_FULLSCREEN_ACTIVITY_NAMES = new HashSet<>(Arrays.asList(
                "com.obsalia.merge.fashion.romance.story.MainActivity",
                "com.applovin.adview.AppLovinFullscreenActivity",
                "com.unity3d.ads.adplayer.FullScreenWebViewDisplay",
                "io.bidmachine.rendering.ad.fullscreen.FullScreenActivity",
                "com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity"
        ));

        @Override
        public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
            String activityName = activity.getClass().getName();
            if (TARGET_ACTIVITY_NAMES.contains(activityName)) {
                Window window = activity.getWindow();
                // Cleared before the decor view is built on the next line, so the window content
                // is created without the fullscreen flag.
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Forces the decor view (and its content container) to be created before onCreate
                window.getDecorView();
                LogWindowContentFix("prepared window content container before onCreate: " + activityName);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            String activityName = activity.getClass().getName();
            if (RESTORE_FULLSCREEN_ACTIVITY_NAMES.contains(activityName)) {
                // Runs after the activity's own onCreate and sets again the flag that was cleared
                // in onActivityPreCreated.
                restoreFullscreen(activity, activityName, "onCreate");
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            String activityName = activity.getClass().getName();
            if (RESTORE_FULLSCREEN_ACTIVITY_NAMES.contains(activityName)) {
                // Reapplied on every resume rather than once, so the flags are set each time the
                // activity comes back to the foreground.
                restoreFullscreen(activity, activityName, "onResume");
            }
        }

        private void restoreFullscreen(Activity activity, String activityName, String stage) {
            Window window = activity.getWindow();
            // Passing the same flag as both value and mask turns FLAG_FULLSCREEN on and leaves the
            // other window flags unchanged.
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
            View decorView = window.getDecorView();
            // OR-ing with the current visibility keeps any bits that are already set and adds the
            // immersive ones.
            decorView.setSystemUiVisibility(
                    decorView.getSystemUiVisibility()
                            | IMMERSIVE_FULLSCREEN_FLAGS
            );
            LogWindowContentFix("restored immersive fullscreen after " + stage + ": " + activityName);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        private void LogWindowContentFix(String message) {
            if (WINDOW_CONTENT_DEBUG_LOG_ENABLED) {
                Log.i(TAG, message);
            }
        }
    }
}
