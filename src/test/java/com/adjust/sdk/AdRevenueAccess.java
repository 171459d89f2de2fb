package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

/** Reads the revenues of the Adjust stand-in's tracked events with one token (test helper). */
public final class AdRevenueAccess {
    private AdRevenueAccess() {
    }

    public static List<Double> revenues(String token) {
        synchronized (Adjust.class) {
            List<Double> revenues = new ArrayList<>();
            for (AdjustEvent e : Adjust.trackedEvents) if (token.equals(e.eventToken)) revenues.add(e.revenue);
            return revenues;
        }
    }
}
