// Stand-in for the AppLovin event service (com.applovin.sdk.AppLovinEventService): records and logs
// each tracked event; sends nothing.
package com.applovin.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class AppLovinEventService {
    private final List<String> trackedEvents = new ArrayList<>();

    AppLovinEventService() {
    }

    public void trackEvent(String eventName) {
        record(eventName);
    }

    public void trackEvent(String eventName, Map<String, String> parameters) {
        record(eventName + " " + new TreeMap<>(parameters));
    }

    private void record(String line) {
        Log.i("AppLovinSdk", "trackEvent " + line);
        synchronized (trackedEvents) {
            trackedEvents.add(line);
        }
    }

    /** Stand-in reader for tests: "name" or "name {key=value, ...}" for each event, in order. */
    public List<String> getTrackedEvents() {
        synchronized (trackedEvents) {
            return new ArrayList<>(trackedEvents);
        }
    }
}
