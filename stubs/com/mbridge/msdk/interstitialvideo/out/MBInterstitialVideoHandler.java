// Stand-in for the Mintegral interstitial-video handler (no network): load fills (load success,
// then video load success); show reports show, video complete and close, each posted on the main looper.
package com.mbridge.msdk.interstitialvideo.out;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

public class MBInterstitialVideoHandler {
    private final MBridgeIds ids;
    private InterstitialVideoListener listener;

    public MBInterstitialVideoHandler(Context context, String placementId, String unitId) {
        this.ids = new MBridgeIds();
    }

    public void setInterstitialVideoListener(InterstitialVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        InterstitialVideoListener l = listener;
        if (l == null) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> l.onLoadSuccess(ids));
        handler.post(() -> l.onVideoLoadSuccess(ids));
    }

    public void show() {
        InterstitialVideoListener l = listener;
        if (l == null) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> l.onAdShow(ids));
        handler.post(() -> l.onVideoComplete(ids));
        handler.post(() -> l.onAdClose(ids, new RewardInfo()));
    }
}
