// Stand-in for ThinkingData's TDRemoteConfig (cn.thinkingdata.remoteconfig): no server; the data is
// the default values {configId: {templateId: value}}, and each fetch completes locally and tells
// the fetch listeners on the main thread.
package cn.thinkingdata.remoteconfig;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public final class TDRemoteConfig {
    private static final String TAG = "TDStandIn";

    /** Told when a fetch completes; statusData describes it. */
    public interface TDConfigFetchListener {
        void onFetchSuccess(JSONObject statusData);
    }

    private static final CopyOnWriteArrayList<TDConfigFetchListener> listeners = new CopyOnWriteArrayList<>();
    private static JSONObject defaults = new JSONObject();

    private TDRemoteConfig() {}

    public static void addConfigFetchListener(TDConfigFetchListener listener) {
        listeners.add(listener);
    }

    /** A snapshot of the data. */
    public static synchronized TDRemoteConfigData getData() {
        return new TDRemoteConfigData(deepCopy(defaults));
    }

    /** No server: completes at once with the data unchanged and tells the listeners. */
    public static void fetch() {
        final JSONObject status = new JSONObject();
        try {
            status.put("source", "local");
            status.put("updated", false);
            synchronized (TDRemoteConfig.class) {
                status.put("config_count", defaults.length());
            }
        } catch (JSONException ignored) {
            // keys are never null
        }
        Log.i(TAG, "TDRemoteConfig.fetch: no server, " + status);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (TDConfigFetchListener listener : listeners) {
                listener.onFetchSuccess(status);
            }
        });
    }

    /** Adds the default values, config by config: a template already there is replaced. */
    public static synchronized void setDefaultValues(JSONObject values) {
        for (Iterator<String> it = values.keys(); it.hasNext(); ) {
            String configId = it.next();
            JSONObject templates = values.optJSONObject(configId);
            if (templates == null) {
                Log.w(TAG, "TDRemoteConfig.setDefaultValues: [" + configId + "] is not an object, skipped");
                continue;
            }
            JSONObject target = defaults.optJSONObject(configId);
            try {
                if (target == null) {
                    target = new JSONObject();
                    defaults.put(configId, target);
                }
                for (Iterator<String> t = templates.keys(); t.hasNext(); ) {
                    String templateId = t.next();
                    target.put(templateId, templates.opt(templateId));
                }
            } catch (JSONException ignored) {
                // keys are never null
            }
        }
        Log.i(TAG, "TDRemoteConfig.setDefaultValues " + values);
    }

    private static JSONObject deepCopy(JSONObject source) {
        try {
            return new JSONObject(source.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
