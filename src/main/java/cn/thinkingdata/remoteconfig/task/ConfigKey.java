/*
 * Identifies one config by app id and config name. equals compares only those two fields through
 * TextUtils, which handles nulls, so forced never affects equality.
 */
package cn.thinkingdata.remoteconfig.task;

import android.text.TextUtils;

public final class ConfigKey {
    public final String appId;
    public final String configName;
    /**
     * Mutable flag. ConfigExpiryChecker fetches forced keys on every pass.
     */
    public boolean forced;

    public ConfigKey(String appId, String configName) {
        this.appId = appId;
        this.configName = configName;
    }

    @Override
    public final boolean equals(Object object) {
        if (object instanceof ConfigKey) {
            ConfigKey key = (ConfigKey) object;
            if (TextUtils.equals(appId, key.appId) &&
                    TextUtils.equals(configName, key.configName)) {
                return true;
            }
        }

        return false;
    }
}
