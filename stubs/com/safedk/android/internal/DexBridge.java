// Stand-in for the SafeDK application hook (com.safedk.android.internal.DexBridge): does nothing but log.
package com.safedk.android.internal;

import android.content.Context;
import android.util.Log;

public final class DexBridge {
    private DexBridge() {
    }

    public static void appClassOnCreateBefore(Context context) {
        Log.d("SafeDK", "DexBridge.appClassOnCreateBefore " + context.getClass().getName());
    }
}
