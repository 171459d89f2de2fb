// Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer): a plain FrameLayout,
// no engine behind it.
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
    }
}
