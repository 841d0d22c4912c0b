/*
 * Checks what MainActivity does on start: tourist sign-in with config, the splash ad and a chosen
 * line; refreshing a stale saved user from the server so other screens show the server's figures;
 * and showing a saved notice next to a forced update dialog. Each test waits on observable state,
 * except the fixed idle for the splash countdown. The version test edits the stub server's live
 * config and resets it in finally.
 */
package com.galsatix.vpn

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.galsatix.vpn.repository.LineRepository
import com.galsatix.vpn.ui.activity.MainActivity
import com.galsatix.vpn.ui.activity.ShareActivity
import com.galsatix.vpn.ui.welfare.WelfareActivity
import com.galsatix.vpn.ui.fragment.SplashFragment
import com.valvavio.jiasu.R
import com.valvavio.jiasu.util.PrefersUtil
import android.view.View
import com.galsatix.vpn.bean.NoticeMo
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class StartTest : OwnAccountTest() {
    /**
     * Null once the splash fragment has been removed from the activity.
     */
    private fun splash(activity: FragmentActivity) =
        activity.supportFragmentManager.fragments.firstOrNull { it is SplashFragment }

    @Test
    fun firstStartSignsInAsTouristShowsSplashAdAndPicksLine() {
        val activity = launch(MainActivity::class.java)
        // The line and the splash view come from separate steps of the start, so both are awaited.
        waitUntil { LineRepository.curLine != null && splash(activity)?.view != null }
        val user = PrefersUtil.getUserInfo()
        assertTrue(user.isTourist())
        assertNotNull(PrefersUtil.getConfig())
        assertEquals("ID:${user.id}", activity.findViewById<TextView>(R.id.tv_user_id).text.toString())
        // The line label shows the chosen line's ssr_name.
        assertEquals(LineRepository.curLine!!.ssr_name, activity.findViewById<TextView>(R.id.tv_line_text).text.toString())
        // the splash ad counts down, then its skip label ends the splash
        idleFor(6000)
        activity.findViewById<TextView>(R.id.tv_enter).performClick()
        // Tapping the skip label removes the splash fragment.
        waitUntil { splash(activity) == null }
    }

    @Test
    fun restartFetchesTheSavedUserSoWelfareAndShareShowTheServersFigures() {
        val stale = phoneSignIn()
        // invite signs stale in again and saves the updated user, which the next line overwrites
        // with the old copy.
        invite(stale)
        PrefersUtil.saveUserInfo(stale) // as saved before the server's coins and invite
        launch(MainActivity::class.java)
        // A changed gift_money shows the start fetched the user and saved the fresh copy.
        waitUntil { PrefersUtil.getUserInfo().gift_money != stale.gift_money }
        val welfare = launch(WelfareActivity::class.java)
        assertEquals("持有星币:  10", welfare.findViewById<TextView>(R.id.tv_xb).text.toString())
        val share = launch(ShareActivity::class.java)
        assertEquals("我的星币：10", share.findViewById<TextView>(R.id.tv_share_xb).text.toString())
        assertEquals("邀请人数：1", share.findViewById<TextView>(R.id.tv_share_invite_people).text.toString())
    }

    @Test
    fun savedNoticeShowsAndAppBelowMinimumVersionGetsForcedUpdate() {
        signIn()
        PrefersUtil.saveNotice(NoticeMo(content = "维护公告"))
        val android = server.config().getAsJsonObject("version").getAsJsonObject("android")
        // Setting min and max to 99 puts the app below the minimum version, which makes the update
        // forced.
        android.addProperty("min", 99)
        android.addProperty("max", 99)
        try {
            launch(MainActivity::class.java)
            waitUntil {
                ShadowDialog.getShownDialogs().any { it.findViewById<View>(R.id.versionchecklib_version_dialog_cancel) != null }
            }
            val dialogs = ShadowDialog.getShownDialogs()
            // The notice dialog shows alongside the update dialog; the safe call skips dialogs
            // without the notice view.
            assertTrue(dialogs.any { it.findViewById<TextView>(R.id.tv_notice_dialog_content)?.text.toString() == "维护公告" })
            val update = dialogs.first { it.findViewById<View>(R.id.versionchecklib_version_dialog_cancel) != null }
            // A forced update hides the cancel button.
            assertEquals(View.GONE, update.findViewById<View>(R.id.versionchecklib_version_dialog_cancel).visibility)
        } finally {
            // Puts the version back to 1 so later tests do not meet the update dialog.
            android.addProperty("min", 1)
            android.addProperty("max", 1)
        }
    }
}
