/*
 * Builds a JSON snapshot from a broadcast's integer extras and publishes it to the static uff7a.へ
 * field under the uff7a class lock. A missing extra becomes -1. One value is stored as is, and
 * another as a rounded percentage of two extras.
 */
package com.ironsource.adqualitysdk.sdk.i;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.thinkingdata.analytics.aop.push.TAPushTrackHelper;

import com.ironsource.adqualitysdk.sdk.StringFog;
import com.safedk.android.internal.partials.IronSourceNetworkBridge;

import org.json.JSONObject;

public final class uff8d extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        TAPushTrackHelper.trackBroadcastReceiverNotification(this, context, intent);
        String tag = uff7a.ﾒ;
        JSONObject jsonObject = IronSourceNetworkBridge.jsonObjectInit();
        if (intent != null) {
            try {
                int value = intent.hasExtra(StringFog.decrypt("", "")) ? intent.getIntExtra(StringFog.decrypt("", ""), -1) : -1;
                jsonObject.put(uff7a.リ, value);

                int part = intent.hasExtra(StringFog.decrypt("", "")) ? intent.getIntExtra(StringFog.decrypt("", ""), -1) : -1;
                int whole = intent.hasExtra(StringFog.decrypt("", "")) ? intent.getIntExtra(StringFog.decrypt("", ""), -1) : -1;

                // Example: part 45 of whole 60 gives round(4500.0 / 60) = 75, while both extras
                // missing gives -100 / -1 = 100.
                jsonObject.put(uff7a.ト, Math.round((part * 100.0f) / whole));
            } catch (Throwable th) {
                u39b.ﻛ(uff7a.ﾒ, StringFog.decrypt("", "") + th.getLocalizedMessage());
            }
        }
        // A null intent still replaces the previous snapshot, with nothing put into the new
        // object.
        synchronized (uff7a.class) {
            uff7a.へ = jsonObject;
        }
    }

}
