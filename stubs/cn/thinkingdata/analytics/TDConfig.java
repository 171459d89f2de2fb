// Stand-in for ThinkingData's TDConfig (cn.thinkingdata.analytics): one instance per app id,
// carrying the context, app id and server address.
package cn.thinkingdata.analytics;

import android.content.Context;
import android.util.Log;
import java.util.HashMap;
import java.util.Map;

public final class TDConfig {
    private static final Map<String, TDConfig> instances = new HashMap<>();

    final Context context;
    final String appId;
    final String serverUrl;

    private TDConfig(Context context, String appId, String serverUrl) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    public static synchronized TDConfig getInstance(Context context, String appId, String serverUrl) {
        String key = String.valueOf(appId);
        TDConfig config = instances.get(key);
        if (config == null) {
            config = new TDConfig(context, appId, serverUrl);
            instances.put(key, config);
        }
        return config;
    }

    public void enableAutoPush() {
        Log.i(TDAnalytics.TAG, "TDConfig.enableAutoPush appId=" + appId);
    }
}
