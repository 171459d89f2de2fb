// Stand-in for Meta Audience Network's AdSettings (com.facebook.ads.AdSettings): logs the options.
package com.facebook.ads;

import android.util.Log;

import java.util.Arrays;

public final class AdSettings {
    private AdSettings() {
    }

    public static void setDataProcessingOptions(String[] options) {
        Log.i("AdSettings", "setDataProcessingOptions " + Arrays.toString(options));
    }
}
