// A stand-in for the SVGA player's parser (com.opensource.svgaplayer), not the real library: it
// decodes an asset (a placeholder image, e.g. PNG bytes in assets/svga/*.svga) with BitmapFactory and
// posts the result to the main thread: onComplete with the entity, or onError when the asset is
// missing or is not an image.
package com.opensource.svgaplayer

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.IOException

class SVGAParser(context: Context) {
    private val context = context.applicationContext ?: context
    private val mainHandler = Handler(Looper.getMainLooper())

    interface ParseCompletion {
        fun onComplete(svgaVideoEntity: SVGAVideoEntity)
        fun onError()
    }

    fun decodeFromAssets(name: String, callback: ParseCompletion) {
        val bitmap = try {
            context.assets.open(name).use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            null
        }
        mainHandler.post {
            if (bitmap != null) callback.onComplete(SVGAVideoEntity(bitmap)) else callback.onError()
        }
    }
}
