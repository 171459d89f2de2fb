/*
 * Keeps one shared instance that tracks whether the screen is off and whether the device is
 * locked, and passes the combined "off or locked" value to the sessions from c.c().b() whenever it
 * flips. a(Context) keeps the context weakly and registers a screen on/off receiver, while a()
 * polls the keyguard for the lock state. Both paths call a(boolean, boolean) before they update b
 * or c_3, so the comparison sees the old state. a(Context) must run before a(), because a() reads
 * the weak reference it sets.
 */
package com.iab.omid.library.appodeal.internal;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.thinkingdata.analytics.aop.push.TAPushTrackHelper;

import com.iab.omid.library.appodeal.adsession.a_2;

import java.lang.ref.WeakReference;

public class j {

    /**
     * Created eagerly and returned by b().
     */
    private static j d = new j();
    private WeakReference<Context> a;
    /**
     * Last screen-off value written by the receiver.
     */
    private boolean b = false;
    /**
     * Last device-locked value written by a().
     */
    private boolean c_3 = false;

    public static j b() {
        return d;
    }

    public void a() {
        Context context = a.get();
        // The context is held weakly and may have been collected, in which case the poll does
        // nothing.
        if (context != null) {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                boolean currDeviceLocked = keyguardManager.isDeviceLocked();
                // Uses the stored screen state with the new lock state, and writes c_3 only
                // afterwards so the old lock state is still there to compare against.
                a(this.b, currDeviceLocked);
                this.c_3 = currDeviceLocked;
            }
        }
    }

    public void a(Context context) {
        if (context == null)
            return;

        a = new WeakReference<>(context);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);

        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TAPushTrackHelper.trackBroadcastReceiverNotification(this, context, intent);
                boolean currScreenOff;

                // Any other action returns early and leaves the state unchanged.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    currScreenOff = true;
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    currScreenOff = false;
                } else {
                    return;
                }
                // Passes the stored lock state, and b is written only after the call so that the
                // comparison still uses the previous screen state.
                j.this.a(currScreenOff, j.this.c_3);
                j.this.b = currScreenOff;
            }
        }, intentFilter);
    }

    // Informs every active ad session when the combined "screen off or device locked" state changes
    public void a(boolean screenOff, boolean deviceLocked) {
        // Example: b and c_3 both false, then the screen turns off, so true differs from false and
        // the sessions get true; a later lock poll gives true against true and sends nothing.
        boolean screenOffOrDeviceLocked = deviceLocked || screenOff;
        boolean prevScreenOffOrDeviceLocked = this.c_3 || this.b;
        if (screenOffOrDeviceLocked != prevScreenOffOrDeviceLocked) {
            for (a_2 session : c.c().b()) {
                session.d().b(screenOffOrDeviceLocked);
            }
        }
    }
}
