// A stand-in for the SVGA player's decoded animation (com.opensource.svgaplayer), not the real
// library: here an .svga asset is a single placeholder image, kept as a Bitmap.
package com.opensource.svgaplayer

import android.graphics.Bitmap

class SVGAVideoEntity(val bitmap: Bitmap)
