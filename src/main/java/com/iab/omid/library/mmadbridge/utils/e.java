/*
 * Tracks HDMI audio plug broadcasts in a static output status that a() exposes. a(Context)
 * registers the receiver, and until it runs, or until a matching event arrives, the status stays
 * UNKNOWN. Only the plug-state extra of that broadcast changes the value.
 */
package com.iab.omid.library.mmadbridge.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import cn.thinkingdata.analytics.aop.push.TAPushTrackHelper;

import com.iab.omid.library.mmadbridge.adsession.DeviceCategory;
import com.iab.omid.library.mmadbridge.adsession.OutputDeviceStatus;

public class e {

    /**
     * Written by the receiver and read by a(), and starts as UNKNOWN.
     */
    private static OutputDeviceStatus a = OutputDeviceStatus.UNKNOWN;

    // The HDMI output status is only reported for connected TV devices
    public static OutputDeviceStatus a() {
        if (a_2.a() == DeviceCategory.CTV) {
            return a;
        }
        return OutputDeviceStatus.UNKNOWN;
    }

    public static void a(Context context) {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioManager.ACTION_HDMI_AUDIO_PLUG);

        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TAPushTrackHelper.trackBroadcastReceiverNotification(this, context, intent);
                if (intent.getAction() == AudioManager.ACTION_HDMI_AUDIO_PLUG) {
                    // The extra falls back to -1 when it is absent, and -1 or any value other than
                    // 0 or 1 falls through the switch and keeps the previous status. Example:
                    // state 0 gives NOT_DETECTED, and a later 1 gives UNKNOWN again.
                    int state = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, -1);
                    switch (state) {
                        case 1:
                            a = OutputDeviceStatus.UNKNOWN;
                            break;
                        case 0:
                            a = OutputDeviceStatus.NOT_DETECTED;
                            break;
                    }
                }

            }
        }, intentFilter);
    }
}
