// Stand-in for ThinkingData's TDStrategy (cn.thinkingdata.strategy): there is no strategy server,
// so a fetch finds nothing and the trigger listener is never called.
package cn.thinkingdata.strategy;

import android.util.Log;
import org.json.JSONObject;

public final class TDStrategy {
    private static final String TAG = "TDStandIn";

    /** Told of a strategy that triggered. */
    public interface TDStrategyTriggerListener {
        void onTrigger(TriggerResult result);
    }

    /** One triggered strategy. */
    public static final class TriggerResult {
        private final String appId;
        private final String taskId;
        private final String channelMsgType;
        private final String pushId;
        private final JSONObject content;
        private final JSONObject userParams;
        private final JSONObject opsProperties;

        public TriggerResult(String appId, String taskId, String channelMsgType, String pushId,
                             JSONObject content, JSONObject userParams, JSONObject opsProperties) {
            this.appId = appId;
            this.taskId = taskId;
            this.channelMsgType = channelMsgType;
            this.pushId = pushId;
            this.content = content;
            this.userParams = userParams;
            this.opsProperties = opsProperties;
        }

        public String getAppId() { return appId; }
        public String getTaskId() { return taskId; }
        public String getChannelMsgType() { return channelMsgType; }
        public String getPushId() { return pushId; }
        public JSONObject getContent() { return content; }
        public JSONObject getUserParams() { return userParams; }
        public JSONObject getOpsProperties() { return opsProperties; }

        @Override
        public String toString() {
            return "TriggerResult{appId=" + appId + ", taskId=" + taskId + ", channelMsgType=" + channelMsgType
                    + ", pushId=" + pushId + "}";
        }
    }

    private static volatile TDStrategyTriggerListener triggerListener;

    private TDStrategy() {}

    /** No server: nothing is fetched and nothing is reported. */
    public static void fetch() {
        Log.i(TAG, "TDStrategy.fetch: no server, no strategies");
    }

    public static void setTriggerListener(TDStrategyTriggerListener listener) {
        triggerListener = listener;
    }
}
