// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig): keeps
// defaults (an xml resource), has no server, so a fetch activates nothing new; getters give
// the activated, default or static value. Tests may publish "remote" values with standInPublish.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.xmlpull.v1.XmlPullParser;
import standin.FirebaseStandIn;

/**
 * There is no server here: fetchAndActivate fetches nothing and activates only what standInPublish
 * left, and update listeners hear only of standInPublish, unlike Firebase, which fetches from its
 * backend and streams real-time updates. XML defaults wait until FirebaseStandIn has a context,
 * then are parsed on the calling thread.
 */
public final class FirebaseRemoteConfig {
    static final int VALUE_SOURCE_STATIC = 0;
    private static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new LinkedHashMap<>();
    private final Map<String, String> activated = new LinkedHashMap<>();
    /** Values "fetched" but not yet activated; only standInPublish fills it. */
    private Map<String, String> fetched;
    /** An xml defaults resource waiting for a context to be parsed with. */
    private int pendingDefaultsResId;
    private final CopyOnWriteArrayList<ConfigUpdateListener> updateListeners = new CopyOnWriteArrayList<>();

    private FirebaseRemoteConfig() {}

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // Settings are only logged here; Firebase applies their fetch timeout and minimum fetch
        // interval.
        Log.i(FirebaseStandIn.TAG, "remoteConfig.setConfigSettingsAsync " + settings);
        return Tasks.forResult(null);
    }

    /**
     * Replaces the defaults with an xml resource of {@code <entry><key/><value/></entry>} items. With
     * no context known yet, the resource is parsed as soon as one is.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        synchronized (this) {
            pendingDefaultsResId = resourceId;
            try {
                loadPendingDefaults();
            } catch (Exception e) {
                pendingDefaultsResId = 0;
                Log.w(FirebaseStandIn.TAG, "remoteConfig.setDefaultsAsync xml " + resourceId + " failed", e);
                return Tasks.forException(e);
            }
        }
        return Tasks.forResult(null);
    }

    /** No server: activates what was fetched (only standInPublish fetches); true if that changed anything. */
    public Task<Boolean> fetchAndActivate() {
        Log.i(FirebaseStandIn.TAG, "remoteConfig.fetchAndActivate: no server, nothing new is fetched");
        return activate();
    }

    public Task<Boolean> activate() {
        boolean changed;
        synchronized (this) {
            changed = fetched != null && !fetched.equals(activated);
            if (changed) {
                activated.clear();
                activated.putAll(fetched);
            }
        }
        Log.i(FirebaseStandIn.TAG, "remoteConfig.activate changed=" + changed);
        return Tasks.forResult(changed);
    }

    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        try {
            loadPendingDefaults();
        } catch (Exception e) {
            pendingDefaultsResId = 0;
            Log.w(FirebaseStandIn.TAG, "remoteConfig defaults xml failed", e);
        }
        String value = activated.get(key);
        if (value != null) return new FirebaseRemoteConfigValue(value, VALUE_SOURCE_REMOTE);
        value = defaults.get(key);
        if (value != null) return new FirebaseRemoteConfigValue(value, VALUE_SOURCE_DEFAULT);
        return new FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC);
    }

    public String getString(String key) {
        return getValue(key).asString();
    }

    public ConfigUpdateListenerRegistration addOnConfigUpdateListener(final ConfigUpdateListener listener) {
        updateListeners.add(listener);
        // This registration cannot remove the listener, unlike Firebase's, whose remove stops
        // further updates.
        return new ConfigUpdateListenerRegistration() {};
    }

    private void loadPendingDefaults() throws Exception {
        int resId = pendingDefaultsResId;
        Context context = FirebaseStandIn.context();
        if (resId == 0 || context == null) return;
        Map<String, String> parsed = new LinkedHashMap<>();
        XmlResourceParser parser = context.getResources().getXml(resId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = key == null ? parser.getText() : key + parser.getText();
                    else if ("value".equals(tag)) value = value == null ? parser.getText() : value + parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        parsed.put(key.trim(), value == null ? "" : value);
                    }
                    tag = null;
                }
            }
        } finally {
            parser.close();
        }
        defaults.clear();
        defaults.putAll(parsed);
        pendingDefaultsResId = 0;
        Log.i(FirebaseStandIn.TAG, "remoteConfig defaults from xml " + resId + ": " + parsed.size() + " entries");
    }

    // ---- stand-in hooks for tests ----

    /**
     * Plays the server's part: the values become the fetched config (activated by the next
     * activate or fetchAndActivate) and every update listener hears of the changed keys.
     */
    public void standInPublish(Map<String, String> values) {
        Set<String> changed = new HashSet<>();
        synchronized (this) {
            Map<String, String> next = new LinkedHashMap<>(values);
            for (Map.Entry<String, String> e : next.entrySet()) {
                if (!e.getValue().equals(activated.get(e.getKey()))) changed.add(e.getKey());
            }
            for (String k : activated.keySet()) {
                if (!next.containsKey(k)) changed.add(k);
            }
            fetched = next;
        }
        ConfigUpdate update = new ConfigUpdate(Collections.unmodifiableSet(changed));
        Log.i(FirebaseStandIn.TAG, "remoteConfig.standInPublish " + update);
        for (ConfigUpdateListener listener : updateListeners) {
            listener.onUpdate(update);
        }
    }
}
