// Stand-in for ThinkingData's TDAnalytics (cn.thinkingdata.analytics): no upload; every event it
// accepts is kept in memory with its merged properties (readable through standInEvents) and logged.
// Distinct, device and account ids and user properties are kept in SharedPreferences "td_standin".
package cn.thinkingdata.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public final class TDAnalytics {
    static final String TAG = "TDStandIn";

    private static final String TYPE_TRACK = "track";
    static final String TYPE_FIRST = "track_first";
    static final String TYPE_UPDATABLE = "track_update";
    static final String TYPE_OVERWRITABLE = "track_overwrite";

    private static final String PREFS = "td_standin";
    private static final String KEY_DISTINCT_ID = "distinct_id";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final String KEY_USER_PROPERTIES = "user_properties";
    private static final String KEY_FIRST_CHECK_IDS = "first_check_ids";

    /** Supplies properties added to every event at the time it is tracked. */
    public interface TDDynamicSuperPropertiesHandler {
        JSONObject getDynamicSuperProperties();
    }

    /** One accepted event as it would have been sent. */
    public static final class TrackedEvent {
        /** TYPE_TRACK, TYPE_FIRST, TYPE_UPDATABLE or TYPE_OVERWRITABLE. */
        private final String type;
        public final String name;
        /** The first-check id or the update/overwrite id; null for plain events. */
        private final String eventId;
        /** Super, then dynamic super, then the event's own properties (later ones win). */
        public final JSONObject properties;
        public final String accountId;

        private TrackedEvent(String type, String name, String eventId, JSONObject properties, String accountId) {
            this.type = type;
            this.name = name;
            this.eventId = eventId;
            this.properties = properties;
            this.accountId = accountId;
        }

        @Override
        public String toString() {
            return type + " " + name + (eventId == null ? "" : " id=" + eventId) + " " + properties;
        }
    }

    static volatile long timeOffsetMillis;

    private static TDConfig config;
    private static SharedPreferences prefs;
    private static TDDynamicSuperPropertiesHandler dynamicHandler;
    private static JSONObject superProperties = new JSONObject();
    private static JSONObject userProperties = new JSONObject();
    private static final Set<String> firstCheckIds = new HashSet<>();
    private static final List<TrackedEvent> events = new ArrayList<>();
    private static String distinctId = "";
    private static String deviceId = "";
    private static String accountId;

    private TDAnalytics() {}

    /** Starts with the config's context: the ids are made once and kept, user properties reloaded. */
    public static synchronized void init(TDConfig tdConfig) {
        config = tdConfig;
        prefs = tdConfig.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        distinctId = keptId(KEY_DISTINCT_ID);
        deviceId = keptId(KEY_DEVICE_ID);
        accountId = prefs.getString(KEY_ACCOUNT_ID, null);
        try {
            userProperties = new JSONObject(prefs.getString(KEY_USER_PROPERTIES, "{}"));
        } catch (JSONException e) {
            userProperties = new JSONObject();
        }
        firstCheckIds.clear();
        firstCheckIds.addAll(prefs.getStringSet(KEY_FIRST_CHECK_IDS, Collections.<String>emptySet()));
        Log.i(TAG, "TDAnalytics.init appId=" + tdConfig.appId + " serverUrl=" + tdConfig.serverUrl
                + " distinctId=" + distinctId + " deviceId=" + deviceId + " accountId=" + accountId);
    }

    public static synchronized void setDynamicSuperProperties(TDDynamicSuperPropertiesHandler handler) {
        dynamicHandler = handler;
    }

    public static synchronized void enableAutoTrack(int autoTrackEventType) {
        Log.i(TAG, "TDAnalytics.enableAutoTrack mask=" + autoTrackEventType);
    }

    public static synchronized void enableThirdPartySharing(int types) {
        Log.i(TAG, "TDAnalytics.enableThirdPartySharing mask=" + types);
    }

    /** The distinct id ("" before init). */
    public static synchronized String getDistinctId() {
        return distinctId;
    }

    /** The device id ("" before init). */
    public static synchronized String getDeviceId() {
        return deviceId;
    }

    /** A copy of the super properties. */
    public static synchronized JSONObject getSuperProperties() {
        return copy(superProperties);
    }

    public static synchronized TDPresetProperties getPresetProperties() {
        JSONObject p = new JSONObject();
        try {
            p.put("#os", "Android");
            p.put("#os_version", Build.VERSION.RELEASE);
            p.put("#manufacturer", Build.MANUFACTURER);
            p.put("#device_model", Build.MODEL);
            p.put("#device_id", deviceId);
            p.put("#system_language", Locale.getDefault().getLanguage());
            p.put("#zone_offset", TimeZone.getDefault().getOffset(now()) / 3600000.0);
            if (config != null) {
                Context context = config.context;
                p.put("#bundle_id", context.getPackageName());
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    p.put("#app_version", info.versionName);
                } catch (Exception ignored) {
                    // no package info: no app version
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "TDAnalytics.getPresetProperties", e);
        }
        return new TDPresetProperties(p);
    }

    public static synchronized void login(String account) {
        accountId = account;
        if (prefs != null) prefs.edit().putString(KEY_ACCOUNT_ID, account).apply();
        Log.i(TAG, "TDAnalytics.login account=" + account);
    }

    public static synchronized void logout() {
        accountId = null;
        if (prefs != null) prefs.edit().remove(KEY_ACCOUNT_ID).apply();
        Log.i(TAG, "TDAnalytics.logout");
    }

    /** Sets each user property; an existing value is replaced. */
    public static synchronized void userSet(JSONObject properties) {
        mergeUserProperties(properties, false);
        Log.i(TAG, "TDAnalytics.userSet " + properties);
    }

    /** Sets each user property that has no value yet. */
    public static synchronized void userSetOnce(JSONObject properties) {
        mergeUserProperties(properties, true);
        Log.i(TAG, "TDAnalytics.userSetOnce " + properties);
    }

    /** Adds the properties to the super properties; a key already there is replaced. */
    public static synchronized void setSuperProperties(JSONObject properties) {
        putAll(superProperties, properties);
        Log.i(TAG, "TDAnalytics.setSuperProperties " + properties + " -> " + superProperties);
    }

    public static void track(String eventName, JSONObject properties) {
        record(TYPE_TRACK, eventName, properties, null);
    }

    /**
     * Tracks a first, updatable or overwritable event. A first event whose name and check id were
     * accepted before (kept across launches) is dropped, as the collector would drop it.
     */
    public static void track(TDEventModel event) {
        record(event.type, event.eventName, event.properties, event.eventId);
    }

    private static void record(String type, String name, JSONObject properties, String eventId) {
        // The dynamic properties are asked for outside the lock: the handler is project code.
        TDDynamicSuperPropertiesHandler handler;
        synchronized (TDAnalytics.class) {
            if (config == null) {
                Log.w(TAG, "TDAnalytics." + type + " before init, dropped: " + name);
                return;
            }
            handler = dynamicHandler;
        }
        JSONObject dynamic = null;
        if (handler != null) {
            try {
                dynamic = handler.getDynamicSuperProperties();
            } catch (Exception e) {
                Log.w(TAG, "TDAnalytics dynamic super properties failed", e);
            }
        }
        TrackedEvent tracked;
        synchronized (TDAnalytics.class) {
            if (TYPE_FIRST.equals(type)) {
                String check = name + "|" + (eventId == null ? deviceId : eventId);
                if (!firstCheckIds.add(check)) {
                    Log.i(TAG, "TDAnalytics.track_first already accepted, dropped: " + name + " id=" + eventId);
                    return;
                }
                if (prefs != null) prefs.edit().putStringSet(KEY_FIRST_CHECK_IDS, new HashSet<>(firstCheckIds)).apply();
            }
            JSONObject merged = copy(superProperties);
            putAll(merged, dynamic);
            putAll(merged, properties);
            tracked = new TrackedEvent(type, name, eventId, merged, accountId);
            events.add(tracked);
        }
        Log.i(TAG, "TDAnalytics." + tracked);
    }

    private static void mergeUserProperties(JSONObject properties, boolean once) {
        if (properties == null) return;
        for (Iterator<String> it = properties.keys(); it.hasNext(); ) {
            String key = it.next();
            if (once && userProperties.has(key)) continue;
            try {
                userProperties.put(key, properties.opt(key));
            } catch (JSONException ignored) {
                // a key is never null here
            }
        }
        if (prefs != null) prefs.edit().putString(KEY_USER_PROPERTIES, userProperties.toString()).apply();
    }

    private static String keptId(String key) {
        String id = prefs.getString(key, null);
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }

    private static long now() {
        return System.currentTimeMillis() + timeOffsetMillis;
    }

    static JSONObject copy(JSONObject source) {
        JSONObject out = new JSONObject();
        putAll(out, source);
        return out;
    }

    private static void putAll(JSONObject target, JSONObject source) {
        if (source == null) return;
        for (Iterator<String> it = source.keys(); it.hasNext(); ) {
            String key = it.next();
            try {
                target.put(key, source.opt(key));
            } catch (JSONException ignored) {
                // a key is never null here
            }
        }
    }

    // ---- stand-in hooks for tests ----

    /** A copy of the events accepted so far, oldest first. */
    public static synchronized List<TrackedEvent> standInEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    /** A copy of the user properties. */
    public static synchronized JSONObject standInUserProperties() {
        return copy(userProperties);
    }

    /** The logged-in account id, or null. */
    public static synchronized String standInAccountId() {
        return accountId;
    }
}
