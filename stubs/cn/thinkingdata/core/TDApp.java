// Stand-in for ThinkingData's TDApp (cn.thinkingdata.core): starts the remote-config and strategy
// modules; with no server, remote config starts with one local fetch of its default values.
package cn.thinkingdata.core;

import android.content.Context;
import android.util.Log;
import cn.thinkingdata.remoteconfig.TDRemoteConfig;

public final class TDApp {
    private TDApp() {}

    public static void init(Context context, TDSettings options) {
        Log.i("TDStandIn", "TDApp.init " + options);
        TDRemoteConfig.fetch();
    }
}
