/*
 * Shows a report options view as a sheet inside an AdReportDialogActivity, and finishes that
 * activity when close is called or the user taps outside the sheet. The closing animation is
 * skipped on versions below 34.
 */
package com.elvovia.ad.internal.view;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import cn.thinkingdata.analytics.aop.ThinkingDataAutoTrackHelper;

import com.elvovia.ad.AdReportDialogActivity;

public final class ReportDialogController {
    public final AdReportDialogActivity activity;

    public ReportDialogController(AdReportDialogActivity activity) {
        this.activity = activity;
    }

    public final void close() {
        activity.finish();
        // Disable the closing transition on versions below API 34
        if (Build.VERSION.SDK_INT < 34) {
            activity.overridePendingTransition(0, 0);
        }
    }

    public final void show(ReportOptionsView reportOptionsView) {
        View container = new ReportSheetLayout(activity, reportOptionsView);
        // A null listener still marks the sheet clickable, so taps inside it are consumed and
        // never reach the root's closing listener.
        container.setOnClickListener(null);

        // Tapping outside the sheet closes the dialog
        ViewGroup activityRoot = (ViewGroup) activity.findViewById(android.R.id.content);
        activityRoot.setBackgroundColor(Color.TRANSPARENT);
        // The click is recorded with the ThinkingData helper after close has already finished the
        // activity.
        activityRoot.setOnClickListener((View v) -> {
            close();
            ThinkingDataAutoTrackHelper.trackViewOnClick(v);
        });
        activityRoot.addView(container);
    }
}
