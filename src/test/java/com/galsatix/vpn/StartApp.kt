package com.galsatix.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import com.galsatix.vpn.repository.LineRepository
import com.galsatix.vpn.ui.activity.MainActivity
import com.valvavio.jiasu.R
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README), left out of the test run: the stub API server, the app pointed at it
 * through base_url_list, MainActivity started and let start (sign-in, splash and its ad, line),
 * then a screenshot of what it shows, written to -Dscreenshot (default target/start.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        println("stub API server: ${server.baseUrl()}")
        val activity = launch(MainActivity::class.java)
        waitUntil(20000) { LineRepository.curLine != null }
        idleFor(6000)
        activity.findViewById<TextView>(R.id.tv_enter)?.performClick()
        idleFor(2000)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("screenshot") ?: "target/start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
