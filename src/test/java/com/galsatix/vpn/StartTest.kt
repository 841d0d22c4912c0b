package com.galsatix.vpn

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.galsatix.vpn.repository.LineRepository
import com.galsatix.vpn.ui.activity.MainActivity
import com.galsatix.vpn.ui.fragment.SplashFragment
import com.valvavio.jiasu.R
import com.valvavio.jiasu.util.PrefersUtil
import org.junit.Assert.*
import org.junit.Test

class StartTest : AppTest() {
    private fun splash(activity: FragmentActivity) =
        activity.supportFragmentManager.fragments.firstOrNull { it is SplashFragment }

    @Test
    fun firstStartSignsInAsTouristShowsSplashAdAndPicksLine() {
        val activity = launch(MainActivity::class.java)
        waitUntil { LineRepository.curLine != null && splash(activity)?.view != null }
        val user = PrefersUtil.getUserInfo()
        assertTrue(user.isTourist())
        assertNotNull(PrefersUtil.getConfig())
        assertEquals("ID:${user.id}", activity.findViewById<TextView>(R.id.tv_user_id).text.toString())
        assertEquals(LineRepository.curLine!!.ssr_name, activity.findViewById<TextView>(R.id.tv_line_text).text.toString())
        // the splash ad counts down, then its skip label ends the splash
        idleFor(6000)
        activity.findViewById<TextView>(R.id.tv_enter).performClick()
        waitUntil { splash(activity) == null }
    }
}
