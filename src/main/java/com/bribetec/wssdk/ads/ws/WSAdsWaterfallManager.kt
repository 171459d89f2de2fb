/*
 * Manages the WS waterfalls for a single ad type (rewarded video or interstitial). During
 * construction it reads a cached JSON config, builds one WSOriginWaterfallConfig per
 * "waterfall_list_" key, picks one weighted sub-config, and creates main and backup WSAdsWaterfall
 * objects from it. It passes itself to each waterfall and implements InternalAdsListener. Its
 * event callbacks forward to the listener set through setAdsListener and, after a load, a failed
 * load or a close, post a refill check to the main thread. Once both enableAutoFill and
 * onInitialized have been called, in either order, delayed loads keep being posted until
 * maxFillCount waterfalls are ready; showAd plays the ready waterfall with the highest
 * priorityEcpm.
 */
package com.bribetec.wssdk.ads.ws

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bribetec.wssdk.ads.AdInfo
import com.bribetec.wssdk.ads.IMediation
import com.bribetec.wssdk.ads.IWaterfallManager
import com.bribetec.wssdk.ads.InternalAdsListener
import com.bribetec.wssdk.ads.WsAd
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import com.bribetec.wssdk.ws.ADType
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

internal class WSAdsWaterfallManager(
    private val context: Context,
    private val adType: ADType
) : IMediation, IWaterfallManager, InternalAdsListener {

    // 主线程Handler
    private val mainHandler = Handler(Looper.getMainLooper())

    // AdsListener
    private var adsListener: InternalAdsListener? = null

    // 是否开启自动填充 默认false
    private var autoFillEnabled = false

    // 是否开启自动填充优化 默认false
    private var autoFillOptimizeEnabled = false

    // 是否已初始化
    private var hasInitialized = false

    override val name: String get() {
        return "WS"
    }

    override fun initialize(context: Context, listener: IMediation.InitializationListener) {
    }

    // region 初始化 & 事件监听
    fun setAdsListener(listener: InternalAdsListener) {
        // Events that arrive before this is set are not forwarded, but the refill checks in the
        // callbacks still run.
        this.adsListener = listener
    }

    /**
     * Together with onInitialized this forms a two-flag handshake: whichever of the two is called
     * second starts the auto fill.
     */
    internal fun enableAutoFill() {
        autoFillEnabled = true
        if (hasInitialized) {
            startAutoFill()
        }
    }

    /**
     * Only sets a flag; checkAndTryOptimizeWaterfall reads it on every refill check to decide
     * whether unready main waterfalls are reloaded too.
     */
    internal fun enableAutoFillOptimize() {
        autoFillOptimizeEnabled = true
    }

    internal fun onInitialized() {
        hasInitialized = true
        if (autoFillEnabled) {
            startAutoFill()
        }
    }

    private fun isInitialized(): Boolean {
        return hasInitialized
    }
    // endregion

    // region Waterfall
    private val adUnitWaterfallMap = mutableMapOf<String, String>()
    /**
     * Keyed by the full config key including the "waterfall_list_" prefix, not by the bare id that
     * initFromConfig receives.
     */
    private val originWaterfallConfigMap = mutableMapOf<String, WSOriginWaterfallConfig>()
    private val mainAdWaterfallList = mutableListOf<WSAdsWaterfall>()
    private val backupAdWaterfallList = mutableListOf<WSAdsWaterfall>()
    /**
     * Holds the backup waterfalls first and the main waterfalls after them; fill counts and winner
     * selection scan this list.
     */
    private val allAdWaterfallList = mutableListOf<WSAdsWaterfall>()

    internal var configVersion = 0
    internal var configTag = ""
    internal var subConfigTag = ""
    /**
     * Stays 2 when no config is loaded; loadAdsConfig replaces it with max_fill_count, which
     * defaults to 3.
     */
    private var maxFillCount = FILL_COUNT_MIN
    private var maxRequestCount = MAX_REQUEST_COUNT
    private var requestIgnoreNetworkStatus = false
    /**
     * Both lists stay null until a sub-config supplies them; getRetryInterval then falls back to a
     * fixed interval.
     */
    private var mainWaterfallRetryIntervalMillis: List<Long>? = null
    private var backupWaterfallRetryIntervalMillis: List<Long>? = null
    private var backupWaitTimeMillis = BACKUP_WAIT_TIME_MILLIS_MIN

    override fun dumpWaterfall() {
    }

    /**
     * Kotlin runs property initializers and init blocks in textual order, so initConfig sees the
     * collections declared above this block, while properties declared further down
     * (lastLoadAdTimeMap, quickLoadEnabled) are not yet set while it runs.
     */
    init {
        initConfig()
    }

    /**
     * 初始化配置（从本地缓存取）
     *
     * 外部不要处理
     */
    fun initConfig() {
        // Once any waterfall exists, repeated calls do nothing, so the waterfall lists are never
        // filled twice.
        if (allAdWaterfallList.isNotEmpty()) {
            return
        }

        // Each ad type has its own cache key; any other type gets an empty string and stops at the
        // blank check below.
        var configString = when (adType) {
            ADType.RewardVideo -> ConfigManager.getString("ws_ads_config")
            ADType.Interstitial -> ConfigManager.getString("ws_ads_config_interstitial")
            else -> ""
        }

        if (configString.isNullOrBlank()) {
            return
        }

        // This parse sits outside the try block, so a malformed cached string throws out of
        // initConfig and therefore out of the constructor.
        val configJson = JSONObject(configString)
        val adsEnabled = configJson.optBoolean("enable", true)
        if (!adsEnabled) {
            return
        }

        // 根据配置中的列表创建瀑布流配置对象
        val adConfigObjectNameIterator = configJson.keys()
        while (adConfigObjectNameIterator.hasNext()) {
            val adConfigObjectName = adConfigObjectNameIterator.next()
            // Only array-valued keys with this prefix describe waterfalls; other keys such as
            // "tag", "version" and "config_list" are skipped here.
            if (!adConfigObjectName.startsWith(WATERFALL_LIST_PREFIX)) {
                continue
            }
            val adConfigObject = configJson.optJSONArray(adConfigObjectName) ?: continue
            val originWaterfallId = adConfigObjectName.substring(WATERFALL_LIST_PREFIX.length)
            val originWSWaterfallConfig = WSOriginWaterfallConfig()
            originWSWaterfallConfig.initFromConfig(
                adConfigObjectName,
                originWaterfallId,
                adType,
                adConfigObject
            )
            // Every origin config gets the same fixed 2000 ms PID request interval, whatever the
            // JSON says.
            originWSWaterfallConfig.pidRequstIntervalMillis = PID_REQUEST_INTERVAL_MILLIS
            this.originWaterfallConfigMap[adConfigObjectName] = originWSWaterfallConfig
        }

        try {
            // 处理分组配置逻辑并返回填充瀑布流的配置对象

            // 设置瀑布流版本
            configTag = configJson.optString("tag", "")
            configVersion = configJson.optInt("version", 0)
            // configTag must be set before loadAdsConfig runs, because loadAdsConfig stores it in
            // Settings.
            val subConfigObj = pickAdsConfigFromSubList(configJson)
            if (subConfigObj != null) {
                subConfigTag = subConfigObj.optString("tag", "")
            } else {
                // With no sub-config, no waterfalls are created; allAdWaterfallList stays empty,
                // so a later initConfig call parses the config again.
                return
            }
            // 加载变现配置信息
            loadAdsConfig(subConfigObj)

            val reportObj = JSONObject()
            try {
                reportObj.put("ad_mediation_name", name)
                reportObj.put("ad_type", adType)
                reportObj.put("ad_config_tag", configTag)
                reportObj.put("ad_config_version", configVersion)
                reportObj.put("ad_sub_config_tag", subConfigTag)
            } catch (e2: Exception) {
                // 什么也不做
            }
            // Reports which config and sub-config this instance picked; the tracking call runs
            // even if some put calls failed.
            ThinkingDataManager.trackInternalEvent("ws_app_ad_config_init", reportObj)
        } catch (e: Exception) {
            // 错误不处理
        }
    }

    // 根据权重从config_list里面提取一个子配置对象
    private fun pickAdsConfigFromSubList(adsConfigObj: JSONObject): JSONObject? {
        // A sub-config is chosen with probability proportional to its weight. A missing weight
        // counts as 1 and a negative one as 0.
        val configListObj = adsConfigObj.optJSONArray("config_list") ?: return null
        if (configListObj.length() == 0) {
            return null
        }

        var allConfigWeight = 0.0
        val weightList = mutableListOf<Double>()
        for (i in 0 until configListObj.length()) {
            // Each entry is re-parsed from its string form, so an entry that is not a JSON object
            // throws; the try block in initConfig absorbs this.
            val config = JSONObject(configListObj.optString(i))
            var weight = config.optDouble("weight", 1.0)
            if (weight < 0) {
                weight = 0.0
            }
            weightList.add(weight)
            allConfigWeight += weight
        }

        // Example: weights [1, 3] give a total of 4, and r is drawn from [0, 4). If r <= 1 the
        // first entry is picked, otherwise the second. If every weight is 0, r is 0 and the first
        // entry matches.
        val randomResult = Random.nextDouble() * allConfigWeight
        var currentResult = 0.0
        for (i in 0 until configListObj.length()) {
            val config = JSONObject(configListObj.optString(i))
            var weight = config.optDouble("weight", 1.0)
            if (weight < 0) {
                weight = 0.0
            }
            currentResult += weight
            if (randomResult <= currentResult) {
                return config
            }
        }
        return null
    }

    // 加载瀑布流配置（多瀑布流初始化）
    private fun loadAdsConfig(configObj: JSONObject) {
        // The defaults here (3 fills, 99 requests) apply whenever the sub-config omits these keys.
        this.maxFillCount = configObj.optInt("max_fill_count", 3)
        this.maxRequestCount = configObj.optInt("max_request_count", MAX_REQUEST_COUNT)
        // 请求是否忽略网络状态
        this.requestIgnoreNetworkStatus = configObj.optBoolean("request_ignore_network_status", false)
        // Both lists come from values in seconds; loadIntervalFromJSONArray converts them to
        // milliseconds, and a missing key leaves the list null.
        this.mainWaterfallRetryIntervalMillis = loadIntervalFromJSONArray(
            configObj.optJSONArray("wf_retry_interval_sec_main")
        )
        this.backupWaterfallRetryIntervalMillis = loadIntervalFromJSONArray(
            configObj.optJSONArray("wf_retry_interval_sec_backup")
        )
        // The chosen tag is stored under a key specific to the ad type.
        if (adType == ADType.RewardVideo) {
            Settings.edit().putString(Settings.ID.WS_ADS_CONFIG_TAG.toString(), configTag).apply()
        } else if (adType == ADType.Interstitial) {
            Settings.edit().putString(Settings.ID.WS_ADS_CONFIG_TAG_INTERSTITIAL.toString(), configTag).apply()
        }

        // 设置主瀑布流
        val mainArray = configObj.optJSONArray("wf_config_main")
        if (mainArray != null) {
            for (i in 0 until mainArray.length()) {
                val obj = mainArray.getJSONObject(i)
                val adUnitId = obj.optString("ad_unit_id")
                val waterfallId = obj.optString("waterfall_id")
                val excludeBackup = obj.optBoolean("exclude_backup", false)
                val extra = obj.optString("extra_value", "")
                // Every listed unit is mapped, even one whose waterfall is then skipped; createAd
                // still returns null for such a unit because its lookup needs both maps.
                adUnitWaterfallMap[adUnitId] = waterfallId

                // A waterfall is created only when waterfall_id equals a full origin key such as
                // "waterfall_list_x", because the map is keyed that way.
                if (originWaterfallConfigMap.containsKey(waterfallId)) {
                    if (extra.isNotEmpty()) {
                        originWaterfallConfigMap[waterfallId]?.updatePriorityPrice(extra)
                    }
                    mainAdWaterfallList.add(
                        WSAdsWaterfall(
                            this,
                            adType,
                            adUnitId,
                            "main",
                            this
                        )
                    )
                }
            }
        }

        // 设置备用瀑布流
        val backupArray = configObj.optJSONArray("wf_config_backup")
        if (backupArray != null) {
            for (i in 0 until backupArray.length()) {
                val obj = backupArray.getJSONObject(i)
                val adUnitId = obj.optString("ad_unit_id")
                val waterfallId = obj.optString("waterfall_id")
                val extra = obj.optString("extra_value", "")
                adUnitWaterfallMap[adUnitId] = waterfallId

                if (originWaterfallConfigMap.containsKey(waterfallId)) {
                    if (extra.isNotEmpty()) {
                        originWaterfallConfigMap[waterfallId]?.updatePriorityPrice(extra)
                    }
                    // Backup waterfalls are built in the same way as main ones, tagged "backup";
                    // setEcpmRange leaves their origin configs unchanged.
                    backupAdWaterfallList.add(
                        WSAdsWaterfall(
                            this,
                            adType,
                            adUnitId,
                            "backup",
                            this
                        )
                    )
                }
            }
        }

        // Backups go first, so maxByOrNull in getWinnerWaterfall picks a backup when its
        // priorityEcpm ties with a main waterfall.
        allAdWaterfallList.addAll(backupAdWaterfallList)
        allAdWaterfallList.addAll(mainAdWaterfallList)
    }

    private fun loadIntervalFromJSONArray(
        arrayObj: JSONArray?,
        defValue: List<Long>? = null
    ): List<Long>? {
        if (arrayObj == null) {
            return defValue
        }
        val result = mutableListOf<Long>()
        for (i in 0 until arrayObj.length()) {
            // Seconds become milliseconds: [3, 10] gives [3000, 10000]; a non-numeric element
            // becomes 0.
            val intervalMillis = arrayObj.optLong(i) * 1000
            result.add(intervalMillis)
        }
        return result
    }
    // endregion

    // region Internal map
    private val lastLoadAdTimeMap = mutableMapOf<String, Long>()
    // endregion

    // region 广告生命周期相关接口

    /**
     * 根据广告单元ID创建广告对象
     */
    override fun createAd(adType: ADType, adUnitId: String, activity: Activity, listener: InternalAdsListener): WsAd? {
        // Resolves the unit to its waterfall id and then to its origin config; an unknown unit or
        // an ad type other than the two supported ones gives null. The adType parameter shadows
        // the class property.
        if (adUnitWaterfallMap.containsKey(adUnitId) && originWaterfallConfigMap.containsKey(adUnitWaterfallMap[adUnitId])) {
            val originWaterfallConfig = originWaterfallConfigMap[adUnitWaterfallMap[adUnitId]]!!
            return when (adType) {
                ADType.RewardVideo -> WSRewardedAd(originWaterfallConfig, activity, listener)
                ADType.Interstitial -> WSInterstitialAd(originWaterfallConfig, activity, listener)
                else -> null
            }
        }
        return null
    }

    /**
     * 加载主瀑布流中的所有广告单元，并记录该广告单元ID的加载时间
     */
    override fun loadAd(adUnitId: String, tuId: String, adType: ADType, isPreload: Boolean) {
        // When requestIgnoreNetworkStatus is true, the initialized check is skipped, but a network
        // connection is still required.
        if (!requestIgnoreNetworkStatus && !isInitialized()) {
            return
        }
        if (!AppManager.isNetworkAvailable()) {
            return
        }
        // Only main waterfalls are requested here; backups are loaded only by the quick-load and
        // auto-fill paths.
        for (adsWaterfall in mainAdWaterfallList) {
            adsWaterfall.loadAd(tuId, isPreload)
        }
        // Stored in nanoseconds; preloadWaterfallDelayed compares against it when a waterfall's
        // unit id matches this key.
        lastLoadAdTimeMap[adUnitId] = System.nanoTime()
    }

    /**
     * （指定AdUnitId）广告是否已加载完毕准备展示
     *
     * @param adUnitId 不使用
     */
    override fun isAdReady(adUnitId: String): Boolean {
        if (!isInitialized()) {
            return false
        }
        // Readiness is pooled: any ready main or backup waterfall makes every unit id report
        // ready.
        return getFillCount() > 0
    }

    /**
     * （指定AdUnitId）展示广告
     *
     * @param adUnitId 不使用
     */
    override fun showAd(adUnitId: String, tuId: String) {
        if (!isInitialized()) {
            return
        }
        // Does nothing when no waterfall is ready.
        getWinnerWaterfall()?.showAd(tuId)
    }

    // 找出已就绪瀑布流中优先级ECPM最高的一个
    private fun getWinnerWaterfall(): WSAdsWaterfall? {
        val readyAdWaterfallList = allAdWaterfallList.filter { it.isReady() }
        return readyAdWaterfallList.maxByOrNull { it.priorityEcpm }
    }
    // endregion

    // region 广告接口实现

    /**
     * 获取当前瀑布流准备好的广告单元个数
     */
    override fun getFillCount(): Int {
        return allAdWaterfallList.count { it.isReady() }
    }

    /**
     * （未指定AdUnitId）获取胜出广告单元的ECPM
     */
    override fun getEcpm(): Double {
        // 0.0 means that no waterfall is ready.
        return getWinnerWaterfall()?.ecpm ?: 0.0
    }

    /**
     * （未指定AdUnitId）获取所有广告单元中最高的优先级权重ECPM
     */
    internal fun getPriorityEcpm(): Double {
        return getWinnerWaterfall()?.priorityEcpm ?: 0.0
    }

    private fun getBackupFillCount(): Int {
        return backupAdWaterfallList.count { it.isReady() }
    }

    override fun logAdShouldShow(tuId: String) {
        // 什么也不做
    }

    override fun onAdRevenuePaid(adInfo: AdInfo) {
        // 什么也不做
    }
    // endregion

    // region 其他接口
    internal fun setEcpmRange(ecpmMin: Double, ecpmMax: Double) {
        // Applies the range to each origin config whose watefallName does not contain "backup".
        for ((_, originWaterfallConfig) in originWaterfallConfigMap) {
            if (!originWaterfallConfig.watefallName.contains("backup")) {
                // BACKUP瀑布流不改变
                originWaterfallConfig.minPrice = ecpmMin
                originWaterfallConfig.maxPrice = ecpmMax
            }
        }
    }

    private var quickLoadEnabled = false
    internal fun quickPreload() {
        quickLoadEnabled = true
        checkAndTryQuickLoad()
    }

    private fun checkAndTryQuickLoad() {
        if (!quickLoadEnabled) {
            return
        }

        // The flag is checked only on entry, so every eligible backup in this pass is loaded. If
        // none is eligible the flag stays set, and the next startAutoFill call tries again.
        for (backupWaterfall in backupAdWaterfallList) {
            if (!adUnitWaterfallMap.containsKey(backupWaterfall.adUnitId) || !originWaterfallConfigMap.containsKey(
                    adUnitWaterfallMap[backupWaterfall.adUnitId]
                        ?: continue
                )
            ) {
                continue
            }
            if (!hasInitialized) {
                val originWaterfallConfig = originWaterfallConfigMap[adUnitWaterfallMap[backupWaterfall.adUnitId]]
                    ?: continue
                if (originWaterfallConfig.platformAppId.isNullOrEmpty()) {
                    // 没有平台AppId时必须在初始化完毕后进行
                    continue
                }
            }

            doQuickPreload(backupWaterfall, "quick_load")
        }
    }

    private fun doQuickPreload(backupWaterfall: WSAdsWaterfall, reason: String) {
        backupWaterfall.loadAd(
            this.makeTuByPreloadReason(backupWaterfall.tag, backupWaterfall.adType, reason),
            true,
            reason,
            JSONObject()
        )
        // Clearing the flag makes later checkAndTryQuickLoad calls return at once until
        // quickPreload is called again.
        quickLoadEnabled = false
    }

    internal fun startAutoFill() {
        if (!autoFillEnabled) {
            return
        }
        // Quick loading waits for initialization here, even though checkAndTryQuickLoad itself
        // allows backups that have a platformAppId.
        if (hasInitialized) {
            checkAndTryQuickLoad()
        }
        this.checkAdLoadedStatus()
    }

    private fun checkAdLoadedStatus() {
        // Without a network connection nothing is scheduled, unless the config says to ignore
        // network status.
        if (!requestIgnoreNetworkStatus && !AppManager.isNetworkAvailable()) {
            return
        }
        // Runs after every load, failed load and close, so refilling stops once maxFillCount
        // waterfalls are ready and resumes when a show frees a slot.
        if (allAdWaterfallList.isEmpty() || this.getFillCount() >= this.maxFillCount) {
            return
        }

        this.checkAndTryBackupWaterfall()
        this.checkAndTryOptimizeWaterfall()
    }

    private fun checkAndTryBackupWaterfall(): Boolean {
        // An empty backup list also returns here, since 0 >= 0.
        if (getBackupFillCount() >= backupAdWaterfallList.size) {
            return false
        }
        var hasSchedule = false
        for (backupWaterfall in backupAdWaterfallList) {
            if (backupWaterfall.isReady()) {
                continue
            }
            this.autofillWaterfall(backupWaterfall)
            hasSchedule = true
        }
        return hasSchedule
    }

    private fun checkAndTryOptimizeWaterfall() {
        // The fill count is checked again because the backup step above only schedules loads; it
        // does not finish them.
        if (mainAdWaterfallList.isEmpty() || !autoFillOptimizeEnabled || this.getFillCount() >= this.maxFillCount) {
            return
        }
        for ((index, mainWaterfall) in mainAdWaterfallList.withIndex()) {
            if (mainWaterfall.isReady()) {
                continue
            }
            // The stagger uses each waterfall's position in the whole main list, skipped ready
            // ones included: index 2 is posted at 10000 ms, and autofillWaterfall then adds its
            // own delay, for example 2000 ms more on a first try.
            mainHandler.postDelayed({
                this.autofillWaterfall(mainWaterfall)
            }, index * OPTIMIZE_WAIT_TIME_MILLIS_MIN)
        }
    }

    private fun autofillWaterfall(adsWaterfall: WSAdsWaterfall) {
        // A waterfall that has failed before waits for its retry interval; otherwise it waits the
        // default 2000 ms.
        if (adsWaterfall.failedCount > 0) {
            preloadWaterfallDelayed(adsWaterfall, "retry", getRetryInterval(adsWaterfall))
        } else {
            preloadWaterfallDelayed(adsWaterfall, "autofill", AUTO_FILL_DEFAULT_DELAY_MILLIS)
        }
    }

    private fun getRetryInterval(adsWaterfall: WSAdsWaterfall): Long {
        // The tag's own list is used first, then the main list. If neither list is configured, or
        // the chosen list is empty, the wait is a flat 5 minutes.
        val targetInterval = when (adsWaterfall.tag) {
            "main" -> mainWaterfallRetryIntervalMillis
            "backup" -> backupWaterfallRetryIntervalMillis
            else -> mainWaterfallRetryIntervalMillis
        } ?: mainWaterfallRetryIntervalMillis ?: return RETRY_MAX_COUNT_INTERVAL_MILLIS

        // Example: a main list [5000, 10000, 30000]. One failure waits 5000 ms, two failures wait
        // 10000, five failures use min(4, 2) = 2 and wait 30000, and ten or more failures wait
        // max(300000, 30000) = 300000 ms.
        return if (targetInterval.isEmpty()) {
            RETRY_MAX_COUNT_INTERVAL_MILLIS
        } else if (adsWaterfall.failedCount >= RETRY_MAX_COUNT) {
            max(RETRY_MAX_COUNT_INTERVAL_MILLIS, targetInterval.last())
        } else {
            val index = max(0, adsWaterfall.failedCount - 1)
            val i = min(index, targetInterval.size - 1)
            targetInterval[i]
        }
    }

    private fun preloadWaterfallDelayed(adsWaterfall: WSAdsWaterfall, reason: String, delay: Long = 0) {
        mainHandler.postDelayed({
            // 双重保险
            if (getFillCount() >= this.maxFillCount) {
                return@postDelayed
            }

            // 距上次加载不足延迟时间则跳过
            val lastLoadAdTime = lastLoadAdTimeMap[adsWaterfall.adUnitId]
            // Milliseconds times one million gives nanoseconds, to match System.nanoTime. Since
            // the task runs only after the delay, it skips only when another load for this unit
            // was recorded during the wait. This removes duplicates from the repeated posts made
            // by refill checks. With no recorded load, the stored time counts as 0.
            if ((System.nanoTime() - (lastLoadAdTime ?: 0L)) < (delay * 1000) * 1000) {
                return@postDelayed
            }

            // 重新Load
            adsWaterfall.loadAd(
                makeTuByPreloadReason(adsWaterfall.tag, adsWaterfall.adType, reason),
                true,
                reason,
                JSONObject()
            )
            // Recording the time here lets other pending tasks for the same unit skip themselves.
            lastLoadAdTimeMap[adsWaterfall.adUnitId] = System.nanoTime()
        }, delay)
    }

    private fun makeTuByPreloadReason(waterfallTag: String?, adType: ADType, reason: String): String {
        // For tag "backup" and reason "retry" the result is "tu_preload_backup_retry_" followed by
        // the first character of adType's string form; a null tag leaves that segment empty.
        return "tu_preload_" + (waterfallTag ?: "") + "_" + reason + "_" + adType.toString().take(1)
    }
    // endregion

    // region 广告事件监听器
    override fun onAdLoaded(adInfo: AdInfo) {
        this.adsListener?.onAdLoaded(adInfo)
        // Posted rather than called directly, so the refill check runs on the main thread after
        // the forwarding listener returns.
        mainHandler.post {
            this.checkAdLoadedStatus()
        }
    }

    override fun onAdLoadFailed(adInfo: AdInfo) {
        this.adsListener?.onAdLoadFailed(adInfo)
        mainHandler.post {
            this.checkAdLoadedStatus()
        }
    }

    override fun onAdShown(adInfo: AdInfo) {
        // Showing alone does not trigger a refill; the refill check runs when the ad closes.
        this.adsListener?.onAdShown(adInfo)
    }

    override fun onAdShowFailed(adInfo: AdInfo) {
        this.adsListener?.onAdShowFailed(adInfo)
    }

    override fun onAdClosed(adInfo: AdInfo) {
        this.adsListener?.onAdClosed(adInfo)
        mainHandler.post {
            this.checkAdLoadedStatus()
        }
    }

    override fun onAdClicked(adInfo: AdInfo) {
        this.adsListener?.onAdClicked(adInfo)
    }

    override fun onUserRewarded(adInfo: AdInfo) {
        this.adsListener?.onUserRewarded(adInfo)
    }
    // endregion

    companion object {
        /** Debug 模式 */
        const val DEBUG = false

        /** 最大请求数 */
        const val MAX_REQUEST_COUNT = 99

        /** 最少填充数 */
        const val FILL_COUNT_MIN = 2

        /** 瀑布流配置前缀 */
        private const val WATERFALL_LIST_PREFIX = "waterfall_list_"

        /** 主瀑布流标识 */
        private const val WATERFALL_NAME_MAIN = "main"

        /** 备用瀑布流标识 */
        private const val WATERFALL_NAME_BACKUP = "backup"

        /** 混合中介名称 */
        private const val WS_MEDIATION_NAME = "WS"

        /** 重试最大次数 */
        private const val RETRY_MAX_COUNT = 10

        /** 重试最大间隔 */
        private const val RETRY_MAX_COUNT_INTERVAL_MILLIS = 5 * 60 * 1000L

        /** 重新填充等待时间 */
        private const val WATERFALL_DELAY_MILLIS = 5000L

        /** 自动填充优化等待时间 */
        @Suppress("SpellCheckingInspection")
        private const val OPTIMIZE_WAIT_TIME_MILLIS_MIN = 5000L

        /** 自动填充等待时间 */
        @Suppress("SpellCheckingInspection")
        private const val AUTO_FILL_DEFAULT_DELAY_MILLIS = 2000L

        /** PID请求间隔时间 */
        private const val PID_REQUEST_INTERVAL_MILLIS = 2000L

        /** 备用瀑布流开启等待最小间隔时间 */
        private const val BACKUP_WAIT_TIME_MILLIS_MIN = 1000L
    }
}
