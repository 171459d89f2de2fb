// Stand-in for ThinkingData's TDFirstEvent: an event accepted only once per first-check id.
package cn.thinkingdata.analytics;

import org.json.JSONObject;

public class TDFirstEvent extends TDEventModel {
    public TDFirstEvent(String eventName, JSONObject properties) {
        super(TDAnalytics.TYPE_FIRST, eventName, properties, null);
    }

    public void setFirstCheckId(String firstCheckId) {
        this.eventId = firstCheckId;
    }
}
