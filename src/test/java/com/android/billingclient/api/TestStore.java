package com.android.billingclient.api;

import org.json.JSONException;

/** Test-only reach into the billing stand-in's store hooks: paid purchases exist only through this. */
public final class TestStore {
    private TestStore() {
    }

    /** The next purchase flow ends paid with this purchase (Purchase JSON keys). */
    public static void payNext(String json) throws JSONException {
        synchronized (BillingClient.class) {
            BillingClient.nextPaidPurchase = new Purchase(json, "");
        }
    }

    /** The store owns this purchase. */
    public static void own(boolean subs, String json) throws JSONException {
        synchronized (BillingClient.class) {
            (subs ? BillingClient.ownedSubs : BillingClient.ownedInapp).add(new Purchase(json, ""));
        }
    }

    /** The owned purchase with this order id, or null. */
    public static Purchase owned(String orderId) {
        synchronized (BillingClient.class) {
            for (Purchase p : BillingClient.ownedInapp) if (orderId.equals(p.getOrderId())) return p;
            for (Purchase p : BillingClient.ownedSubs) if (orderId.equals(p.getOrderId())) return p;
        }
        return null;
    }

    public static void reset() {
        BillingClient.resetStore();
    }
}
