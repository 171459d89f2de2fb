// Stand-in for the Mintegral rewarded-video handler (no network): load fills (load success, then
// video load success); show reports show, video complete and close, each posted on the main looper.
package com.mbridge.msdk.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MBRewardVideoHandler {
    private final MBridgeIds ids;
    private RewardVideoListener listener;

    public MBRewardVideoHandler(Context context, String placementId, String unitId) {
        this.ids = new MBridgeIds();
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        RewardVideoListener l = listener;
        if (l == null) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> l.onLoadSuccess(ids));
        handler.post(() -> l.onVideoLoadSuccess(ids));
    }

    public void show() {
        RewardVideoListener l = listener;
        if (l == null) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> l.onAdShow(ids));
        handler.post(() -> l.onVideoComplete(ids));
        handler.post(() -> l.onAdClose(ids, new RewardInfo()));
    }
}
