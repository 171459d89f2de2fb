// Stand-in for the Adjust SDK (com.adjust.sdk, v5 API as called): an event with optional revenue.
package com.adjust.sdk;

public class AdjustEvent {
    final String eventToken;
    Double revenue;
    private String currency;
    private String deduplicationId;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public String getEventToken() {
        return eventToken;
    }

    /**
     * Stores both unchecked; the Adjust SDK rejects negative revenue or empty currency.
     */
    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setDeduplicationId(String deduplicationId) {
        this.deduplicationId = deduplicationId;
    }

    @Override
    public String toString() {
        return "AdjustEvent{token=" + eventToken + ", revenue=" + revenue + ", currency=" + currency
                + ", deduplicationId=" + deduplicationId + "}";
    }
}
