// Stand-in for the common base of ThinkingData's special events (first, updatable, overwritable):
// a name, its properties, the event type and the id the event is checked or updated by.
package cn.thinkingdata.analytics;

import org.json.JSONObject;

public abstract class TDEventModel {
    final String type;
    final String eventName;
    final JSONObject properties;
    String eventId;

    TDEventModel(String type, String eventName, JSONObject properties, String eventId) {
        this.type = type;
        this.eventName = eventName;
        this.properties = properties;
        this.eventId = eventId;
    }
}
