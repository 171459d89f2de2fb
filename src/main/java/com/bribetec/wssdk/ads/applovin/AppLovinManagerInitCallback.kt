/*
 * Keeps the context and listener until the first activity resumes, then hands both to
 * AppLovinManager.initSDK.
 */
package com.bribetec.wssdk.ads.applovin

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.bribetec.wssdk.ads.IMediation

/**
 * ws.init 在 Application.onCreate 中执行，此时还没有 Activity：AppLovinManager 注册此回调，
 * 等第一个 Activity resume 后再启动 MAX SDK，并注销自身。
 */
class AppLovinManagerInitCallback(
    private val context: Context,
    private val listener: IMediation.InitializationListener
) : Application.ActivityLifecycleCallbacks {

    override fun onActivityResumed(activity: Activity) {
        // Unregistering before initSDK means later resumes cannot start the SDK again; it goes
        // through the resumed activity's application, which must be the one this callback was
        // registered on.
        activity.application.unregisterActivityLifecycleCallbacks(this)
        AppLovinManager.initSDK(context, listener)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
