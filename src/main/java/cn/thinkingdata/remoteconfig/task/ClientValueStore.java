/*
 * Holds the single in-memory JSON cache of client values that the add, remove and save tasks
 * share. Each task takes lock, calls loadCache, changes cache and then writes it back. Any use of
 * cache should therefore happen while lock is held.
 */
package cn.thinkingdata.remoteconfig.task;

import android.content.Context;

import cn.thinkingdata.remoteconfig.core.RemoteConfigManager;
import cn.thinkingdata.remoteconfig.utils.PrefsStore;

import org.json.JSONObject;

public final class ClientValueStore {

    /**
     * getInstance creates it lazily with double-checked locking.
     */
    public static ClientValueStore instance;
    public final Object lock = new Object();

    public JSONObject cache;

    public static ClientValueStore getInstance() {
        if (instance == null) {
            synchronized (ClientValueStore.class) {
                if (instance == null) {
                    instance = new ClientValueStore();
                }
            }
        }
        return instance;
    }

    /**
     * Loads at most once: after cache is non-null, later calls do nothing. It reads
     * "td_client_value" through PrefsStore. If that preference is missing or does not parse, it
     * tries the same key in the "td_strategy_sp" SharedPreferences. If that also fails, the cache
     * starts as an empty object.
     */
    public final void loadCache() {
        if (cache == null) {
            String jsonString;
            try {
                jsonString = "";
                if (PrefsStore.getInstance().pref != null) {
                    jsonString = PrefsStore.getInstance().pref.getString("td_client_value", "");
                }
                cache = new JSONObject(jsonString);
            } catch (Exception e) {
                try {
                    //读取失败时从td_strategy_sp中读取
                    jsonString = "{}";
                    // Without a manager context the second read is skipped, and the "{}" default
                    // gives an empty cache.
                    if (RemoteConfigManager.getInstance("").context != null) {
                        jsonString = RemoteConfigManager.getInstance("").context.getSharedPreferences("td_strategy_sp", Context.MODE_PRIVATE).getString("td_client_value", "{}");
                    }
                    cache = new JSONObject(jsonString);
                } catch (Exception e1) {
                    cache = new JSONObject();
                }
            }

        }
    }
}
