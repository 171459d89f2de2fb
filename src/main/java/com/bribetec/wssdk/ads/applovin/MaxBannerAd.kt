/*
 * Shows a MAX banner inside a full-screen RelativeLayout laid over the activity's content, and
 * exposes it through the WsAd load, show and ready calls. The first loadAd builds this overlay and
 * starts loading. The view stays GONE until showAd runs after onAdLoaded has set isReady. The
 * class is the view's own listener: it records readiness, reapplies the stored auto-refresh choice
 * on show and on display, and forwards each event to the caller's listener. Every view change goes
 * through runOnUiThread, so callers may use any thread.
 */
package com.bribetec.wssdk.ads.applovin

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.bribetec.wssdk.ads.WsAd
import com.bribetec.wssdk.utils.ExceptionUtils
import com.bribetec.wssdk.ws

/**
 * Implements MaxAdViewAdListener to watch the banner and MaxAdListener so the same events can be
 * passed on to adslistener.
 */
class MaxBannerAd(adUnitId: String, activity: Activity, adslistener: MaxAdListener, revenueListener: MaxAdRevenueListener) : WsAd, MaxAdViewAdListener, MaxAdListener {

    private var adUnitId = ""
    /**
     * onAdLoaded sets this to true and onAdLoadFailed sets it to false; showAd reveals the view
     * only while it is true.
     */
    private var isReady = false
    private val activity: Activity
    private var adView: MaxAdView
    private val adslistener: MaxAdListener
    /**
     * Holds the refresh choice set by the start and stop methods. hideAd stops refreshing without
     * clearing it, so the next show restarts refresh if it was on.
     */
    private var autoRefresh = false

    init {
        this.adUnitId = adUnitId
        this.activity = activity
        adView = MaxAdView(adUnitId, activity)
        this.adslistener = adslistener
        // The view reports to this object, which tracks readiness before forwarding; revenue
        // events go straight to the caller's listener.
        adView.setListener(this)
        adView.setRevenueListener(revenueListener)
    }

    override fun loadAd(adUnitId: String) {
        // Requests for any other unit id return without effect.
        if (adUnitId != this.adUnitId) return
        Log.i(ws.TAG, "MaxBannerAd.loadAd adUnitId=[$adUnitId]")
        // A parent exists only once setupViews has attached the view, so the overlay is built and
        // loading started on the first call only; later calls do nothing here.
        if (adView.parent == null) {
            runOnUiThread { setupViews() }
        }
    }

    private fun setupViews() {
        Log.i(ws.TAG, "MaxBannerAd.setupViews adUnitId=[$adUnitId]")
        val relativePanel = RelativeLayout(adView.context)
        val rootParam = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        // The panel fills the window on top of the existing content; the banner is placed inside
        // it by gravity and margins.
        activity.addContentView(relativePanel, rootParam)
        relativePanel.addView(adView)
        relativePanel.setVerticalGravity(Gravity.BOTTOM)
        relativePanel.bringToFront()
        // Banner height in dp is 50 on phones and 90 on tablets; at density 2.0 a phone banner is
        // 100 px tall.
        val height = if (AppLovinSdkUtils.isTablet(adView.context)) 90 else 50
        val heightPx = (height * adView.context.getResources().getDisplayMetrics().density).toInt()
        adView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, heightPx)
        adView.setBackgroundColor(Color.TRANSPARENT)
        // The banner stays hidden while loading, and showAd makes it visible once isReady is set.
        adView.visibility = View.GONE
        adView.loadAd()
    }

    fun setAdViewPosition(tuId: String, adPosition: ws.ADPosition) {
        // Before setupViews attaches the view there is no panel to position, so the call is
        // dropped.
        if (adView.parent == null) return
        runOnUiThread { doSetAdViewSize(tuId, adPosition) }
    }

    /**
     * Gravity on the parent panel chooses the anchor edge, and the margin on that edge applies the
     * dp offset. For example, BOTTOM with dpOffsetY 10 at density 3 sets bottomMargin to 30 px,
     * which lifts the banner 30 px above the bottom.
     */
    private fun doSetAdViewSize(tuId: String, adPosition: ws.ADPosition) {
        val density = adView.context.getResources().getDisplayMetrics().density
        val relativePanel = adView.parent as RelativeLayout
        val params = adView.layoutParams as RelativeLayout.LayoutParams
        val offsetX = (adPosition.dpOffsetX * density).toInt()
        val offsetY = (adPosition.dpOffsetY * density).toInt()
        if (adPosition.vertical == ws.ADPositionVertical.CENTER) {
            relativePanel.setVerticalGravity(Gravity.CENTER_VERTICAL)
            params.topMargin = offsetY
        } else if (adPosition.vertical == ws.ADPositionVertical.TOP) {
            relativePanel.setVerticalGravity(Gravity.TOP)
            params.topMargin = offsetY
        } else if (adPosition.vertical == ws.ADPositionVertical.BOTTOM) {
            relativePanel.setVerticalGravity(Gravity.BOTTOM)
            params.bottomMargin = offsetY
        }

        if (adPosition.horizontal == ws.ADPositionHorizontal.CENTER) {
            relativePanel.setHorizontalGravity(Gravity.CENTER_HORIZONTAL)
            params.leftMargin = offsetX
        } else if (adPosition.horizontal == ws.ADPositionHorizontal.LEFT) {
            relativePanel.setHorizontalGravity(Gravity.LEFT)
            params.leftMargin = offsetX
        } else if (adPosition.horizontal == ws.ADPositionHorizontal.RIGHT) {
            relativePanel.setHorizontalGravity(Gravity.RIGHT)
            params.rightMargin = offsetX
        }

        // A width of zero or less keeps the banner full width; otherwise dpWidth 320 at density 2
        // gives 640 px.
        if (adPosition.dpWidth > 0) {
            params.width = (adPosition.dpWidth * density).toInt()
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        // Reassigning the params makes the view lay itself out again with the new margins and
        // width.
        adView.layoutParams = params
        Log.i(ws.TAG, "MaxBannerAd.setAdViewPosition v=[${adPosition.vertical}] h=[${adPosition.horizontal}] w=[${adPosition.dpWidth}] x=[${adPosition.dpOffsetX}] y=[${adPosition.dpOffsetY}]")
    }

    override fun showAd() {
        Log.i(ws.TAG, "MaxBannerAd.showAd adUnitId=[$adUnitId] isReady=[$isReady]")
        runOnUiThread {
            // Readiness is read on the UI thread when the posted block runs, not at the moment
            // showAd was called.
            if (isReady) {
                adView.visibility = View.VISIBLE
                updateAutoRefresh()
            }
        }
    }

    fun hideAd() {
        runOnUiThread {
            adView.visibility = View.GONE
            adView.stopAutoRefresh()
        }
    }

    fun destroyAdView() {
        Log.i(ws.TAG, "MaxBannerAd.destroyAdView adUnitId=[$adUnitId]")
        runOnUiThread {
            // There is nothing to tear down if the view was never attached or was already removed.
            if (adView.parent == null) return@runOnUiThread
            val parent = adView.parent as? ViewGroup
            parent?.removeView(adView)
            // Listeners are detached before destroy, so events from the destroyed view reach
            // neither this object nor the caller.
            adView.setListener(null)
            adView.setRevenueListener(null)
            adView.destroy()
        }
    }

    fun startAdViewAutoRefresh() {
        Log.i(ws.TAG, "MaxBannerAd.startAdViewAutoRefresh adUnitId=[$adUnitId]")
        runOnUiThread {
            adView.startAutoRefresh()
            autoRefresh = true
        }
    }

    fun stopAdViewAutoRefresh() {
        Log.i(ws.TAG, "MaxBannerAd.stopAdViewAutoRefresh adUnitId=[$adUnitId]")
        runOnUiThread {
            adView.stopAutoRefresh()
            autoRefresh = false
        }
    }

    private fun updateAutoRefresh() {
        // This goes through the public methods, so each reapplication is logged and dispatched via
        // runOnUiThread.
        if (autoRefresh) startAdViewAutoRefresh()
        else stopAdViewAutoRefresh()
    }

    override fun isReady(): Boolean {
        return isReady
    }

    override fun onAdLoaded(ad: MaxAd) {
        isReady = true
        adslistener.onAdLoaded(ad)
    }

    override fun onAdDisplayed(ad: MaxAd) {
        // Each display reapplies the stored refresh choice.
        updateAutoRefresh()
        adslistener.onAdDisplayed(ad)
    }

    override fun onAdHidden(ad: MaxAd) {
        adslistener.onAdHidden(ad)
    }

    override fun onAdClicked(ad: MaxAd) {
        adslistener.onAdClicked(ad)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        // Clearing readiness means a later showAd leaves the view hidden.
        isReady = false
        adslistener.onAdLoadFailed(adUnitId, error)
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        adslistener.onAdDisplayFailed(ad, error)
    }

    override fun onAdExpanded(ad: MaxAd) {}
    override fun onAdCollapsed(ad: MaxAd) {}

    // Runs directly on the main thread, otherwise posts to it; failures are only logged.
    private fun runOnUiThread(runnable: Runnable) {
        try {
            // On the main thread the runnable runs synchronously, so its effects are visible when
            // the caller returns.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runnable.run()
                return
            }
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                try {
                    runnable.run()
                } catch (ex: Exception) {
                    ExceptionUtils.logException("MaxBannerAd.runOnUiThread", ex)
                }
            }
        } catch (e: Exception) {
            ExceptionUtils.logException("MaxBannerAd.runOnUiThread", e)
        }
    }

}
