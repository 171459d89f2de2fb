// Stand-in for Google Play Billing (com.android.billingclient.api): a product from the stand-in
// catalogue (catalogue.json beside this file), with its one-time offer or subscription offers.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetails {
    private final String json;
    private final String productId;
    private final String productType;
    private final String name;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    /** One catalogue entry; see catalogue.json for the keys. */
    ProductDetails(JSONObject entry) throws JSONException {
        json = entry.toString();
        productId = entry.getString("productId");
        productType = entry.getString("type");
        name = entry.optString("name");
        description = entry.optString("description");
        JSONObject price = entry.optJSONObject("price");
        oneTimePurchaseOfferDetails = price == null ? null : new OneTimePurchaseOfferDetails(price);
        JSONArray offers = entry.optJSONArray("offers");
        if (offers == null) {
            subscriptionOfferDetails = null;
        } else {
            subscriptionOfferDetails = new ArrayList<>();
            for (int i = 0; i < offers.length(); i++) {
                subscriptionOfferDetails.add(new SubscriptionOfferDetails(offers.getJSONObject(i)));
            }
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    @Override
    public String toString() {
        return "ProductDetails{json=" + json + "}";
    }

    /** The price keys a one-time offer and a pricing phase share. */
    abstract static class Price {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        Price(JSONObject price) throws JSONException {
            formattedPrice = price.getString("formattedPrice");
            priceAmountMicros = price.getLong("priceAmountMicros");
            priceCurrencyCode = price.getString("priceCurrencyCode");
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    public static final class OneTimePurchaseOfferDetails extends Price {
        private OneTimePurchaseOfferDetails(JSONObject price) throws JSONException {
            super(price);
        }
    }

    /**
     * This stub carries only the offer token and pricing phases; Play Billing's
     * SubscriptionOfferDetails also gives the base plan id, offer id and offer tags.
     */
    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        private SubscriptionOfferDetails(JSONObject offer) throws JSONException {
            offerToken = offer.getString("offerToken");
            pricingPhases = new PricingPhases(offer.getJSONArray("pricingPhases"));
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList = new ArrayList<>();

        private PricingPhases(JSONArray phases) throws JSONException {
            for (int i = 0; i < phases.length(); i++) {
                pricingPhaseList.add(new PricingPhase(phases.getJSONObject(i)));
            }
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    /**
     * Unlike Play Billing's PricingPhase, this one has no billing cycle count.
     */
    public static final class PricingPhase extends Price {
        private final String billingPeriod;
        private final int recurrenceMode;

        private PricingPhase(JSONObject phase) throws JSONException {
            super(phase);
            billingPeriod = phase.getString("billingPeriod");
            recurrenceMode = phase.getInt("recurrenceMode");
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }

        public int getRecurrenceMode() {
            return recurrenceMode;
        }
    }
}
