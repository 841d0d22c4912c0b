// A stand-in for the SVGA player's callback interface (com.opensource.svgaplayer), not the real
// library: what SVGAImageView reports while it animates.
package com.opensource.svgaplayer

interface SVGACallback {
    fun onPause()
    fun onFinished()
    fun onRepeat()
    fun onStep(frame: Int, percentage: Double)
}
