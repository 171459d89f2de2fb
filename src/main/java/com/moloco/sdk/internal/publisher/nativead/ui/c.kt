/*
 * Builds a RelativeLayout that shows one image filling the whole layout, with a second view built
 * from b placed at its bottom-start corner. Clicks on the image call the optional onImageClick
 * callback and are then reported to ThinkingData's click tracking, while the second view's
 * rendered callback is handed to buttonTracker. Every touch on the layout is also reported to
 * DetectTouchUtils before normal dispatch.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import android.content.Context
import android.net.Uri
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import cn.thinkingdata.analytics.aop.ThinkingDataAutoTrackHelper
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.z
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.r
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.b
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.h
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.j
import com.safedk.android.analytics.brandsafety.DetectTouchUtils

internal class c(
    context: Context,
    imageUri: Uri,
    watermark: z,
    onImageClick: (() -> Unit)?,
    externalLinkHandler: r = com.moloco.sdk.service_locator.a_2.h.f(),
    buttonTracker: h = j.a()
) : RelativeLayout(context) {

    companion object {
        const val ZERO_PADDING = 0
        const val BUTTON_PADDING = 16
    }

    init {
        val imageView = ImageView(context).apply {
            setImageURI(imageUri)
            layoutParams = LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The callback is optional; the ThinkingData click report runs even when it is null.
            setOnClickListener { view ->
                onImageClick?.invoke()
                ThinkingDataAutoTrackHelper.trackViewOnClick(view)
            }

        }

        val externalLinkButton = b(
            externalLinkHandler,
            context
        ).apply {
            val params =
                LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )

            params.addRule(ALIGN_PARENT_BOTTOM)
            params.addRule(ALIGN_PARENT_START)

            // setPadding takes pixels in left, top, right, bottom order, so this adds 16 px on the
            // left and bottom only, keeping the view off the corner.
            setPadding(BUTTON_PADDING, ZERO_PADDING, ZERO_PADDING, BUTTON_PADDING)

            onButtonRenderedListener = { button ->
                buttonTracker.a(button)
            }

            layoutParams = params
        }


        watermark.a(imageView)

        // The image is added first so the view added second is drawn above it.
        addView(imageView)
        addView(externalLinkButton)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Each touch is reported under the "com.moloco" tag; the method returns the normal
        // dispatch result, so reporting does not change how the touch is handled.
        DetectTouchUtils.viewOnTouch("com.moloco", this, event)
        return super.dispatchTouchEvent(event)
    }

    // The condition is always false, so the view is always measured normally
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (1 == 0) {
            setMeasuredDimension(0, 0)
            return
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
