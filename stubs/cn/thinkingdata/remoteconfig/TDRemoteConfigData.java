// Stand-in for ThinkingData's remote-config data (what TDRemoteConfig.getData returns): values by
// config id, then template id. toString gives the whole data as JSON {configId: {templateId: value}}.
package cn.thinkingdata.remoteconfig;

import org.json.JSONObject;

public final class TDRemoteConfigData {
    private final JSONObject root;

    TDRemoteConfigData(JSONObject root) {
        this.root = root;
    }

    /** The config with this id, or null when there is none. */
    public Config get(String configId) {
        JSONObject config = root.optJSONObject(configId);
        return config == null ? null : new Config(config);
    }

    @Override
    public String toString() {
        return root.toString();
    }

    public static final class Config {
        private final JSONObject templates;

        Config(JSONObject templates) {
            this.templates = templates;
        }

        /** The template's value, or null when the config has no such template. */
        public Value get(String templateId) {
            Object value = templates.opt(templateId);
            return value == null || value == JSONObject.NULL ? null : new Value(value);
        }
    }

    public static final class Value {
        private final Object value;

        Value(Object value) {
            this.value = value;
        }

        /** The value as text: a string as is, a JSON object or array as JSON text. */
        public String configValue() {
            return value.toString();
        }
    }
}
