// Stand-in for ThinkingData's TDUpdatableEvent: an event whose properties a later one with the same id updates.
package cn.thinkingdata.analytics;

import org.json.JSONObject;

public class TDUpdatableEvent extends TDEventModel {
    public TDUpdatableEvent(String eventName, JSONObject properties, String eventId) {
        super(TDAnalytics.TYPE_UPDATABLE, eventName, properties, eventId);
    }
}
