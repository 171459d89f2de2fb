// Stand-in for ThinkingData's push-tracking hook (cn.thinkingdata.analytics.aop.push.TAPushTrackHelper):
// it logs the broadcast a receiver got; there is no push service here.
package cn.thinkingdata.analytics.aop.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class TAPushTrackHelper {
    private TAPushTrackHelper() {}

    public static void trackBroadcastReceiverNotification(BroadcastReceiver receiver, Context context, Intent intent) {
        Log.d("TDStandIn", "TAPushTrackHelper.trackBroadcastReceiverNotification receiver="
                + (receiver == null ? null : receiver.getClass().getName())
                + " action=" + (intent == null ? null : intent.getAction()));
    }
}
