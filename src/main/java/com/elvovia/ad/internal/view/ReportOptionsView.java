/*
 * Builds a white vertical panel with one centered, tappable text row for each label/action pair,
 * in list order, followed by a thin spacer and a bordered Cancel button. A row tap runs its paired
 * Runnable. The Cancel tap calls the dismiss listener and records the click with the ThinkingData
 * helper. Every padding, gap, radius and stroke size goes through sizer.toPx. Touch events are
 * passed to DetectTouchUtils before normal dispatch.
 */
package com.elvovia.ad.internal.view;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.thinkingdata.analytics.aop.ThinkingDataAutoTrackHelper;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

import java.util.ArrayList;

public final class ReportOptionsView extends LinearLayout {
    public final DensityHelper sizer;
    public final DismissListener dismissListener;

    public ReportOptionsView(
            Activity activity, ArrayList<Pair<String, Runnable>> options, DensityHelper sizer, DismissListener dismissListener) {
        super(activity);
        this.sizer = sizer;
        this.dismissListener = dismissListener;

        // populate reads both sizer and dismissListener, so they must be assigned before it runs.
        // An empty options list still yields the spacer and the Cancel button.
        populate(activity, options);
    }

    /**
     * Adds views without clearing existing children, so a second call appends another full set of
     * rows and another Cancel button.
     */
    public final void populate(Activity activity, ArrayList<Pair<String, Runnable>> options) {
        setOrientation(LinearLayout.VERTICAL);
        int containerPadding = sizer.toPx(8);
        setPadding(containerPadding, containerPadding, containerPadding, containerPadding);
        setBackgroundColor(Color.WHITE);

        for (Pair<String, Runnable> pair : options) {
            String text = pair.first;
            // A row tap only runs the paired Runnable. It neither dismisses the dialog nor records
            // the click, and a null Runnable fails only when its row is tapped.
            View.OnClickListener onClick = (View v) -> {
                pair.second.run();
            };

            TextView itemView = new TextView(activity);
            int paddingY = sizer.toPx(8);
            int paddingX = sizer.toPx(16);
            itemView.setPadding(paddingX, paddingY, paddingX, paddingY);
            itemView.setText(text);
            itemView.setTextColor(Color.BLACK);
            itemView.setGravity(Gravity.CENTER);
            itemView.setOnClickListener(onClick);
            itemView.setClickable(true);
            itemView.setFocusable(true);

            ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
            shapeDrawable.getPaint().setColor(Color.WHITE);
            // With a null mask, the light-gray ripple is clipped to the white rectangle, so the
            // press effect fills exactly the row.
            RippleDrawable rippleDrawable =
                    new RippleDrawable(ColorStateList.valueOf(Color.LTGRAY), shapeDrawable, null);
            itemView.setBackground(rippleDrawable);
            addView(itemView);
        }

        // Spacer above the cancel button
        View spaceView = new View(activity);
        LayoutParams spaceParams = new LayoutParams(LayoutParams.MATCH_PARENT, sizer.toPx(5));
        spaceView.setLayoutParams(spaceParams);
        addView(spaceView);

        // Uses the platform's localized Cancel label.
        String cancelText = activity.getString(android.R.string.cancel);
        View.OnClickListener onCancel = (View v) -> {
            dismissListener.dismiss();
            ThinkingDataAutoTrackHelper.trackViewOnClick(v);
        };

        Button button = new Button(activity);
        button.setText(cancelText);
        button.setTextColor(Color.BLACK);
        button.setOnClickListener(onCancel);
        // Removing the state list animator and the elevation drops the default Button shadow and
        // press lift, leaving only the flat bordered background.
        button.setStateListAnimator(null);
        button.setElevation(0.0F);
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setShape(GradientDrawable.RECTANGLE);
        buttonBackground.setColor(Color.WHITE);
        buttonBackground.setCornerRadius(sizer.toPx(8));
        buttonBackground.setStroke(sizer.toPx(2), Color.LTGRAY);
        RippleDrawable buttonRippler =
                new RippleDrawable(ColorStateList.valueOf(Color.LTGRAY), buttonBackground, null);
        button.setBackground(buttonRippler);
        addView(button);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (1 == 0) {
            setMeasuredDimension(0, 0);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each touch goes to DetectTouchUtils along with the package name first. The super result
        // is returned unchanged, so dispatch behaves as normal.
        DetectTouchUtils.viewOnTouch("com.elvovia.ad", this, event);
        return super.dispatchTouchEvent(event);
    }
}
