// Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api, 8.x API as called).
// Connects at once; product details come from catalogue.json beside this class (a class-path
// resource); it answers unpaid: a purchase flow ends in USER_CANCELED and the store owns nothing.
// Only test code (same package, src/test/java/com/android/billingclient/api/) may set it to paid
// through the package-private hooks below.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class BillingClient {
    private static final String TAG = "BillingStandIn";
    private static final int SERVICE_DISCONNECTED = -1;
    private static final int ITEM_NOT_OWNED = 8;

    // ---- Test hooks: package-private, so only test code in this package can reach them. ----
    /** When set, the next purchase flow is paid: it ends OK with this purchase, which the store then owns. */
    static Purchase nextPaidPurchase;
    /** Purchases the store owns, by type; queryPurchasesAsync answers from these. Empty = unpaid. */
    static final List<Purchase> ownedInapp = new ArrayList<>();
    static final List<Purchase> ownedSubs = new ArrayList<>();

    /** Clears the test hooks: the store is unpaid again. */
    static synchronized void resetStore() {
        nextPaidPurchase = null;
        ownedInapp.clear();
        ownedSubs.clear();
    }
    // ---- end of test hooks ----

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored; Play Billing's builder keeps it, and its build throws
     * IllegalArgumentException when the context is null.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * connected is never set back to false, so onBillingServiceDisconnected is never called and
     * every later call sees a ready client.
     */
    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!connected) {
            post(() -> listener.onProductDetailsResponse(result(SERVICE_DISCONNECTED), new QueryProductDetailsResult(new ArrayList<>())));
            return;
        }
        List<ProductDetails> catalogue = loadCatalogue();
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            for (ProductDetails details : catalogue) {
                if (details.getProductId().equals(product.productId) && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), new QueryProductDetailsResult(found)));
    }

    /**
     * The activity is unused and no purchase screen appears; the outcome reaches the
     * PurchasesUpdatedListener through a post to the main looper, and this return is OK whenever
     * connected with a product given.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return result(SERVICE_DISCONNECTED);
        }
        BillingFlowParams.ProductDetailsParams first =
                params.productDetailsParamsList.isEmpty() ? null : params.productDetailsParamsList.get(0);
        if (first == null || first.productDetails == null) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE);
        }
        String productId = first.productDetails.getProductId();
        String type = first.productDetails.getProductType();
        final int code;
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            if (ProductType.INAPP.equals(type) && ownsProduct(ownedInapp, productId)) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
                purchases = null;
            } else if (nextPaidPurchase != null) {
                Purchase purchase = nextPaidPurchase
                        .with("obfuscatedAccountId", params.obfuscatedAccountId, true)
                        .with("obfuscatedProfileId", params.obfuscatedProfileId, true);
                nextPaidPurchase = null;
                (ProductType.SUBS.equals(type) ? ownedSubs : ownedInapp).add(purchase);
                code = BillingResponseCode.OK;
                purchases = new ArrayList<>();
                purchases.add(purchase);
            } else {
                // Unpaid: the user leaves the purchase screen without paying.
                code = BillingResponseCode.USER_CANCELED;
                purchases = null;
            }
        }
        Log.i(TAG, "launchBillingFlow product=[" + productId + "] result=[" + code + "]");
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(code), purchases));
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = new ArrayList<>(ProductType.SUBS.equals(params.productType) ? ownedSubs : ownedInapp);
        }
        int code = connected ? BillingResponseCode.OK : SERVICE_DISCONNECTED;
        post(() -> listener.onQueryPurchasesResponse(result(code), connected ? purchases : new ArrayList<>()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (List<Purchase> owned : Arrays.asList(ownedInapp, ownedSubs)) {
                for (int i = 0; i < owned.size(); i++) {
                    if (owned.get(i).getPurchaseToken().equals(params.purchaseToken)) {
                        owned.set(i, owned.get(i).with("acknowledged", true, false));
                        code = BillingResponseCode.OK;
                    }
                }
            }
        }
        int answer = connected ? code : SERVICE_DISCONNECTED;
        post(() -> listener.onAcknowledgePurchaseResponse(result(answer)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int code = ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (int i = ownedInapp.size() - 1; i >= 0; i--) {
                if (ownedInapp.get(i).getPurchaseToken().equals(params.purchaseToken)) {
                    ownedInapp.remove(i);
                    code = BillingResponseCode.OK;
                }
            }
        }
        int answer = connected ? code : SERVICE_DISCONNECTED;
        post(() -> listener.onConsumeResponse(result(answer), params.purchaseToken));
    }

    private static boolean ownsProduct(List<Purchase> owned, String productId) {
        for (Purchase purchase : owned) {
            if (purchase.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** Reads catalogue.json from the class path; a missing or broken file gives no products. */
    private static List<ProductDetails> loadCatalogue() {
        List<ProductDetails> list = new ArrayList<>();
        try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json")) {
            if (in == null) {
                Log.w(TAG, "catalogue.json is not on the class path: no products");
                return list;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            JSONArray products = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
                list.add(new ProductDetails(products.getJSONObject(i)));
            }
        } catch (Exception e) {
            Log.w(TAG, "catalogue.json could not be read: " + e);
        }
        return list;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Builds with a null listener and without enablePendingPurchases having been called, where
         * Play Billing's build throws IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }
}
