// A stand-in for the SVGA player's view (com.opensource.svgaplayer), not the real library: an
// ImageView (usable in XML layouts) that shows the placeholder image it is given. While animating it
// plays one loop every LOOP_MILLIS on the main thread, endlessly, and after each loop calls
// callback.onStep(0, 1.0) then callback.onRepeat(). stopAnimation() (or leaving the window) ends it;
// a running animation that is stopped reports onFinished().
package com.opensource.svgaplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.ImageView

class SVGAImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    companion object {
        const val LOOP_MILLIS = 1000L
    }

    var callback: SVGACallback? = null
    private var animating = false

    private val mainHandler = Handler(Looper.getMainLooper())
    private val loopEnd = object : Runnable {
        override fun run() {
            // The next loop is queued first, so a callback that restarts or stops the view replaces it.
            mainHandler.postDelayed(this, LOOP_MILLIS)
            callback?.onStep(0, 1.0)
            callback?.onRepeat()
        }
    }

    /** Starts (or restarts) the loops of the image now shown. */
    fun startAnimation() {
        mainHandler.removeCallbacks(loopEnd)
        animating = true
        mainHandler.postDelayed(loopEnd, LOOP_MILLIS)
    }

    fun stopAnimation() {
        mainHandler.removeCallbacks(loopEnd)
        if (animating) {
            animating = false
            callback?.onFinished()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAnimation()
    }
}
