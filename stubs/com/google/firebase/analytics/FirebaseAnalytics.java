// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): records events,
// the user id and user properties in memory (readable through the standIn* hooks) and logs them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import standin.FirebaseStandIn;

public final class FirebaseAnalytics {

    /** One logged event: its name and a copy of its parameters. */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        private LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    private static FirebaseAnalytics instance;

    private static final List<LoggedEvent> events = new ArrayList<>();
    private static final Map<String, String> userProperties = new LinkedHashMap<>();
    private static String userId;

    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        FirebaseStandIn.setContext(context);
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** The app-instance id: a random UUID made once and kept. */
    public Task<String> getAppInstanceId() {
        return Tasks.forResult(FirebaseStandIn.keptId("app_instance_id"));
    }

    public void setUserId(String id) {
        synchronized (FirebaseAnalytics.class) {
            userId = id;
        }
        Log.i(FirebaseStandIn.TAG, "analytics.setUserId [" + id + "]");
    }

    public void logEvent(String name, Bundle params) {
        Bundle copy = params == null ? new Bundle() : new Bundle(params);
        synchronized (FirebaseAnalytics.class) {
            events.add(new LoggedEvent(name, copy));
        }
        Log.i(FirebaseStandIn.TAG, "analytics.logEvent [" + name + "] " + copy);
    }

    public void setUserProperty(String name, String value) {
        synchronized (FirebaseAnalytics.class) {
            if (value == null) {
                userProperties.remove(name);
            } else {
                userProperties.put(name, value);
            }
        }
        Log.i(FirebaseStandIn.TAG, "analytics.setUserProperty [" + name + "]=[" + value + "]");
    }

    // ---- stand-in hooks for tests ----

    /** A copy of the events logged so far, oldest first. */
    public static synchronized List<LoggedEvent> standInEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    /** A copy of the user properties set so far. */
    public static synchronized Map<String, String> standInUserProperties() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(userProperties));
    }

    /** The last user id set, or null. */
    public static synchronized String standInUserId() {
        return userId;
    }
}
