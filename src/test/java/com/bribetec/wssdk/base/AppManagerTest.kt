/*
 * Checks two parts of AppManager.init on this test's Application. First, a callback passed to
 * sendExternalCallback still runs when init was called from a background thread. Second, the
 * network flag stays on until the last available network is lost, not merely the most recent one.
 */
package com.bribetec.wssdk.base

import android.content.Context
import android.net.ConnectivityManager
import com.obsalia.merge.fashion.romance.story.AppHarness
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** AppManager's start: where the host's callbacks run, and the stored network flag. */
@RunWith(RobolectricTestRunner::class)
class AppManagerTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = AppHarness.ensureServer()
    }

    @Test
    fun callbacksRunWhenInitCalledOffTheMainThread() {
        val app = RuntimeEnvironment.getApplication()
        // join makes init finish on the other thread before the callback is sent.
        Thread { AppManager.init(app) }.apply { start() }.join()
        val ran = CountDownLatch(1)
        AppManager.sendExternalCallback { ran.countDown() }
        // If the callback never runs, the five-second await returns false and fails the assertion
        // instead of hanging.
        assertTrue(ran.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun networkFlagStaysOnWhileAnotherNetworkIsUp() {
        val app = RuntimeEnvironment.getApplication()
        AppManager.init(app)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The last registered callback is the one this init call added; earlier inits in the JVM
        // may have registered others.
        val callback = shadowOf(cm).networkCallbacks.last()
        val wifi = ShadowNetwork.newInstance(21)
        val cellular = ShadowNetwork.newInstance(22)
        callback.onAvailable(wifi)
        callback.onAvailable(cellular)

        // With cellular still available, losing wifi keeps the flag on; it turns off only once
        // both networks are lost.
        callback.onLost(wifi)
        assertTrue(AppManager.isNetworkAvailable())
        callback.onLost(cellular)
        assertFalse(AppManager.isNetworkAvailable())
    }
}
