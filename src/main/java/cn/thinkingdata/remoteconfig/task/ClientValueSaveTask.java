/*
 * Merges a JSON object into the shared client value cache while holding the store lock, then saves
 * the result under "td_client_value".
 */
package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.utils.JsonUtils2;
import cn.thinkingdata.remoteconfig.utils.PrefsStore;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClientValueSaveTask implements Runnable {
    public final ClientValueStore owner;
    public final JSONObject json;

    public ClientValueSaveTask(ClientValueStore owner, JSONObject json) {
        this.owner = owner;
        this.json = json;
    }

    @Override
    public final void run() {
        synchronized (owner.lock) {
            owner.loadCache();
            try {
                // JsonUtils2 does the merge, with json as the source and the cache as the target.
                // A JSONException is printed and the save is skipped.
                JsonUtils2.merge(json, owner.cache);
                PrefsStore.getInstance().put("td_client_value", owner.cache.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
