// Stand-in for ThinkingData's TDOverWritableEvent: an event that a later one with the same id replaces.
package cn.thinkingdata.analytics;

import org.json.JSONObject;

public class TDOverWritableEvent extends TDEventModel {
    public TDOverWritableEvent(String eventName, JSONObject properties, String eventId) {
        super(TDAnalytics.TYPE_OVERWRITABLE, eventName, properties, eventId);
    }
}
