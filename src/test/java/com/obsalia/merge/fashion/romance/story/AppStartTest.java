package com.obsalia.merge.fashion.romance.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;


import com.applovin.sdk.AppLovinSdk;
import com.bribetec.wssdk.ads.AdsListener;
import com.bribetec.wssdk.base.Settings;
import com.bribetec.wssdk.purchase.IAPManager;
import com.bribetec.wssdk.ws;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The app starts as Android starts it: LApplication runs ws.init to its end, MainActivity starts MAX. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void startServer() {
        // Runs before Robolectric creates LApplication, whose onCreate activates against the server.
        AppHarness.ensureServer();
    }

    @Test
    public void appStartsAndSdkInitializes() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof LApplication);

        AtomicInteger adsInitialized = new AtomicInteger();
        ws.INSTANCE.setAdsListener(new CountingAdsListener(adsInitialized));

        // Activation runs on OkHttp's threads and posts its result.
        assertTrue("activation stored", AppHarness.waitFor(() ->
                !Settings.INSTANCE.getString(Settings.ID.USER_ID.toString(), "").isEmpty()
                        && !Settings.INSTANCE.getString(Settings.ID.ACTIVATION_TOKEN.toString(), "").isEmpty(), 10_000));

        AppHarness.launchMainActivity(app);
        assertTrue("MAX initialized", AppHarness.waitFor(() -> AppLovinSdk.getInstance(app).isInitialized(), 5_000));
        assertTrue("ads listener told", AppHarness.waitFor(() -> adsInitialized.get() > 0, 5_000));
        assertEquals(1, adsInitialized.get());
        assertTrue("billing connected", AppHarness.waitFor(() -> IAPManager.INSTANCE.isInitialized(), 5_000));

        // The thirteenth step (UserPropertyManager) asked the server for the attribution.
        if (AppHarness.SERVER != null) {
            assertTrue("attribution fetched", AppHarness.waitFor(
                    () -> !AppHarness.SERVER.requests("/app/get_attribution").isEmpty(), 5_000));
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse("ws.init failed: " + item.msg + " " + item.throwable,
                    item.type >= Log.ERROR && item.msg.startsWith("ws.init() error"));
        }
    }

    private static final class CountingAdsListener implements AdsListener {
        private final AtomicInteger initialized;

        CountingAdsListener(AtomicInteger initialized) {
            this.initialized = initialized;
        }

        @Override public void onAdInitialized() { initialized.incrementAndGet(); }
        @Override public void onAdLoaded(String tuId) { }
        @Override public void onAdLoadFailed(String tuId) { }
        @Override public void onAdShown(String tuId) { }
        @Override public void onAdShowFailed(String tuId) { }
        @Override public void onAdClosed(String tuId) { }
        @Override public void onAdClicked(String tuId) { }
        @Override public void onUserRewarded(String tuId) { }
        @Override public void onAdCallbackDetail(String tuId, String state, String detailJson) { }
    }
}
