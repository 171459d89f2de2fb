// Stand-in for ThinkingData's preset properties (what TDAnalytics.getPresetProperties returns).
package cn.thinkingdata.analytics;

import org.json.JSONObject;

public final class TDPresetProperties {
    private final JSONObject properties;

    TDPresetProperties(JSONObject properties) {
        this.properties = properties;
    }

    /** A copy of the preset properties that go with events. */
    public JSONObject toEventPresetProperties() {
        return TDAnalytics.copy(properties);
    }
}
