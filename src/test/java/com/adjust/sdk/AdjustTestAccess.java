/*
 * Sits in Adjust's own package so tests can read its package-private state: tracked event tokens
 * and revenues, the app token it started with and global callback parameters, and can set an
 * attribution. Lists are copied into new ArrayLists while the Adjust class monitor is held, so
 * later tracking does not change what a caller holds.
 */
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

/** Reads and sets the Adjust stand-in's package-private test state. */
public final class AdjustTestAccess {
    private AdjustTestAccess() {
    }

    public static List<String> trackedTokens() {
        synchronized (Adjust.class) {
            List<String> tokens = new ArrayList<>();
            for (AdjustEvent e : Adjust.trackedEvents) tokens.add(e.eventToken);
            return tokens;
        }
    }

    public static List<Double> revenues(String token) {
        synchronized (Adjust.class) {
            List<Double> revenues = new ArrayList<>();
            // Calling equals on token rather than on e.eventToken skips events with a null token
            // instead of throwing; a null token argument throws.
            for (AdjustEvent e : Adjust.trackedEvents) if (token.equals(e.eventToken)) revenues.add(e.revenue);
            return revenues;
        }
    }

    public static String startedAppToken() {
        return Adjust.startedAppToken;
    }

    public static String globalCallbackParameter(String key) {
        synchronized (Adjust.class) {
            return Adjust.globalCallbackParameters.get(key);
        }
    }

    public static void setAttribution(AdjustAttribution attribution) {
        Adjust.setAttribution(attribution);
    }
}
