/*
 * Listens for one broadcast action on the application context and keeps a boolean flag and a
 * listener set, both guarded by the receiver's own lock. Each broadcast is wrapped in a u1d47
 * together with the receiver, intent and context and passed on. Static helpers let other code set
 * the flag and check whether the active network is connected.
 */
package com.ironsource.adqualitysdk.sdk.i;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.thinkingdata.analytics.aop.push.TAPushTrackHelper;

import com.ironsource.adqualitysdk.sdk.StringFog;

import java.util.HashSet;

public final class u1d3f extends BroadcastReceiver {

    public static final String ﻛ = StringFog.decrypt("", "");

    public boolean ﾇ = false;
    public final HashSet ｋ = new HashSet<>();
    public final Context ﾒ;

    public u1d3f(Context context) {
        // Using the application context ties the registration to the application rather than to
        // whatever context was passed in.
        this.ﾒ = context.getApplicationContext();
        u39b.ｋ(ﻛ, StringFog.decrypt("", ""));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(StringFog.decrypt("", ""));
        this.ﾒ.registerReceiver(this, intentFilter);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        TAPushTrackHelper.trackBroadcastReceiverNotification(this, context, intent);
        n.ﾒ(new u1d47(this, intent, context));
    }

    public static void ﾒ(u1d3f receiver, boolean value) {
        // Writes take the same lock as the synchronized getter, so readers on other threads see
        // the new value.
        synchronized (receiver) {
            receiver.ﾇ = value;
        }
    }

    public final void ﾇ() {
        HashSet<u5d4> listenersCopy;
        synchronized (this) {
            listenersCopy = new HashSet<u5d4>(ｋ);
        }
        // Only checks that every registered listener is non-null
        for (u5d4 listener : listenersCopy) {
            listener.getClass();
        }
    }

    public static boolean ﾒ(u1d3f receiver, Context context) {
        // Calling getClass makes a null receiver fail with a NullPointerException before any
        // lookup.
        receiver.getClass();
        // A null context yields no network info, so the method then returns false.
        NetworkInfo activeNetwork = context != null
                ? ((ConnectivityManager) context.getSystemService(StringFog.decrypt("", ""))).getActiveNetworkInfo()
                : null;

        if (activeNetwork != null && activeNetwork.isConnected()) {
            u39b.ﾒ(ﻛ, StringFog.decrypt("", "") + activeNetwork.getTypeName() + StringFog.decrypt("", ""));
            return true;
        }

        return false;
    }

    public final synchronized boolean ﾒ() {
        return ﾇ;
    }

}
