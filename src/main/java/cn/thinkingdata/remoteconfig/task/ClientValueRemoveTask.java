/*
 * Deletes one key from the shared client value cache while holding the store lock, then writes the
 * full cache back to preferences.
 */
package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.utils.PrefsStore;

public final class ClientValueRemoveTask implements Runnable {
    public final ClientValueStore owner;
    public final String key;

    public ClientValueRemoveTask(ClientValueStore owner, String key) {
        this.owner = owner;
        this.key = key;
    }

    @Override
    public final void run() {
        synchronized (owner.lock) {
            // Loading first makes sure the removal and the save work on the persisted values
            // instead of a null cache.
            owner.loadCache();
            owner.cache.remove(key);
            PrefsStore.getInstance().put("td_client_value", owner.cache.toString());
        }
    }
}
