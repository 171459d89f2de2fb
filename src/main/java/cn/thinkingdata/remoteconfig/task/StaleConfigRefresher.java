/*
 * Fetches again every local config whose last update is more than six hours old. It scans a copy
 * of the timer's local key list.
 */
package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.core.RemoteConfigEntry;
import cn.thinkingdata.remoteconfig.core.RemoteConfigManager;
import cn.thinkingdata.remoteconfig.utils.ListUtils;
import cn.thinkingdata.remoteconfig.utils.TimeUtils;

import java.util.ArrayList;

//6个小时请求一次
public final class StaleConfigRefresher implements Runnable {
    public final ConfigTimer timer;

    public StaleConfigRefresher(ConfigTimer timer) {
        this.timer = timer;
    }

    @Override
    public final void run() {
        ArrayList<ConfigKey> targets = ListUtils.copy(timer.localConfigs);
        for (ConfigKey key : targets) {
            RemoteConfigManager config = RemoteConfigManager.getInstance(key.appId);
            if (config == null) {
                continue;
            }

            RemoteConfigEntry entry = config.configStore.get(key.configName);
            if (entry != null) {
                // Both updateTime and nowMillis are in milliseconds here.
                long diff = TimeUtils.nowMillis() - entry.updateTime;
                // 60 * 1000 * 60 * 6 is 21,600,000 ms, which is six hours. An entry updated seven
                // hours ago is fetched again; one updated an hour ago is left alone.
                if (diff > 60 * 1000 * 60 * 6) {
                    config.fetch(key.configName, 1, true);
                }
            }
        }
    }
}
