/*
 * Holds back ad display until a probe rewarded ad first fills, a 180 s window passes, or the probe
 * proves unnecessary. determineStatus runs first and restores or decides a persisted Status; start
 * then arms the timeout and loads through an AdsWaterfall that reports back to this object. Load
 * failures reschedule loads on the main-thread handler with growing delays. A fill hands the
 * waterfall to the AdsWaterfallManager and marks COMPLETED. Callers poll isBlocking, and the
 * onUnblock callback fires at most once, whichever path reaches invokeUnblockCallback first.
 */
package com.bribetec.wssdk.ads

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import com.bribetec.wssdk.ads.applovin.AppLovinManager
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.ws

import org.json.JSONObject

/**
 * 激励探针广告（AdProbe）管理类
 *
 * 用途：
 * - 未激活时加载一条探针激励广告，在首次填充或超时前阻断广告展示
 * - 探针广告加载成功后，其 waterfall 注册到激励瀑布流管理器，作为可展示的已填充实例
 * - 不主动展示，只影响是否阻断展示
 */
object AdProbeManager : InternalAdsListener {

    /** 探针激励广告使用的内部 tuId */
    const val INTERNAL_FIRST_FILL_TU_ID = "ws_sdk_internal_val_r"

    /** 加载探针广告时附加数据中的标记 key */
    const val COMMON_DATA_KEY_SDK_INTERNAL_FIRST_FILL = "sdk_internal_first_fill"

    /**
     * This waits for an activity to appear; unlike a load retry it does not advance retryCount.
     */
    private const val ACTIVITY_RETRY_MS = 3000L

    /** 加载失败后重试延迟（毫秒），超出序号时使用最后一项 */
    private val RETRY_DELAYS_MS = longArrayOf(3000, 5000, 10000, 20000, 40000)

    /** 初始化后探针广告位加载的超时时间（毫秒） */
    private const val BLOCK_TIMEOUT_MS = 180_000L  // 180秒 = 3分钟

    /**
     * value is what setStatus persists; determineStatus maps the stored int back, and any
     * unmatched int becomes UNKNOWN.
     */
    enum class Status(val value: Int) {
        UNKNOWN(0),     // 待确认
        PENDING(1),     // 广告位阻断中
        COMPLETED(2),   // 广告位完成，结果已记录
        SKIPPED(-1)     // 无需探针（未配置 / 已有 token）
    }

    @Volatile
    private var status: Status = Status.UNKNOWN

    /**
     * Created on the first load attempt by ensureWaterfall and reused for every retry.
     */
    private var probeWaterfall: AdsWaterfall? = null
    private var rewardWaterfallManager: AdsWaterfallManager? = null
    private var completionCallback: (() -> Unit)? = null

    /**
     * All timeouts, retries and the unblock callback are posted here, so they run on the main
     * looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /** 探针开始计时时间（毫秒） */
    private var startTimeMillis: Long = 0
    /** 重试计数 */
    private var retryCount = 0
    /** 标记解锁回调是否已被调用，防止多入口重复触发 */
    private var unblockCallbackInvoked = false

    /**
     * 判断是否为产线内部首填广告位代码
     *
     * @param tuId 广告位代码
     * @return true 表示是内部首填的广告位代码
     */
    fun isInternalFirstFillTu(tuId: String?): Boolean =
        tuId == INTERNAL_FIRST_FILL_TU_ID

    fun determineStatus() {
        // The default 0 maps to UNKNOWN, so a first launch decides the status afresh.
        val savedStatus = Settings.getInt(Settings.ID.ADS_PROBE_STATUS.toString(), 0)
        status = Status.entries.firstOrNull { it.value == savedStatus } ?: Status.UNKNOWN

        // SKIPPED and COMPLETED are persisted, so later launches do not probe again.
        if (status == Status.UNKNOWN) {
            // 首次调用时决定探针状态
            val adUnitId = ConfigManager.getString("tu_val_r")
            if (adUnitId.isNullOrEmpty()) {
                // Config 中未配置 adUnitId，跳过探针
                setStatus(Status.SKIPPED)
                // This return skips the status log below; the other branches fall through to it.
                return
            } else if (Settings.getString(Settings.ID.ACTIVATION_TOKEN.toString()).isNotEmpty()) {
                // 已有激活 token，跳过探针
                setStatus(Status.SKIPPED)
            } else {
                // Setting a nonzero startTimeMillis is what enables isBlockTimedOut.
                setStatus(Status.PENDING)
                startTimeMillis = SystemClock.elapsedRealtime()
            }
        } else if (status == Status.PENDING) {
            // A PENDING state carried over from an earlier launch restarts the 180 s window from
            // now.
            startTimeMillis = SystemClock.elapsedRealtime()
        }

        Log.i(ws.TAG, "AdProbe.determineStatus status=[$status]")
    }

    /**
     * Returns true only while PENDING, before any unblock, and within 180 s. The timeout check
     * here catches expiry even when blockTimeoutRunnable was never armed or has not run yet.
     */
    fun isBlocking(): Boolean {
        if (status != Status.PENDING) {
            return false
        }
        // 已触发过解锁，直接放行
        if (unblockCallbackInvoked) {
            return false
        }
        // 超时兜底：阻断超时，自动解锁并释放
        if (isBlockTimedOut()) {
            Log.i(ws.TAG, "AdProbe: block timeout in isBlocking, unblocking ads")
            invokeUnblockCallback()
            return false
        }
        return true
    }

    /**
     * 探针广告位启动（初始化时调用）
     *
     * 加载失败时持续重试，由广告展示阻塞期兜底超时。
     *
     * @param waterfallManager RV 瀑布流管理器（用于注册探针 waterfall 到填充池）
     * @param onUnblock 阻断释放回调（探针完成或超时）
     */
    fun start(waterfallManager: AdsWaterfallManager, onUnblock: () -> Unit) {
        // These are stored even when not PENDING, so the forwarded show, click and reward
        // callbacks still reach the manager.
        this.rewardWaterfallManager = waterfallManager
        this.completionCallback = onUnblock

        if (status != Status.PENDING) {
            return
        }

        // This window counts from start, while isBlocking counts from startTimeMillis. Whichever
        // sees expiry first unblocks.
        mainHandler.postDelayed(blockTimeoutRunnable, BLOCK_TIMEOUT_MS)
        Log.i(ws.TAG, "AdProbe: started, block timeout=${BLOCK_TIMEOUT_MS / 1000}s")
        tryLoadProbeAd()
    }

    // ==================== 内部方法 ====================

    /** 尝试加载探针广告位 */
    private fun tryLoadProbeAd() {
        // The config is read again on each attempt; if the unit is gone, the probe is skipped and
        // the gate opens.
        val adUnitId = ConfigManager.getString("tu_val_r")
        if (adUnitId.isNullOrEmpty()) {
            Log.w(ws.TAG, "AdProbe: no probe ad unit configured, skip")
            setStatus(Status.SKIPPED)
            invokeUnblockCallback()
            return
        }

        if (AppManager.getCurrentActivity() == null) {
            Log.d(ws.TAG, "AdProbe: activity not ready, scheduling retry")
            scheduleActivityRetry()
            return
        }

        // 创建并加载探针 waterfall
        ensureWaterfall(adUnitId)

        // 标记为内部首填
        val customDataMap = JSONObject().apply {
            put(COMMON_DATA_KEY_SDK_INTERNAL_FIRST_FILL, true)
        }
        Log.i(ws.TAG, "AdProbe: loadAd adUnitId=[$adUnitId] retry=$retryCount")
        // The !! holds because ensureWaterfall has just set the field. The marker in customDataMap
        // flags the load as the internal first fill.
        probeWaterfall!!.loadAd(INTERNAL_FIRST_FILL_TU_ID, false, "probe", customDataMap)
    }

    /** 创建探针 waterfall */
    private fun ensureWaterfall(adUnitId: String) {
        if (probeWaterfall != null) return

        val config = AdsWaterfall.AdsWaterfallConfig().apply {
            this.adType = ws.ADType.RewardVideo
            this.adUnitId = adUnitId
            this.name = "probe"
            this.tag = "probe"
        }

        // Passing this as the listener routes load results to onAdLoaded and onAdLoadFailed until
        // registerIntoWaterfallManager reassigns it.
        probeWaterfall = AdsWaterfall(AppLovinManager, ws.ADType.RewardVideo, adUnitId, this).also {
            it.config = config
        }
    }

    private fun scheduleActivityRetry() {
        mainHandler.postDelayed({
            // Retries that were already queued do nothing once the status has left PENDING.
            if (status != Status.PENDING) return@postDelayed
            tryLoadProbeAd()
        }, ACTIVITY_RETRY_MS)
    }

    private fun scheduleLoadRetry() {
        val intervals = RETRY_DELAYS_MS
        // retryCount is incremented after this runs, so the first failure waits 3000 ms, then
        // 5000, 10000, 20000 and 40000. Every later failure waits 40000 ms.
        val delay = if (retryCount >= 0 && retryCount < intervals.size) intervals[retryCount]
                    else intervals.last()

        Log.d(ws.TAG, "AdProbe: scheduling retry #$retryCount in ${delay}ms")
        mainHandler.postDelayed({
            if (status != Status.PENDING) return@postDelayed
            tryLoadProbeAd()
        }, delay)
    }

    // ==================== InternalAdsListener 实现 ====================

    /**
     * 首填广告加载成功。注册 waterfall 到 AdsWaterfallManager，标记 COMPLETED 并释放阻断。
     */
    override fun onAdLoaded(adInfo: AdInfo) {
        // A timeout unblocks but leaves PENDING, so a later fill still registers and completes;
        // invokeUnblockCallback then does nothing.
        if (status != Status.PENDING) return

        Log.i(ws.TAG, "AdProbe: first fill loaded! adUnitId=[${adInfo.adUnitId}] ecpm=[${(adInfo.revenue ?: 0.0) * 1000}]")
        registerIntoWaterfallManager()
        setStatus(Status.COMPLETED)
        invokeUnblockCallback()
    }

    /**
     * 首填广告加载失败，延迟后重试加载
     */
    override fun onAdLoadFailed(adInfo: AdInfo) {
        if (status != Status.PENDING) return

        Log.w(ws.TAG, "AdProbe: load failed, code=[${adInfo.errorCode}] msg=[${adInfo.errorMessage}]")
        scheduleLoadRetry()
        retryCount++
    }

    /** 首填广告展示 - 转发给 RewardWaterfallManager */
    override fun onAdShown(adInfo: AdInfo) {
        // Callbacks reach the manager only if start has already set it.
        rewardWaterfallManager?.onAdShown(adInfo)
    }

    /** 首填广告展示失败 - 转发给 RewardWaterfallManager */
    override fun onAdShowFailed(adInfo: AdInfo) {
        rewardWaterfallManager?.onAdShowFailed(adInfo)
    }

    /** 首填广告关闭 - 转发给 RewardWaterfallManager */
    override fun onAdClosed(adInfo: AdInfo) {
        rewardWaterfallManager?.onAdClosed(adInfo)
    }

    /** 首填广告点击 - 转发给 RewardWaterfallManager */
    override fun onAdClicked(adInfo: AdInfo) {
        rewardWaterfallManager?.onAdClicked(adInfo)
    }

    /** 首填用户获得奖励 - 转发给 RewardWaterfallManager */
    override fun onUserRewarded(adInfo: AdInfo) {
        rewardWaterfallManager?.onUserRewarded(adInfo)
    }

    /** 首填广告收益回调 - 转发给 RewardWaterfallManager */
    override fun onAdRevenuePaid(adInfo: AdInfo) {
        rewardWaterfallManager?.onAdRevenuePaid(adInfo)
    }

    // ==================== 辅助方法 ====================

    /**
     * 探针完成后把 waterfall 注册到 [AdsWaterfallManager] 中
     */
    private fun registerIntoWaterfallManager() {
        // If either object is missing, nothing is registered, but the caller still marks
        // COMPLETED.
        val wf = probeWaterfall ?: return
        val manager = rewardWaterfallManager ?: return

        // 由 manager 接管探针 waterfall 的回调
        wf.listener = manager
        manager.registerProbeWaterfall(wf)
        Log.i(ws.TAG, "AdProbe: waterfall registered into AdsWaterfallManager for fill pool")
    }

    /**
     * The timeout opens the gate without changing the status, so loading and retries continue.
     */
    private val blockTimeoutRunnable = Runnable {
        if (status != Status.PENDING) return@Runnable
        Log.i(ws.TAG, "AdProbe: block timeout (${BLOCK_TIMEOUT_MS / 1000}s), unblocking ads; probe continues in background")
        invokeUnblockCallback()
    }

    /** 检查初始化后是否超时（180 秒） */
    private fun isBlockTimedOut(): Boolean {
        // A zero start time means timing never began. For example, a start at 10,000 ms and a
        // check at 190,001 ms give 180,001, which is over the limit.
        return startTimeMillis > 0 && (SystemClock.elapsedRealtime() - startTimeMillis) > BLOCK_TIMEOUT_MS
    }

    /**
     * 安全调用阻断解锁回调，确保全局只调用一次。
     * 可能从多个入口触发（超时、加载成功、未配置探针），
     * 先到先得，后来的调用直接忽略。
     */
    private fun invokeUnblockCallback() {
        // The flag is set before the post, so every later entry point returns here.
        if (unblockCallbackInvoked) return
        unblockCallbackInvoked = true
        mainHandler.removeCallbacks(blockTimeoutRunnable)
        // The callback is captured now, so a later start that replaces completionCallback does not
        // change which callback runs.
        val completion = completionCallback
        mainHandler.post { completion?.invoke() }
    }

    private fun setStatus(newStatus: Status) {
        status = newStatus
        // Every change is persisted, so the next determineStatus restores it.
        Settings.putInt(Settings.ID.ADS_PROBE_STATUS.toString(), newStatus.value)
    }
}
