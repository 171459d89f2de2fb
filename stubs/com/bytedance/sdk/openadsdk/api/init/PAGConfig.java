// Stand-in for the Pangle SDK config (app id), built by PangleAdapter.initialize.
package com.bytedance.sdk.openadsdk.api.init;

public class PAGConfig {
    private final String appId;

    private PAGConfig(String appId) {
        this.appId = appId;
    }

    public static class Builder {
        private String appId;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public PAGConfig build() {
            return new PAGConfig(appId);
        }
    }
}
