package com.cyvazo.capture.view

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.SurfaceView
import android.view.View

import com.cyvazo.capture.activity.CaptureActivity

/**
 * custom preview which scales to the given camera resolution without changing its aspect ratio
 */
class StreamPreview : SurfaceView {

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context) : super(context)


    /**
     * the measuring behavior:
     * in portrait mode the measured height is kept and the width follows the camera aspect ratio,
     * in landscape mode the measured width is kept and the height follows the camera aspect ratio
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        // simply return the width or height from the parents layout params
        val heightSpec = View.MeasureSpec.getSize(heightMeasureSpec)
        val widthSpec = View.MeasureSpec.getSize(widthMeasureSpec)
        var resWidth = CaptureActivity.videoResolution.width
        var resHeight = CaptureActivity.videoResolution.height
        // A non-null usedVideoResolution overrides videoResolution.
        if (CaptureActivity.usedVideoResolution != null) {
            resWidth = CaptureActivity.usedVideoResolution!!.width
            resHeight = CaptureActivity.usedVideoResolution!!.height
        }

        // Portrait swaps the resolution's sides so the ratio matches an upright view.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (CaptureActivity.usedVideoResolution != null) {
                resWidth = CaptureActivity.usedVideoResolution!!.height
                resHeight = CaptureActivity.usedVideoResolution!!.width
            } else {
                resWidth = CaptureActivity.videoResolution.height
                resHeight = CaptureActivity.videoResolution.width
            }
            // Keeps the given height. For 1280x720 and height 1920: width = 1920 * 720 / 1280 =
            // 1080.
            setMeasuredDimension(heightSpec * resWidth / resHeight, heightSpec)

        } else {
            // Keeps the given width. For 1280x720 and width 1920: height = 1920 * 720 / 1280 =
            // 1080. The result is truncated, and a zero side divides by zero.
            setMeasuredDimension(widthSpec, widthSpec * resHeight / resWidth)
        }

    }

}
