/*
 * Wraps a click listener so that each click goes first to the u142 handler, then to the inherited
 * ﾒ listener when it is set, and finally to the auto-track helper.
 */
package com.ironsource.adqualitysdk.sdk.i;

import android.view.View;

import cn.thinkingdata.analytics.aop.ThinkingDataAutoTrackHelper;

import com.ironsource.adqualitysdk.sdk.StringFog;

public final class u140 extends ufb8b implements View.OnClickListener {

    public static final String ｋ = StringFog.decrypt("", "");
    public final u142 ﾇ;

    public u140(final View.OnClickListener wrapped, u142 handler) {
        super(wrapped);
        this.ﾇ = handler;
    }

    @Override
    public final void onClick(View v) {
        // A failure in the handler is logged and swallowed, so the inherited listener and the
        // tracking call still run.
        try {
            ﾇ.ﾒ(this, v);
        } catch (Throwable e) {
            ufee4.ﾒ(ｋ, StringFog.decrypt("", ""), e, false);
        }

        if (ﾒ != null)
            ((View.OnClickListener) ﾒ).onClick(v);
        ThinkingDataAutoTrackHelper.trackViewOnClick(v, "");
    }
}
