/*
 * Forwards each received broadcast to the u2179 callback, using a dispatcher, request and event
 * info and an argument list that are all fixed at construction. The synchronous flag chooses
 * between handling the broadcast inline and passing it on wrapped in a u2b7.
 */
package com.ironsource.adqualitysdk.sdk.i;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.thinkingdata.analytics.aop.push.TAPushTrackHelper;

import com.ironsource.adqualitysdk.sdk.StringFog;

import java.util.ArrayList;
import java.util.List;

public final class u296 extends BroadcastReceiver {

    public final uff6d ﻏ;
    public final boolean ﾒ;
    public final u2179 ﾇ;
    public final u150b ｋ;
    public final ufb54 ﻛ;
    public final List ﻐ;

    public u296(final uff6d dispatcher,
                final u2179 callback,
                final ufb54 eventInfo,
                final u150b requestInfo,
                final List argList,
                final boolean synchronous) {
        super();
        this.ﻏ = dispatcher;
        this.ﾒ = synchronous;
        this.ﾇ = callback;
        this.ｋ = requestInfo;
        this.ﻛ = eventInfo;
        this.ﻐ = argList;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        TAPushTrackHelper.trackBroadcastReceiverNotification(this, context, intent);
        try {
            if (ﾒ) {
                // On the inline path, the stored arguments plus this receiver, context and intent
                // go through the dispatcher's static ﾒ. The resulting list is handed to the
                // callback along with the request info.
                ArrayList args = uff6d.ﾒ(ﻏ, ﻐ, new Object[]{this, context, intent});
                ﾇ.ﾒ(ｋ, ｋ.ｋ, ﻛ, args);
            } else {
                n.ｋ(new u2b7(this, context, intent));
            }
        } catch (Throwable th) {
            ufee4.ﾒ(ﻛ.ﾇ(), StringFog.decrypt("", "") + ﾇ.ﾒ, th, false);
        }
    }

}
