// A stand-in for the SVGA player's drawable (com.opensource.svgaplayer), not the real library: it
// draws the entity's placeholder image stretched to its bounds.
package com.opensource.svgaplayer

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class SVGADrawable(val videoItem: SVGAVideoEntity) : Drawable() {
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    override fun draw(canvas: Canvas) {
        canvas.drawBitmap(videoItem.bitmap, null, bounds, paint)
    }

    override fun getIntrinsicWidth(): Int = videoItem.bitmap.width

    override fun getIntrinsicHeight(): Int = videoItem.bitmap.height

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
