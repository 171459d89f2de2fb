/*
 * Scans either the local or the remote list of tracked config keys. It reports each entry whose
 * expiry time is 0 or has passed, then fetches the config again for those entries and for keys
 * marked forced. TimerHandler builds one checker per tick and runs it on TaskExecutor.
 */
package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.core.RemoteConfigEntry;
import cn.thinkingdata.remoteconfig.core.RemoteConfigManager;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.utils.ListUtils;
import cn.thinkingdata.remoteconfig.utils.Logger2;

import java.util.ArrayList;

/**
 * 配置过期检查，过期时通知并重新拉取
 */
public final class ConfigExpiryChecker implements Runnable {

    public final ConfigTimer timer;
    //1-本地，2-远端
    public final int mode;

    public ConfigExpiryChecker(ConfigTimer timer, int mode) {
        this.timer = timer;
        this.mode = mode;

    }

    @Override
    public final void run() {
        ArrayList<ConfigKey> targets;
        if (mode == 1) {
            // Iterates over a copy, so keys added or removed during the loop do not affect this
            // pass. Any mode other than 1 selects the remote list.
            targets = ListUtils.copy(timer.localConfigs);
        } else {
            targets = ListUtils.copy(timer.remoteConfigs);
        }

        for (ConfigKey key : targets) {
            RemoteConfigManager remoteConfig = RemoteConfigManager.getInstance(key.appId);
            // Keys whose manager or stored entry is gone are skipped.
            if (remoteConfig == null) {
                continue;
            }

            RemoteConfigEntry entry = remoteConfig.configStore.get(key.configName);
            if (entry == null) {
                continue;
            }

            // expireTime is compared in seconds. With expireTime 1000 and a clock reading of 1001
            // s, the entry counts as expired.
            boolean expired = System.currentTimeMillis() / 1000 > entry.expireTime;
            if (expired) {
                Logger2.info("remote config is expired");
            }

            // An expireTime of 0 also triggers the expiry callback.
            boolean callbackNeeded = entry.expireTime == 0 || expired;
            if (callbackNeeded) {
                TDRemoteConfigObservable.getInstance().notifyOnConfigExpired(key.appId, key.configName, entry.meta.origin);
            }

            // Forced keys are fetched on every pass, even while still valid. Other keys are
            // fetched only when the callback fired.
            if (callbackNeeded || key.forced) {
                remoteConfig.fetch(key.configName, 1, false);
            }
        }
    }
}
