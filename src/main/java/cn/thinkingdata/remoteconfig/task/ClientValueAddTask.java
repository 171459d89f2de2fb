/*
 * Adds a delta to one numeric client value while holding the store lock, then writes the whole
 * cache back under "td_client_value".
 */
package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.utils.PrefsStore;

public final class ClientValueAddTask implements Runnable {

    public final ClientValueStore owner;
    public final String key;
    public final double delta;

    public ClientValueAddTask(ClientValueStore owner, String key, double delta) {
        this.owner = owner;
        this.key = key;
        this.delta = delta;
    }

    @Override
    public final void run() {
        synchronized (owner.lock) {
            owner.loadCache();
            Object value;
            try {
                value = owner.cache.opt(key);
                // Only Integer, Double, Float or Long values change. A missing or non-numeric key
                // is left alone and nothing is written. Example: a stored 3 with delta 1.5 becomes
                // 4.5, saved as a Double.
                if (value instanceof Integer || value instanceof Double ||
                        value instanceof Float || value instanceof Long) {
                    // Any exception thrown by the update or the save is caught and ignored.
                    owner.cache.put(key, delta + Double.parseDouble(value.toString()));
                    PrefsStore.getInstance().put("td_client_value", owner.cache.toString());
                }
            } catch (Exception ignored) {
            }
        }
    }
}
