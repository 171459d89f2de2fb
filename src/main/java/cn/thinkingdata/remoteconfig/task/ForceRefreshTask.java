/*
 * Fetches one config for the given key, passing true as the third fetch argument. TimerHandler
 * builds this task for message code 3 and runs it on TaskExecutor.
 */
package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.core.RemoteConfigManager;

/**
 * 强制刷新
 */
public final class ForceRefreshTask implements Runnable {

    public final ConfigKey message;

    public ForceRefreshTask(ConfigKey message) {
        this.message = message;
    }

    @Override
    public final void run() {
        // A null key, or an app with no manager, ends the task without a fetch.
        if (message == null) {
            return;
        }

        RemoteConfigManager config = RemoteConfigManager.getInstance(message.appId);
        if (config == null) {
            return;
        }

        config.fetch(message.configName, 1, true);
    }
}
