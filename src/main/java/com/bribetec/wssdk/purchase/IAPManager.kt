/*
 * Wraps the Play Billing client in one object that loads product details, launches purchases,
 * sends each bought order to a backend for verification with growing retry delays, and later
 * acknowledges or consumes it. Purchases arrive through the billing listener,
 * handleItemAlreadyOwned or restorePurchase, pass through handlePurchase into
 * purchaseInfoMapToVerify and purchaseInfoMapToAck, and their results reach InternalIAPListener as
 * IapPurchaseInfo lists. Pending verifications, verified subscriptions and orders the server
 * rejected are stored as JSON through Settings, so they survive restarts. queryGoods,
 * startPurchase and restorePurchase do nothing useful until onInitialized has set the initialized
 * flag, and verification results and retries run through the main-thread handler.
 */
package com.bribetec.wssdk.purchase

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.bribetec.wssdk.base.AppManager
import com.bribetec.wssdk.base.ConfigManager
import com.bribetec.wssdk.base.HttpClient
import com.bribetec.wssdk.base.Settings
import com.bribetec.wssdk.base.Settings.ID
import com.bribetec.wssdk.thinkingdata.SamplingHandler
import com.bribetec.wssdk.thinkingdata.ThinkingDataManager
import com.bribetec.wssdk.ws
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.jvm.internal.Ref

internal object IAPManager {
    /**
     * Cap on totalRetryCount for verification. Once an order reaches it, onVerifyResponse stops
     * scheduling retries and drops the order from the pending map, even if the server never gave a
     * final answer.
     */
    private const val RETRY_MAX_COUNT = 20

    /**
     * Set by onInitialized. It gates queryGoods, startPurchase and restorePurchase, and init uses
     * it to decide whether a new BillingClient has to be built.
     */
    private var initialized = false

    /**
     * Base delay for reconnect attempts; retryInit multiplies it by the square of the attempt
     * count.
     */
    private const val RETRY_INTERVAL_MILLS_INIT = 1000L * 5
    /**
     * Counts attempts since the last successful connection. onInitialized resets it to zero, so a
     * later disconnect starts again at the shortest delay.
     */
    private var retryInitCount = 0

    /**
     * Base delay for verification retries; startRetryVerifyDelayed scales it by the square of
     * curRetryCount.
     */
    private const val RETRY_INTERVAL_MILLS_VERIFY = 1000L * 10

    // delay after initialization before all stored purchases are verified again
    private const val RETRY_INTERVAL_MILLS_INIT_VERIFY_ALL = 1000L * 20

    /**
     * Debounce window for savePurchaseInfoDelay. Several retry results that land inside this
     * window lead to a single write.
     */
    private const val RETRY_INTERVAL_MILLS_SAVE = 1000L * 10

    /**
     * Built by init and reused afterwards. Any call that reads it before init has run throws,
     * because the lateinit property is still uninitialized.
     */
    private lateinit var billingClient: BillingClient

    private const val PAYLOAD_MAX_LENGTH = 64

    /**
     * Only switches on extra per-purchase log lines in restore and subscription handling; it does
     * not change behaviour.
     */
    internal var DEBUG = false

    /**
     * Callbacks toward the SDK layer. onPurchasesUpdated can fire more than once for the same
     * order: once when a new purchase arrives, and again after each verification answer.
     */
    internal interface InternalIAPListener {
        fun onInitialized()
        fun onPurchasesUpdated(
            result: Int,
            purchaseInfoList: List<IapPurchaseInfo>?,
            isRestore: Boolean
        )

        fun onSubsStatus(result: Int, purchaseInfoList: List<IapPurchaseInfo>)
        fun onQueryGoods(result: Int, productInfoList: List<IapProductInfo>?)
    }

    /**
     * Holds a single listener; setInternalIapListener replaces any earlier one.
     */
    internal var internalIapListener: InternalIAPListener? = null
        private set

    /**
     * Handler on the main looper. Verification results, verify retries, reconnects and debounced
     * saves are all posted through it, so that work runs on the main thread.
     */
    internal var mainHandler = Handler(Looper.getMainLooper())

    /**
     * One shared instance, so removeCallbacks can find and cancel a pending save. run also removes
     * any duplicate posting of itself before it writes.
     */
    object SaveRunnable : Runnable {
        override fun run() {
            mainHandler.removeCallbacks(this)
            savePurchaseInfo()
        }
    }

    private var savePurchaseInfoRunnable = SaveRunnable

    /**
     * productId to product info. startPurchase checks it first, and a hit lets the purchase skip
     * the details query.
     */
    internal val productInfoMap = HashMap<String, IapProductInfo>()
    /**
     * productId to the ProductDetails from the latest successful queryGoods. handlePurchase and
     * restore look details up here to attach them to an order.
     */
    private val productDetailsMap = HashMap<String, ProductDetails>()

    // <orderId> purchases waiting for verification / acknowledgement
    private val purchaseInfoMapToVerify = HashMap<String, InternalPurchaseInfo>()
    /**
     * orderId to purchases that finishPurchase may still act on. Entries are added only for
     * unacknowledged purchases, and an existing entry for the same orderId is kept.
     */
    private val purchaseInfoMapToAck = HashMap<String, InternalPurchaseInfo>()

    // <productId> verified subscriptions, used to tell their expired time
    internal val purchaseInfoMapSubs = HashMap<String, InternalPurchaseInfo>()

    // <productId, developerPayload>
    private val developerPayloadMap = HashMap<String, String>()

    // purchases already reported during the current restore
    private val restorePurchaseToNotifyList = ArrayList<Purchase>()

    /**
     * FIFO queues for acknowledge and consume calls. The head element is the request in flight,
     * and only the add that makes the size 1 starts work, so at most one request of each kind runs
     * at a time.
     */
    private val productInfoAckList = ArrayList<InternalPurchaseInfo>()
    private val productInfoConsumeList = ArrayList<InternalPurchaseInfo>()

    /**
     * Each flag is true while the matching restore query is outstanding. restorePurchase refuses
     * to start while either is set, and the empty-result report waits until both are false.
     */
    private var restoreInappRunning = false
    private var restoreSubsRunning = false

    private const val VERIFY_BEFORE_REWARD = true

    /**
     * Receives purchases from launched billing flows; these are always handled as non-restore.
     */
    private val purchasesUpdatedListener: PurchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            onPurchaseUpdated(billingResult, purchases, false)
        }

    /**
     * Routes one billing update. With OK and a list, each purchase goes to handlePurchase, which
     * reports it itself. ITEM_ALREADY_OWNED is delegated. Every other code, and OK with a null or
     * empty list, ends in a direct report built here. Example: USER_CANCELED with a null list
     * reports USER_CANCELED with an empty list, and OK with an empty list reports OK with an empty
     * list.
     */
    private fun onPurchaseUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?,
        isRestore: Boolean
    ) {
        Log.i(
            ws.TAG,
            "IAP.purchasesUpdatedListener: billingResult=[$billingResult], purchases=[$purchases]"
        )
        var hasPurchase = false
        if (billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase, isRestore)
                hasPurchase = true
            }
        } else if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
            // reported below as a failed update
        } else if (billingResult.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
            // handleItemAlreadyOwned reports the result itself
            handleItemAlreadyOwned()
            hasPurchase = true
        }

        // Failure report: each purchase becomes a bare IapPurchaseInfo whose state comes from the
        // billing result. errorCode is 0, and orderId is empty when the purchase has none.
        if (!hasPurchase) {
            val list = ArrayList<IapPurchaseInfo>()
            if (purchases != null) {
                for (purchase in purchases) {
                    val purchaseInfo = IapPurchaseInfo()
                    // A purchase without product ids is reported with an empty productId instead
                    // of failing.
                    purchaseInfo.productId =
                        if (purchase.products.isNotEmpty()) purchase.products[0] else ""
                    purchaseInfo.quantity = purchase.quantity
                    purchaseInfo.orderId = purchase.orderId ?: ""
                    purchaseInfo.errorCode = 0
                    purchaseInfo.isRestore = isRestore
                    purchaseInfo.updatePurchaseState(billingResult, 0)
                    list.add(purchaseInfo)
                }
            }
            internalIapListener?.onPurchasesUpdated(billingResult.responseCode, list, isRestore)
        }
    }

    /**
     * Recovers an INAPP purchase that blocks a new purchase of the same product. Any purchase that
     * is PURCHASED but not acknowledged goes through handlePurchase again as a new, non-restore
     * purchase. If the query fails or finds no such purchase, the listener receives
     * ITEM_ALREADY_OWNED with a null list.
     */
    private fun handleItemAlreadyOwned() {
        Log.i(ws.TAG, "IAP.handleItemAlreadyOwned: querying unconsumed purchases")

        // purchased but not yet acknowledged purchases are handled again
        var hasPurchase = false
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        ) { billingResult, purchases ->
            Log.i(
                ws.TAG,
                "IAP.handleItemAlreadyOwned: billingResult=[${billingResult.toString()}] size=[${purchases.size}]"
            )
            if (billingResult.responseCode == BillingResponseCode.OK) {
                for (purchase in purchases) {
                    // Pending purchases and purchases already acknowledged are ignored here.
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                        Log.i(
                            ws.TAG,
                            "IAP.handleItemAlreadyOwned: recovering orderId=[${purchase.orderId}] product=[${purchase.products}]"
                        )
                        handlePurchase(purchase, false)
                        hasPurchase = true
                    }
                }
            }

            if (!hasPurchase) {
                Log.w(
                    ws.TAG,
                    "IAP.handleItemAlreadyOwned: no unconsumed purchases found"
                )
                internalIapListener?.onPurchasesUpdated(
                    BillingResponseCode.ITEM_ALREADY_OWNED,
                    null,
                    false
                )
            }
        }
    }

    /**
     * Builds the client only while not initialized, so a second call after success reuses the
     * existing client and just starts a new connection. Pending purchases are enabled for one-time
     * products only. InitBillingListener receives the connection outcome.
     */
    fun init(context: Context) {
        Log.i(ws.TAG, "IAP.init")
        if (!isInitialized()) {
            billingClient =
                BillingClient.newBuilder(context)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build()
                    )
                    .build()
        }
        billingClient.startConnection(InitBillingListener(context))
    }

    /**
     * Reconnects with a delay that grows with the square of the count: the first retry waits 5 s,
     * the second 20 s, the third 45 s. Only onInitialized resets the count.
     */
    internal fun retryInit(context: Context) {
        retryInitCount++
        mainHandler.postDelayed(
            { init(context) },
            RETRY_INTERVAL_MILLS_INIT * retryInitCount * retryInitCount
        )
    }

    fun isInitialized(): Boolean {
        return initialized
    }

    /**
     * Order matters here. The stored verify and subscription maps are loaded before
     * queryCurrentPurchase, because building each reported purchase reads purchaseInfoMapToVerify
     * for its payload. Loading replaces the in-memory maps with the stored copies. A full verify
     * retry is scheduled 20 s later, and only then is the listener told that initialization
     * finished.
     */
    fun onInitialized() {
        initialized = true
        retryInitCount = 0
        loadPurchaseInfo()
        loadPurchaseInfoSubs()
        queryCurrentPurchase()
        mainHandler.postDelayed(
            { retryVerifyAll() },
            RETRY_INTERVAL_MILLS_INIT_VERIFY_ALL
        )
        internalIapListener?.onInitialized()
    }

    /**
     * The onInitialized replay is posted to the main thread and checks the flag only when it runs.
     * A listener attached after initialization therefore still gets the callback, while one
     * attached earlier waits for onInitialized.
     */
    internal fun setInternalIapListener(listener: InternalIAPListener) {
        internalIapListener = listener
        mainHandler.post {
            if (isInitialized()) {
                listener.onInitialized()
            }
        }
    }

    /**
     * Public adapter that forwards only onQueryGoods to the given listener. With a null listener
     * the query still runs, and its effect is to fill productDetailsMap.
     */
    fun queryGoods(
        inappProductIds: List<String>,
        subsProductIds: List<String>,
        listener: InternalIAPListener?
    ) {
        queryGoods(
            inappProductIds,
            subsProductIds,
            object : InternalQueryGoodsListener {
                override fun onQueryGoods(
                    result: Int,
                    productInfoList: List<IapProductInfo>?
                ) {
                    listener?.onQueryGoods(result, productInfoList)
                }
            })
    }

    /**
     * Queries INAPP and SUBS ids in two parallel requests and calls the listener when the second
     * one finishes, with the combined details. Each callback sets its own done flag and checks the
     * other, so with both lists present the report carries the response code of the request that
     * finished last. With neither list given, both flags stay true and OK with an empty list is
     * reported at once. When not initialized, the listener gets SERVICE_UNAVAILABLE and null.
     */
    private fun queryGoods(
        inappProductIds: List<String>,
        subsProductIds: List<String>,
        listener: InternalQueryGoodsListener?
    ) {
        if (!isInitialized()) {
            listener?.onQueryGoods(BillingResponseCode.SERVICE_UNAVAILABLE, null)
            return
        }
        Log.d(
            ws.TAG,
            "IAP.queryGoods inapp=[${inappProductIds}] subs=[${subsProductIds}]"
        )
        var isInAppDone = true
        var isSubsDone = true
        val list = ArrayList<ProductDetails>()

        // Clearing the flag before the async call makes the final check below skip the immediate
        // empty report.
        if (inappProductIds.isNotEmpty()) {
            isInAppDone = false
            val queryProductDetailsParams: QueryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                    .setProductList(
                        inappProductIds
                            .map { productId: String ->
                                QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productId)
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build()
                            }
                    )
                    .build()

            // run when billingClient.queryProductDetailsAsync is done
            billingClient.queryProductDetailsAsync(queryProductDetailsParams)
            { billingResult: BillingResult, productDetailsQueryResult: QueryProductDetailsResult ->
                val productDetailsList = productDetailsQueryResult.productDetailsList
                Log.i(
                    ws.TAG,
                    "IAP.productDetailsListener: billingResult=[${billingResult.toString()}], size=[${productDetailsList.size}]"
                )
                // Only an OK result updates the details cache, but the returned list is added to
                // the combined result either way.
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    for (productDetails in productDetailsList) {
                        Log.i(
                            ws.TAG,
                            "IAP.  productId=[${productDetails.productId}] productDetails=[${productDetails}]"
                        )
                        productDetailsMap[productDetails.productId] = productDetails
                    }
                }

                isInAppDone = true
                // Shared accumulator for both callbacks; the later callback reads it when it
                // reports.
                list.addAll(productDetailsList)
                if (isSubsDone && listener != null) {
                    listener.onQueryGoods(
                        billingResult.responseCode,
                        list.map { pd: ProductDetails -> IapProductInfo(pd) }
                    )
                }
            }
        }
        if (subsProductIds.isNotEmpty()) {
            isSubsDone = false
            val queryProductDetailsParams: QueryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                    .setProductList(
                        subsProductIds
                            .map { productId: String ->
                                QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productId)
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build()
                            }
                    )
                    .build()

            // run when billingClient.queryProductDetailsAsync is done
            billingClient.queryProductDetailsAsync(queryProductDetailsParams)
            { billingResult: BillingResult, productDetailsQueryResult: QueryProductDetailsResult ->
                val productDetailsList = productDetailsQueryResult.productDetailsList
                Log.i(
                    ws.TAG,
                    "IAP.productDetailsListener: billingResult=[${billingResult.toString()}], size=[${productDetailsList.size}]"
                )
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    for (productDetails in productDetailsList) {
                        Log.i(
                            ws.TAG,
                            "IAP.  productId=[${productDetails.productId}] productDetails=[${productDetails}]"
                        )
                        productDetailsMap[productDetails.productId] = productDetails
                    }
                }

                isSubsDone = true
                list.addAll(productDetailsList)
                if (isInAppDone && listener != null) {
                    listener.onQueryGoods(
                        billingResult.responseCode,
                        list.map { pd: ProductDetails -> IapProductInfo(pd) }
                    )
                }
            }
        }
        if (isInAppDone && isSubsDone) {
            listener?.onQueryGoods(BillingResponseCode.OK, emptyList())
        }
    }

    /**
     * Reports every current purchase of both types to the listener as a restore with code OK. The
     * billing result code of each query is not checked. INAPP and SUBS arrive in two separate
     * onPurchasesUpdated calls, in whichever order the queries finish.
     */
    fun queryCurrentPurchase() {
        Log.d(ws.TAG, "IAP.queryCurrentPurchase")
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        ) { _, purchases ->
            val list = ArrayList<IapPurchaseInfo>()
            for (purchase in purchases) {
                val purchaseInfo = buildIapPurchaseInfo(purchase, BillingClient.ProductType.INAPP)
                list.add(purchaseInfo)
            }
            Log.d(
                ws.TAG,
                "IAP.queryCurrentPurchase.inapp.response size=[${list.size}]"
            )
            internalIapListener?.onPurchasesUpdated(BillingResponseCode.OK, list, true)
        }
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        ) { _, purchases ->
            val list = ArrayList<IapPurchaseInfo>()
            for (purchase in purchases) {
                val purchaseInfo = buildIapPurchaseInfo(purchase, BillingClient.ProductType.SUBS)
                list.add(purchaseInfo)
            }
            Log.d(
                ws.TAG,
                "IAP.queryCurrentPurchase.subs.response size=[${list.size}]"
            )
            internalIapListener?.onPurchasesUpdated(BillingResponseCode.OK, list, true)
        }
    }

    private fun buildIapPurchaseInfo(
        purchase: Purchase,
        productType: String
    ): IapPurchaseInfo {
        val iapPurchaseInfo = IapPurchaseInfo()
        iapPurchaseInfo.productId = purchase.products[0]
        iapPurchaseInfo.productType = productType
        iapPurchaseInfo.quantity = purchase.quantity
        iapPurchaseInfo.orderId = purchase.orderId ?: ""
        iapPurchaseInfo.isRestore = true
        iapPurchaseInfo.purchaseTime = purchase.purchaseTime
        iapPurchaseInfo.verifyState = ws.PurchaseVerifyState.NOT_START
        iapPurchaseInfo.updatePurchaseState(
            BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(),
            purchase.purchaseState
        )

        iapPurchaseInfo.purchaseToken = purchase.purchaseToken

        var payload = ""

        if (purchaseInfoMapToVerify.containsKey(purchase.orderId)) {
            // read from the stored purchase info
            payload = purchaseInfoMapToVerify[purchase.orderId]?.developerPayload ?: ""
        } else {
            // use cache map
            if (developerPayloadMap.containsKey(iapPurchaseInfo.productId)) {
                payload = developerPayloadMap[iapPurchaseInfo.productId] ?: ""
            } else {
                // read from the purchase itself
                payload = purchase.accountIdentifiers?.obfuscatedProfileId ?: ""
            }
        }
        iapPurchaseInfo.developerPayload = payload
        return iapPurchaseInfo
    }

    /**
     * Launches a purchase. Nothing happens while not initialized or when there is no current
     * activity. A product found in productInfoMap is bought at once; otherwise its details are
     * queried first and StartPurchaseQueryListener receives them. A productType other than INAPP
     * or SUBS leaves both query lists empty, so the query reports OK with no products.
     */
    fun startPurchase(productId: String, productType: String, developerPayload: String?) {
        if (!isInitialized()) {
            return
        }
        Log.d(
            ws.TAG,
            "IAP.startPurchase productId=[$productId] type=[$productType] payload=[$developerPayload]"
        )

        val activity = AppManager.getCurrentActivity() ?: run {
            Log.w(ws.TAG, "xxx --- startPurchase activity is null")
            return
        }

        if (productInfoMap.containsKey(productId)) {
            startPurchase(productInfoMap[productId]!!, activity, developerPayload)
        } else {
            val listInApp = ArrayList<String>()
            val listSubs = ArrayList<String>()
            if (productType == BillingClient.ProductType.INAPP) {
                listInApp.add(productId)
            } else if (productType == BillingClient.ProductType.SUBS) {
                listSubs.add(productId)
            }
            queryGoods(listInApp, listSubs, StartPurchaseQueryListener(productId, activity, developerPayload))
        }
    }

    internal fun startPurchase(
        productInfo: IapProductInfo,
        activity: Activity,
        payload: String?
    ) {
        Log.d(
            ws.TAG,
            "IAP.startPurchaseInternal productId=[" + productInfo.productId + "] type=[" + productInfo.productType + "]"
        )

        // cache the payload before the billing flow starts
        developerPayloadMap[productInfo.productId] = payload ?: ""

        var productDetailsParams: ProductDetailsParams? = null

        val isInAppProduct = productInfo.productType == BillingClient.ProductType.INAPP
        if (isInAppProduct) {
            productDetailsParams =
                ProductDetailsParams.newBuilder()
                    .setProductDetails(productInfo.productDetails)
                    .build()
        } else if (productInfo.productType == BillingClient.ProductType.SUBS) {
            if (productInfo.productDetails.getSubscriptionOfferDetails()
                    .isNullOrEmpty()
            ) {
                Log.w(ws.TAG, "xxx --- startPurchaseInternal subscriptionOfferDetails is null")
                return
            }

            // the first subscription offer is used
            productDetailsParams =
                ProductDetailsParams.newBuilder()
                    .setProductDetails(productInfo.productDetails)
                    .setOfferToken(
                        productInfo.productDetails
                            .getSubscriptionOfferDetails()!![0]
                            .offerToken
                    )
                    .build()
        }
        val productDetailsParamsList = listOf(productDetailsParams)

        // The account id is the stored analytics distinct id. When that is blank, each call uses a
        // fresh random UUID, so such purchases share no account id.
        val distinctID = Settings.getString(ID.TD_DISTINCT_ID.toString())
        val obfuscatedAccountId = if (distinctID.isBlank()) {
            UUID.randomUUID().toString()
        } else {
            distinctID
        }

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .setIsOfferPersonalized(true)
            .setObfuscatedAccountId(obfuscatedAccountId)
            .setObfuscatedProfileId(getValidDeveloperPayload(payload))
            .build()

        // Launch the billing flow
        val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)
        Log.i(ws.TAG, "IAP.startPurchaseInternal: billingResult=[$billingResult]")
    }

    /**
     * Returns null as an empty string and any payload of up to 64 characters unchanged. A longer
     * payload must be a JSON object: it is reduced to an object holding only its vid field, and if
     * that still exceeds 64 characters, to the bare vid cut to 64. Example: an 80-character
     * payload whose vid has 60 characters gives a 70-character object, which is too long, so the
     * 60-character vid itself is returned. Input that does not parse as a JSON object reaches the
     * catch and yields an empty string.
     */
    private fun getValidDeveloperPayload(developerPayload: String?): String {
        if (developerPayload == null) {
            return ""
        }

        if (developerPayload.length <= PAYLOAD_MAX_LENGTH) {
            return developerPayload
        }

        var newPayload = ""
        try {
            // too long: keep only the "vid" field, or the vid itself
            var vid = ""
            vid = JSONObject(developerPayload).optString("vid", "")
            newPayload = JSONObject().apply {
                put("vid", vid)
            }.toString()

            if (newPayload.length > PAYLOAD_MAX_LENGTH) {
                if (vid.length > PAYLOAD_MAX_LENGTH) {
                    vid = vid.substring(0, PAYLOAD_MAX_LENGTH)
                }
                newPayload = vid
            }
            Log.d(ws.TAG, "IAP.getValidDeveloperPayload newPayload=[$newPayload]")
        } catch (e: Exception) {
            Log.w(
                ws.TAG,
                "IAP.setDeveloperPayload e=[$e] developerPayload=[$developerPayload]"
            )
        }
        return newPayload
    }

    /**
     * Entry point for every confirmed purchase. Purchases with no products, not in PURCHASED
     * state, or whose orderId is recorded as rejected by the server are dropped without a report.
     * Otherwise a fresh InternalPurchaseInfo with a random id replaces any entry for that orderId
     * in the verify map and is saved at once, so the order stays on disk even if the process ends
     * before verification. Purchases with a null orderId all map to the same key.
     */
    internal fun handlePurchase(purchase: Purchase, isRestore: Boolean) {
        if (purchase.products.size == 0) {
            return
        }
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return
        }

        val orderId = purchase.orderId ?: ""

        if (isOrderHasVerifiedInvalid(orderId)) {
            return
        }

        val purchaseInfoId = UUID.randomUUID().toString()
        // Details are looked up for the first product only. They are null when queryGoods has not
        // loaded that product.
        val productDetails = productDetailsMap[purchase.products[0]]
        val purchaseInfo = InternalPurchaseInfo(purchaseInfoId, purchase, productDetails)
        purchaseInfo.responseCode = BillingResult.newBuilder()
            .setResponseCode(BillingResponseCode.OK)
            .build()
        purchaseInfo.isRestore = isRestore

        var payload = ""

        if (purchaseInfoMapToVerify.containsKey(orderId)) {
            // read from the stored purchase info
            payload = purchaseInfoMapToVerify[orderId]?.developerPayload ?: ""
        } else {
            // use cache map
            if (developerPayloadMap.containsKey(purchaseInfo.productId)) {
                payload = developerPayloadMap[purchaseInfo.productId] ?: ""
            } else {
                // use obfuscatedProfileId
                payload = purchase.accountIdentifiers?.obfuscatedProfileId ?: ""
            }
            payload = payload.toString()
        }
        if (payload.isNotBlank()) {
            purchaseInfo.setPayload(payload)
        }

        // add to verify list
        purchaseInfoMapToVerify[orderId] = purchaseInfo
        savePurchaseInfo()

        // Only unacknowledged purchases become finishable. A purchase that is already acknowledged
        // is still verified, but finishPurchase finds it only if an earlier call added it.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            // add to Ack list
            if (!purchaseInfoMapToAck.containsKey(orderId)) {
                purchaseInfoMapToAck[orderId] = purchaseInfo
            }
        }

        handlePurchase(purchaseInfo) // must be after purchaseInfoMapToAck[orderId] = purchaseInfo
    }

    /**
     * For a purchased entry, logs an analytics event and starts server verification. Any other
     * state goes straight to onVerifyResponse as a retryable failure with code -1. A non-restore
     * purchase is also reported to the listener right away, before verification answers, so
     * callers see it first with its initial verify state and again with the outcome.
     */
    private fun handlePurchase(purchaseInfo: InternalPurchaseInfo) {
        if (purchaseInfo.productId.isEmpty()) {
            return
        }
        Log.i(
            ws.TAG,
            "IAP.handlePurchase orderId=[${purchaseInfo.orderId}] state=[${purchaseInfo.purchaseState} ${purchaseInfo.isAcknowledged}] product=[${purchaseInfo.productIdList}]"
        )
        if (purchaseInfo.purchaseState == Purchase.PurchaseState.PURCHASED) {
            ThinkingDataManager.trackInternalEvent(
                "ws_app_iap_purchase",
                purchaseInfo.buildTDData()
            )
            verifyPurchase(purchaseInfo)
        } else {
            // state fail
            val data = purchaseInfo.buildTDData()
            data.put("fail_main_reason", "state_not_purchased")
            onVerifyResponse(purchaseInfo, false, true, -1, data)
        }
        if (!purchaseInfo.isRestore) {
            internalIapListener?.onPurchasesUpdated(
                BillingResponseCode.OK,
                listOf(purchaseInfo.buildExternalPurchaseInfo()),
                purchaseInfo.isRestore
            )
        }
    }

    /**
     * Sends the verify request unless the order has already been rejected. isVerifying stays true
     * until onVerifyResponse clears it. The Ref holders are shared with VerifyPurchaseCallback,
     * and shouldRetry starts out true.
     */
    private fun verifyPurchase(purchaseInfo: InternalPurchaseInfo) {
        if (isOrderHasVerifiedInvalid(purchaseInfo.orderId)) {
            purchaseInfo.isVerifying = false
            return
        }
        val dataToVerify = purchaseInfo.buildVerifyData()
        val tdData = purchaseInfo.buildTDData()
        Log.d("ws", "IAP.verify orderId=[${purchaseInfo.orderId}]")
        purchaseInfo.isVerifying = true
        val verifyErrorCode = Ref.IntRef()
        val isValid = Ref.BooleanRef()
        val shouldRetry = Ref.BooleanRef().apply { element = true }
        HttpClient.send(
            "/purchase/google/transaction/verify",
            dataToVerify,
            VerifyPurchaseCallback(tdData, purchaseInfo, isValid, shouldRetry, verifyErrorCode)
        )
    }

    /**
     * Handles one verification outcome. The reported verify state is VERIFIED on success, FAILED
     * for server code 74003, REQUEST_ERROR for code 0 and NOT_START for any other code. Code 74003
     * also records the order as rejected, so later handlePurchase and verifyPurchase calls skip
     * it. The listener always receives the updated info.
     */
    internal fun onVerifyResponse(
        purchaseInfo: InternalPurchaseInfo,
        verifyResult: Boolean,
        shouldRetry: Boolean,
        verifyErrorCode: Int,
        tdData: JSONObject
    ) {
        Log.d(
            "ws",
            "iap.onVerifyResponse result=[$verifyResult] shouldRetry=[$shouldRetry] data=[$tdData]"
        )
        purchaseInfo.isVerifying = false // must be reset before the retry is scheduled

        // Posting keeps listener calls and map changes on the main thread, whatever thread calls
        // this method.
        mainHandler.post {
            val externalPurchaseInfo = purchaseInfo.buildExternalPurchaseInfo()
            externalPurchaseInfo.verifyState = if (verifyResult) {
                ws.PurchaseVerifyState.VERIFIED
            } else if (verifyErrorCode == 74003) {
                ws.PurchaseVerifyState.FAILED
            } else if (verifyErrorCode == 0) {
                ws.PurchaseVerifyState.REQUEST_ERROR
            } else {
                ws.PurchaseVerifyState.NOT_START
            }
            if (verifyErrorCode == 74003) {
                saveOrderHasVerifyInvalid(purchaseInfo.orderId)
            }

            if (verifyResult) {
                ThinkingDataManager.trackInternalOverWritableEvent(
                    "ws_app_iap_verify_success",
                    tdData,
                    purchaseInfo.orderId
                )
                // Success adds the user to the analytics sampling whitelist and marks the local
                // state PURCHASED.
                SamplingHandler.addCurrentUserToSamplingWhitelistByIapVerifySuccess()

                purchaseInfo.purchaseState =
                    Purchase.PurchaseState.PURCHASED // update the local purchase state
            } else {
                ThinkingDataManager.trackInternalEvent(
                    "ws_app_iap_verify_fail",
                    tdData
                )
            }

            internalIapListener?.onPurchasesUpdated(
                BillingResponseCode.OK,
                listOf(externalPurchaseInfo),
                purchaseInfo.isRestore
            )

            // Retry scheduling does not look at verifyResult; the caller's shouldRetry flag alone
            // decides, capped by totalRetryCount. Without a retry, the order leaves the verify map
            // and is saved immediately instead of through the debounce.
            if (shouldRetry && purchaseInfo.totalRetryCount < RETRY_MAX_COUNT) {
                startRetryVerifyDelayed(purchaseInfo)
                savePurchaseInfoDelay()
            } else {
                // remove purchase info from verify list
                purchaseInfoMapToVerify.remove(purchaseInfo.orderId)

                // A subscription entry is kept per productId only when its expiredTime is later
                // than the stored one. Example: stored 1000 and new 2000 means the new entry
                // replaces the old and is saved; a new 0 with nothing stored compares 0 > 0 and is
                // not kept.
                if (purchaseInfo.productType == BillingClient.ProductType.SUBS) {
                    val expiredTimeSaved =
                        purchaseInfoMapSubs[purchaseInfo.productId]?.expiredTime ?: 0L
                    if (purchaseInfo.expiredTime > expiredTimeSaved) {
                        Log.d(
                            "ws",
                            "iap.onVerifyResponse replace old subs: expiredTime - old=[$expiredTimeSaved] cur=[${purchaseInfo.expiredTime}]"
                        )
                        purchaseInfoMapSubs[purchaseInfo.productId] = purchaseInfo
                        savePurchaseInfoSubs()
                    }
                }

                savePurchaseInfo()
            }
        }
    }

    /**
     * Reports revenue and currency to Adjust under the configured purchase event token. Using the
     * orderId as deduplication id lets Adjust drop repeated events for the same order. It runs
     * after every acknowledge or consume response, whatever the result code.
     */
    private fun trackAdjustEvent(purchaseInfo: InternalPurchaseInfo) {
        val adjustEvent = AdjustEvent(ConfigManager.getString("adjust_event_token_purchase"))
        adjustEvent.setRevenue(purchaseInfo.revenue, purchaseInfo.currency)
        adjustEvent.setDeduplicationId(purchaseInfo.orderId)
        Adjust.trackEvent(adjustEvent)
        Log.i(
            ws.TAG,
            "Adjust.trackEvent: revenue=[${purchaseInfo.revenue}] price=[${purchaseInfo.price}] currency=[${purchaseInfo.currency}]"
        )
    }

    /**
     * Re-sends each pending entry that shouldVerify allows; onInitialized schedules this call 20 s
     * after initialization.
     */
    private fun retryVerifyAll() {
        for (purchaseInfo in purchaseInfoMapToVerify.values.filter { it.shouldVerify() }) {
            retryVerify(purchaseInfo)
        }
    }

    /**
     * Checked again here because a delayed post may run after the entry's state has changed since
     * it was scheduled.
     */
    private fun retryVerify(purchaseInfo: InternalPurchaseInfo) {
        if (!purchaseInfo.shouldVerify()) {
            return
        }
        Log.i(
            ws.TAG,
            "IAP.retryVerify orderId=[${purchaseInfo.orderId}]  count=[${purchaseInfo.curRetryCount}] total=[${purchaseInfo.totalRetryCount}]"
        )
        purchaseInfo.increaseRetryCount()
        verifyPurchase(purchaseInfo)
    }

    /**
     * The delay grows with the square of curRetryCount: a count of 2 waits 10 s × 2 × 2 = 40 s,
     * and a count of 3 waits 90 s. A count of 0 posts with no delay.
     */
    private fun startRetryVerifyDelayed(purchaseInfo: InternalPurchaseInfo) {
        if (!purchaseInfo.shouldVerify()) {
            return
        }
        mainHandler.postDelayed(
            { retryVerify(purchaseInfo) },
            RETRY_INTERVAL_MILLS_VERIFY * purchaseInfo.curRetryCount * purchaseInfo.curRetryCount
        )
    }

    /**
     * Cancels any pending save before posting a new one, so a burst of retry results ends in one
     * write 10 s after the last of them.
     */
    private fun savePurchaseInfoDelay() {
        mainHandler.removeCallbacks(savePurchaseInfoRunnable)
        mainHandler.postDelayed(savePurchaseInfoRunnable, RETRY_INTERVAL_MILLS_SAVE)
    }

    /**
     * Writes all pending verifications under IAP_PURCHASE_INFO as a JSON array of serialized
     * entries. The array is rebuilt from the map on each call, so removed orders disappear from
     * storage.
     */
    private fun savePurchaseInfo() {
        val jsonArray = JSONArray()
        for (purchaseInfo in purchaseInfoMapToVerify.values) {
            jsonArray.put(purchaseInfo.toJSONString())
        }
        val jsonStr = jsonArray.toString()
        Log.i(
            ws.TAG,
            "IAP.savePurchaseInfo: size=[${purchaseInfoMapToVerify.size}] str=[$jsonStr]"
        )
        Settings.edit().putString(ID.IAP_PURCHASE_INFO.toString(), jsonStr).apply()
    }

    /**
     * Replaces the in-memory verify map with the stored entries, keyed by orderId, so a later
     * duplicate orderId in the array overwrites an earlier one. Data that cannot be parsed is
     * logged and the stored value is cleared; entries read before the failure stay in the map.
     */
    private fun loadPurchaseInfo() {
        purchaseInfoMapToVerify.clear()
        val jsonStr = Settings.getString(ID.IAP_PURCHASE_INFO.toString())
        if (jsonStr.isEmpty()) {
            return
        }
        try {
            val jsonArray = JSONArray(jsonStr)
            Log.d(
                ws.TAG,
                "IAP.loadPurchaseInfo: size=[${jsonArray.length()}]"
            )
            for (i in 0 until jsonArray.length()) {
                val purchaseInfo = InternalPurchaseInfo.build(jsonArray[i].toString())
                purchaseInfoMapToVerify[purchaseInfo.orderId] = purchaseInfo
                Log.d(
                    ws.TAG,
                    "IAP.loadPurchaseInfo: orderId=[${purchaseInfo.orderId}] state=[${purchaseInfo.purchaseState}] info=[${purchaseInfo.toJSONString()}]"
                )
            }
        } catch (e: Exception) {
            Log.w(
                ws.TAG,
                "IAP.loadPurchaseInfo: e=[${e.message}] jsonStr=[$jsonStr]"
            )
            Settings.edit().putString(ID.IAP_PURCHASE_INFO.toString(), "").apply()
        }
    }

    /**
     * Uses the same format as savePurchaseInfo, for the per-product subscription map under
     * IAP_PURCHASE_INFO_SUBS.
     */
    internal fun savePurchaseInfoSubs() {
        val jsonArray = JSONArray()
        for (purchaseInfo in purchaseInfoMapSubs.values) {
            jsonArray.put(purchaseInfo.toJSONString())
        }
        val jsonStr = jsonArray.toString()
        Log.i(
            ws.TAG,
            "IAP.savePurchaseInfoSubs: size=[${purchaseInfoMapSubs.size}] str=[$jsonStr]"
        )
        Settings.edit().putString(ID.IAP_PURCHASE_INFO_SUBS.toString(), jsonStr).apply()
    }

    /**
     * Loads the subscription map keyed by productId. On a parse error the stored value is cleared,
     * and entries read so far are kept.
     */
    private fun loadPurchaseInfoSubs() {
        purchaseInfoMapSubs.clear()
        val jsonStr = Settings.getString(ID.IAP_PURCHASE_INFO_SUBS.toString())
        if (jsonStr.isEmpty()) {
            return
        }
        try {
            val jsonArray = JSONArray(jsonStr)
            Log.d(
                ws.TAG,
                "IAP.loadPurchaseInfoSubs: size=[${jsonArray.length()}]"
            )
            for (i in 0 until jsonArray.length()) {
                val purchaseInfo = InternalPurchaseInfo.build(jsonArray[i].toString())
                purchaseInfoMapSubs[purchaseInfo.productId] = purchaseInfo
                Log.d(
                    ws.TAG,
                    "IAP.loadPurchaseInfoSubs: productId=[${purchaseInfo.productId}] state=[${purchaseInfo.purchaseState}] info=[${purchaseInfo.toJSONString()}]"
                )
            }
        } catch (e: Exception) {
            Log.w(
                ws.TAG,
                "IAP.loadPurchaseInfoSubs: e=[${e.message}] jsonStr=[$jsonStr]"
            )
            Settings.edit().putString(ID.IAP_PURCHASE_INFO_SUBS.toString(), "").apply()
        }
    }

    /**
     * Appends the orderId to the stored JSON array of rejected orders unless it is already there.
     * If the stored text does not parse, the fresh empty array is kept, so the record is rewritten
     * holding this order alone.
     */
    private fun saveOrderHasVerifyInvalid(orderId: String) {
        val jsonStr = Settings.getString(ID.IAP_ORDERS_HAS_VERIFIED_INVALID.toString())
        var jsonArray = JSONArray()
        try {
            jsonArray = JSONArray(jsonStr)
            for (i in 0 until jsonArray.length()) {
                if (orderId == jsonArray.getString(i)) {
                    return
                }
            }
        } catch (e: Exception) {
            // malformed or empty record, start a new list
        }
        jsonArray.put(orderId)
        Settings.edit()
            .putString(ID.IAP_ORDERS_HAS_VERIFIED_INVALID.toString(), jsonArray.toString())
            .apply()
    }

    /**
     * Reads and scans the whole stored array on every call. An empty or unparsable record counts
     * as no rejected orders.
     */
    internal fun isOrderHasVerifiedInvalid(orderId: String): Boolean {
        val jsonStr = Settings.getString(ID.IAP_ORDERS_HAS_VERIFIED_INVALID.toString())
        if (jsonStr.isEmpty()) {
            return false
        }
        try {
            val jsonArray = JSONArray(jsonStr)
            for (i in 0 until jsonArray.length()) {
                if (orderId == jsonArray.getString(i)) {
                    return true
                }
            }
        } catch (e: Exception) {
            // malformed record is treated as not invalid
        }
        return false
    }

    /**
     * Starts an INAPP and a SUBS restore in parallel. It is ignored before initialization, or
     * while an earlier restore is still waiting on either query. The shared notify list is cleared
     * so the empty-result check covers only this run.
     */
    fun restorePurchase() {
        if (!isInitialized()) {
            return
        }
        if (restoreInappRunning || restoreSubsRunning) {
            return
        }
        Log.i(ws.TAG, "IAP.restorePurchase")
        restorePurchaseToNotifyList.clear()
        restorePurchase(BillingClient.ProductType.INAPP)
        restorePurchase(BillingClient.ProductType.SUBS)
    }

    /**
     * Handles one product type. Product ids without cached details are queried. Unacknowledged
     * purchases with cached details are reported now as restores, while those without details wait
     * for RestoreQueryListener. Each unacknowledged order also gets an ack entry, so
     * finishPurchase can act on it. Acknowledged active subscriptions go to notifySubsStatus.
     */
    private fun restorePurchase(productType: String) {
        if (productType == BillingClient.ProductType.INAPP) {
            restoreInappRunning = true
        } else if (productType == BillingClient.ProductType.SUBS) {
            restoreSubsRunning = true
        }

        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(productType).build()
        ) { billingResult, purchases ->
            Log.i(
                ws.TAG,
                "IAP.restorePurchase.queryPurchasesAsync: productType=[$productType] billingResult=[${billingResult.toString()}], purchases.size=[${purchases.size}] purchase=[${purchases.toString()}]"
            )

            val list = ArrayList<String>()
            val currentInappToNotifyList = ArrayList<Purchase>()
            val currentInappToAckList = ArrayList<Purchase>()
            val currentSubsToNotifyList = ArrayList<Purchase>()
            for (purchase in purchases) {
                if (DEBUG) {
                    Log.d(
                        ws.TAG,
                        "IAP.restorePurchase.queryPurchasesAsync: state=[${purchase.purchaseState}] orderId=[${purchase.orderId}] productId=[${purchase.products[0]}]  isAcknowledged=[${purchase.isAcknowledged}] json=[${purchase.originalJson}]"
                    )
                }
                // Reads products[0], so each returned purchase must carry a product id.
                val productId = purchase.products[0]
                if (!productDetailsMap.containsKey(productId)) {
                    list.add(productId)
                }

                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                    if (!productDetailsMap.containsKey(productId)) {
                        // product details not cached yet: handled after they are queried
                        currentInappToAckList.add(purchase)
                    } else {
                        currentInappToNotifyList.add(purchase)
                    }

                    val orderId = purchase.orderId ?: ""
                    // An existing ack entry, for example one made by handlePurchase, is kept. A
                    // new entry takes its productType from the query type.
                    if (!purchaseInfoMapToAck.containsKey(orderId) && purchase.products.size > 0) {
                        val purchaseInfoId = UUID.randomUUID().toString()
                        val productDetails = productDetailsMap[purchase.products[0]]
                        val purchaseInfo =
                            InternalPurchaseInfo(purchaseInfoId, purchase, productDetails)
                        purchaseInfo.productType = productType
                        purchaseInfoMapToAck[orderId] = purchaseInfo
                    }
                }

                // active subscriptions are reported by notifySubsStatus
                if (productType == BillingClient.ProductType.SUBS) {
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged) {
                        if (DEBUG) {
                            Log.d(
                                ws.TAG,
                                "IAP.restorePurchase.queryPurchasesAsync add to currentSubsToNotifyList"
                            )
                        }
                        currentSubsToNotifyList.add(purchase)
                    }
                }
            }

            // Only ids missing from productDetailsMap are queried, and the query uses the same
            // product type as this restore.
            if (!list.isEmpty()) {
                val listInApp: MutableList<String> = ArrayList()
                val listSubs: MutableList<String> = ArrayList()

                if (productType == BillingClient.ProductType.INAPP) {
                    listInApp.addAll(list)
                } else if (productType == BillingClient.ProductType.SUBS) {
                    listSubs.addAll(list)
                }
                queryGoods(listInApp, listSubs, RestoreQueryListener(currentInappToAckList))
            }

            // The running flag is cleared before the empty-result check below, so that check can
            // tell whether this was the last of the two queries.
            if (productType == BillingClient.ProductType.INAPP) {
                restoreInappRunning = false
            } else if (productType == BillingClient.ProductType.SUBS) {
                restoreSubsRunning = false
            }

            // Despite its name, the list holds unacknowledged purchases of either type. Example:
            // if neither INAPP nor SUBS finds anything, the second callback to finish sees both
            // flags false and the notify list empty, and reports one empty restore.
            if (currentInappToNotifyList.isNotEmpty()) {
                onPurchaseUpdated(billingResult, currentInappToNotifyList, true)
                restorePurchaseToNotifyList.addAll(currentInappToNotifyList)
            } else {
                // nothing restored for both types: report an empty result
                if (!restoreInappRunning && !restoreSubsRunning) {
                    if (restorePurchaseToNotifyList.isEmpty()) {
                        onPurchaseUpdated(
                            billingResult,
                            restorePurchaseToNotifyList,
                            true
                        )
                    }
                }
            }

            if (productType == BillingClient.ProductType.SUBS) {
                notifySubsStatus(currentSubsToNotifyList)
            }
        }
    }

    /**
     * Builds one subscription status list. It holds the acknowledged active purchases, plus every
     * stored subscription whose product no longer appears among them; those are reported as
     * expired, with FAILED state and quantity 0. Active entries take expiredTime and isExpired
     * from the stored map when it has them.
     */
    private fun notifySubsStatus(purchases: List<Purchase>) {
        val list = ArrayList<IapPurchaseInfo>()
        val productIdSet = LinkedHashSet<String>()
        for (purchase in purchases) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged) {
                val purchaseInfo = IapPurchaseInfo()
                purchaseInfo.productId =
                    if (purchase.products.isNotEmpty()) purchase.products[0] else ""
                productIdSet.add(purchaseInfo.productId)
                purchaseInfo.productType = BillingClient.ProductType.SUBS
                purchaseInfo.quantity = purchase.quantity
                purchaseInfo.orderId = purchase.orderId ?: ""
                purchaseInfo.errorCode = 0
                purchaseInfo.isRestore = true
                purchaseInfo.purchaseTime = purchase.purchaseTime
                purchaseInfo.isAcknowledged = purchase.isAcknowledged
                purchaseInfo.isAutoRenewed = purchase.isAutoRenewing
                purchaseInfo.purchaseToken = purchase.purchaseToken
                if (purchaseInfoMapSubs.containsKey(purchaseInfo.productId)) {
                    purchaseInfo.expiredTime =
                        purchaseInfoMapSubs[purchaseInfo.productId]!!.expiredTime
                    purchaseInfo.isExpired =
                        purchaseInfoMapSubs[purchaseInfo.productId]!!.isExpired
                    if (DEBUG) {
                        Log.d(
                            ws.TAG,
                            "IAP.notifySubsStatus.  productId=[${purchaseInfo.productId}] purchaseTime=[${purchaseInfo.purchaseTime}] isExpired=[${purchaseInfo.isExpired}] expiredTime=[${purchaseInfo.expiredTime}] isAutoRenewed=[${purchaseInfo.isAutoRenewed}]"
                        )
                    }
                }
                if (purchase.isAcknowledged) {
                    purchaseInfo.verifyState = ws.PurchaseVerifyState.VERIFIED
                }
                val responseCode = BillingResult.newBuilder()
                    .setResponseCode(BillingResponseCode.OK)
                    .build()
                purchaseInfo.updatePurchaseState(responseCode, purchase.purchaseState)
                list.add(purchaseInfo)
            }
        }

        // stored subscriptions that are no longer active are reported as expired
        for (purchaseInfo in purchaseInfoMapSubs.values) {
            if (productIdSet.contains(purchaseInfo.productId)) {
                continue
            }
            val externalPurchaseInfo = purchaseInfo.buildExternalPurchaseInfo()
            externalPurchaseInfo.quantity = 0
            externalPurchaseInfo.errorCode = 0
            externalPurchaseInfo.isRestore = true
            externalPurchaseInfo.verifyState = ws.PurchaseVerifyState.NOT_START
            externalPurchaseInfo.purchaseState = ws.PurchaseState.FAILED
            externalPurchaseInfo.isExpired = true
            list.add(externalPurchaseInfo)
            Log.d(
                ws.TAG,
                "IAP.notifySubsStatus: stored inactive sub productId=[${externalPurchaseInfo.productId}] purchaseTime=[${externalPurchaseInfo.purchaseTime}] expiredTime=[${externalPurchaseInfo.expiredTime}]"
            )
        }
        Log.d(
            ws.TAG,
            "IAP.notifySubsStatus: size=[${list.size}]  list=[$list]"
        )
        // still valid by the stored expired time: report directly, otherwise ask the server
        for (purchaseInfo in list) {
            if (DEBUG) {
                Log.d(
                    ws.TAG,
                    "IAP.notifySubsStatus: orderId=[${purchaseInfo.orderId}] expiredTime=[${purchaseInfo.expiredTime}] curTime=[${System.currentTimeMillis() / 1000}]"
                )
            }
            // expiredTime is compared with the current time in whole seconds. An entry with no
            // orderId, or one whose expiry is still ahead, is reported at once. Every other entry
            // waits for a server check, and each is reported separately.
            if (purchaseInfo.orderId.isEmpty() || purchaseInfo.expiredTime > System.currentTimeMillis() / 1000) {
                onSubsStatus(listOf(purchaseInfo))
            } else {
                checkSubsStatus(purchaseInfo)
            }
        }
    }

    /**
     * Always reports OK; the callers in this object pass single-item lists.
     */
    private fun onSubsStatus(purchaseInfoList: List<IapPurchaseInfo>) {
        Log.d("ws", "IAP.onSubsStatus size=[${purchaseInfoList.size}]")
        internalIapListener?.onSubsStatus(BillingResponseCode.OK, purchaseInfoList)
    }

    /**
     * Asks the backend about one purchase token. isSubs is derived from productType, so an entry
     * whose type is not SUBS is sent as false. CheckSubsStatusCallback receives the purchase and a
     * holder for the availability answer.
     */
    private fun checkSubsStatus(purchaseInfo: IapPurchaseInfo) {
        val dataToCheck = JSONObject()
        dataToCheck.put("purchaseToken", purchaseInfo.purchaseToken)
        dataToCheck.put(
            "isSubs",
            purchaseInfo.productType == BillingClient.ProductType.SUBS
        )
        Log.d(
            "ws",
            "IAP.checkSubsStatus orderId=[${purchaseInfo.orderId}] productId=[${purchaseInfo.productId}] purchaseToken=[${purchaseInfo.purchaseToken}]"
        )
        val isSubsAvailable = Ref.ObjectRef<Boolean>()
        HttpClient.send(
            "/purchase/google/transaction/query",
            dataToCheck,
            CheckSubsStatusCallback(purchaseInfo, isSubsAvailable)
        )
    }

    internal fun onCheckSubsStatusResponse(
        purchaseInfo: IapPurchaseInfo,
        requestResult: Boolean,
        isSubsAvailable: Boolean?
    ) {
        // Only a request answered with HTTP 200 and a body produces a report. A failed check
        // reports nothing for that item.
        if (!requestResult) {
            return
        }
        onSubsStatus(listOf(purchaseInfo))
    }

    /**
     * Finishes an order found in purchaseInfoMapToAck. An unknown orderId is only logged, so
     * orders never recorded as unacknowledged cannot be finished through this call.
     */
    fun finishPurchase(orderId: String, action: ws.PurchaseResponseAction) {
        Log.i(ws.TAG, "IAP.finishPurchase: orderId=[$orderId] action=[$action]")
        if (purchaseInfoMapToAck.containsKey(orderId)) {
            finishPurchase(purchaseInfoMapToAck[orderId]!!, action)
        } else {
            Log.w(ws.TAG, "IAP.finishPurchase: orderId=[$orderId] not found")
        }
    }

    /**
     * Subscriptions are always acknowledged, whatever action is passed. For other products ACK and
     * CONSUME are honoured, and any other action is decided by product id: ids ending in _once are
     * acknowledged and all others consumed. Example: coins_once is acknowledged and coins_100 is
     * consumed.
     */
    private fun finishPurchase(
        purchaseInfo: InternalPurchaseInfo,
        action: ws.PurchaseResponseAction
    ) {
        if (purchaseInfo.productType == BillingClient.ProductType.SUBS) {
            acknowledgePurchase(purchaseInfo)
            return
        }
        when (action) {
            ws.PurchaseResponseAction.ACK -> {
                acknowledgePurchase(purchaseInfo)
            }

            ws.PurchaseResponseAction.CONSUME -> {
                consumePurchase(purchaseInfo)
            }

            else -> {
                if (shouldResponseAck(purchaseInfo)) {
                    acknowledgePurchase(purchaseInfo)
                } else {
                    consumePurchase(purchaseInfo)
                }
            }
        }
    }

    private fun shouldResponseAck(purchaseInfo: InternalPurchaseInfo): Boolean {
        return purchaseInfo.productId.endsWith("_once")
    }

    /**
     * Queues the acknowledge. It starts at once only when the queue was empty; otherwise
     * processNextAck starts it after the earlier requests answer.
     */
    private fun acknowledgePurchase(purchaseInfo: InternalPurchaseInfo) {
        productInfoAckList.add(purchaseInfo)
        if (productInfoAckList.size == 1) {
            doAcknowledgePurchase(purchaseInfo)
        }
    }

    /**
     * An entry already marked acknowledged is skipped and the queue moves on. After the response,
     * isAcknowledged shows whether the code was OK, and the head is removed either way, so a
     * failed acknowledge is not retried here.
     */
    private fun doAcknowledgePurchase(purchaseInfo: InternalPurchaseInfo) {
        if (purchaseInfo.isAcknowledged) {
            Log.i(
                ws.TAG,
                "IAP.acknowledgePurchase: isAcknowledged!! orderId=[${purchaseInfo.orderId}]"
            )
            processNextAck()
            return
        }
        Log.d(
            ws.TAG,
            " IAP.acknowledgePurchase orderId=[${purchaseInfo.orderId}]"
        )
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseInfo.purchaseToken)
            .build()

        billingClient.acknowledgePurchase(
            acknowledgePurchaseParams
        ) { billingResult ->
            Log.i(
                ws.TAG,
                "IAP.acknowledgePurchaseResponseListener: billingResult=[${billingResult.toString()}] orderId=[${purchaseInfo.orderId}]"
            )
            val data = purchaseInfo.buildFinishTDData(billingResult, "acknowledge")
            ThinkingDataManager.trackInternalEvent("ws_app_iap_purchase_ack", data)
            trackAdjustEvent(purchaseInfo)
            purchaseInfo.isAcknowledged = billingResult.responseCode == BillingResponseCode.OK
            processNextAck()
        }
    }

    /**
     * Pops the finished head and starts the next entry, which keeps the head equal to the request
     * in flight.
     */
    private fun processNextAck() {
        if (productInfoAckList.isNotEmpty()) {
            productInfoAckList.removeAt(0) // removed whatever the result code
            if (productInfoAckList.isNotEmpty()) {
                doAcknowledgePurchase(productInfoAckList[0])
            }
        }
    }

    /**
     * Queues the consume the same way acknowledgePurchase queues acknowledges.
     */
    private fun consumePurchase(purchaseInfo: InternalPurchaseInfo) {
        productInfoConsumeList.add(purchaseInfo)
        if (productInfoConsumeList.size == 1) {
            doConsumePurchase(purchaseInfo)
        }
    }

    /**
     * Skips entries already marked acknowledged. This includes entries already consumed, because a
     * successful consume sets the same flag. The payload cached for the productId is dropped after
     * every consume response, so the next purchase of that product does not pick it up.
     */
    private fun doConsumePurchase(purchaseInfo: InternalPurchaseInfo) {
        if (purchaseInfo.isAcknowledged) {
            Log.i(
                ws.TAG,
                "IAP.consumePurchase: isAcknowledged!! orderId=[${purchaseInfo.orderId}]"
            )
            processNextConsume()
            return
        }
        Log.i(ws.TAG, "IAP.consumeAsync orderId=[${purchaseInfo.orderId}]")
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseInfo.purchaseToken)
            .build()
        billingClient.consumeAsync(consumeParams) { billingResult, purchaseToken ->
            Log.i(
                ws.TAG,
                "IAP.ConsumeResponseListener: billingResult=[${billingResult.toString()}], orderId=[${purchaseInfo.orderId}] purchaseToken=[${purchaseToken}]"
            )
            val data = purchaseInfo.buildFinishTDData(billingResult, "consume")
            ThinkingDataManager.trackInternalEvent("ws_app_iap_purchase_ack", data)
            trackAdjustEvent(purchaseInfo)
            developerPayloadMap.remove(purchaseInfo.productId)
            purchaseInfo.isAcknowledged = billingResult.responseCode == BillingResponseCode.OK
            processNextConsume()
        }
    }

    /**
     * Does the same queue step as processNextAck, for the consume queue.
     */
    private fun processNextConsume() {
        if (productInfoConsumeList.isNotEmpty()) {
            productInfoConsumeList.removeAt(0) // removed whatever the result code
            if (productInfoConsumeList.isNotEmpty()) {
                doConsumePurchase(productInfoConsumeList[0])
            }
        }
    }

    /**
     * Callback type used by the private queryGoods. The start-purchase and restore listeners are
     * passed as this type.
     */
    internal interface InternalQueryGoodsListener {
        fun onQueryGoods(result: Int, productInfoList: List<IapProductInfo>?)
    }
}
