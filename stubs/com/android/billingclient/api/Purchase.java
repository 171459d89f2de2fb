// Stand-in for Google Play Billing (com.android.billingclient.api): a purchase, read from its JSON.
// Keys (all optional): "orderId", "productIds" (array) or "productId", "purchaseTime" (ms),
// "purchaseState" (a Purchase.PurchaseState value, PURCHASED when absent), "purchaseToken",
// "quantity" (1 when absent), "acknowledged", "autoRenewing", "developerPayload",
// "obfuscatedAccountId", "obfuscatedProfileId". Only test code builds purchases (see BillingClient).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    private final String originalJson;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getOrderId() {
        return json.has("orderId") ? json.optString("orderId") : null;
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                products.add(ids.optString(i));
            }
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return products;
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", PurchaseState.PURCHASED);
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public int getQuantity() {
        return json.optInt("quantity", 1);
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    public boolean isAutoRenewing() {
        return json.optBoolean("autoRenewing");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    public AccountIdentifiers getAccountIdentifiers() {
        String accountId = json.has("obfuscatedAccountId") ? json.optString("obfuscatedAccountId") : null;
        String profileId = json.has("obfuscatedProfileId") ? json.optString("obfuscatedProfileId") : null;
        if (accountId == null && profileId == null) {
            return null;
        }
        return new AccountIdentifiers(accountId, profileId);
    }

    /** A copy with one key set, or left as it is when {@code onlyIfAbsent} and the key is there. */
    Purchase with(String key, Object value, boolean onlyIfAbsent) {
        if (value == null || (onlyIfAbsent && json.has(key))) {
            return this;
        }
        try {
            JSONObject copy = new JSONObject(originalJson);
            copy.put(key, value);
            return new Purchase(copy.toString(), "");
        } catch (JSONException e) {
            return this;
        }
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }
}
