// Stand-in for ThinkingData's remote-config data (what TDRemoteConfig.getData returns): values by
// config id, then template id. toString gives the whole data as JSON {configId: {templateId: value}}.
package cn.thinkingdata.remoteconfig;

import org.json.JSONObject;

public final class TDRemoteConfigData {
    private final JSONObject root;

    TDRemoteConfigData(JSONObject root) {
        this.root = root;
    }

    /** The config with this id; an empty one when there is none (the caller chains get(...).get(...).configValue()). */
    public Config get(String configId) {
        JSONObject config = root.optJSONObject(configId);
        return new Config(config == null ? new JSONObject() : config);
    }

    @Override
    public String toString() {
        return root.toString();
    }

    public static final class Config {
        private final JSONObject templates;

        private Config(JSONObject templates) {
            this.templates = templates;
        }

        /** The template's value; one whose configValue() is null when the config has no such template. */
        public Value get(String templateId) {
            Object value = templates.opt(templateId);
            return new Value(value == JSONObject.NULL ? null : value);
        }
    }

    public static final class Value {
        private final Object value;

        private Value(Object value) {
            this.value = value;
        }

        /** The value as text: a string as is, a JSON object or array as JSON text; null when there is none. */
        public String configValue() {
            return value == null ? null : value.toString();
        }
    }
}
