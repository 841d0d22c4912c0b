/*
 * Exercises MainActivity's tabs and its Link tab against the stub server: tab switching, the
 * back-press warning, the expiry path when no panel answers, and a full connect, disconnect and
 * run-out cycle. The tests read state from PrefersUtil's saved user, from LiveEventBus keys such
 * as RECHARGE_SUCCESS, LINK_OK and Run_Out, and from the tunnel state on
 * ShadowsocksApplication.apps. Dialogs and toasts are read through Robolectric's shadows, and VPN
 * consent is granted by handing the recorded activity request a RESULT_OK result.
 */
package com.galsatix.vpn

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.galsatix.vpn.bean.UserInfoMo
import com.galsatix.vpn.constants.Constants
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.repository.LineRepository
import com.galsatix.vpn.ui.activity.MainActivity
import com.galsatix.vpn.ui.util.Utils
import com.galsatix.vpn.ui.dialog.AllQukDialog
import com.galsatix.vpn.ui.dialog.LineChangeDialog
import com.galsatix.vpn.ui.dialog.MsgBox
import com.galsatix.vpn.ui.dialog.VipTimeOutDialog
import com.galsatix.vpn.ui.fragment.LinkFragment
import com.galsatix.vpn.ui.fragment.MineFragment
import com.galsatix.vpn.ui.shop.fragment.ShopFragment
import com.jalderio.svpn.ShadowsocksApplication
import com.lu.lulib.liveeventbus.LiveEventBus
import com.valvavio.jiasu.R
import com.valvavio.jiasu.http.ApiManager2
import com.valvavio.jiasu.http.apiservice.UserApiService
import com.valvavio.jiasu.util.PrefersUtil
import okhttp3.MultipartBody
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

class LinkTest : AppTest() {
    /**
     * The Link tab is found by its class-name tag; the cast throws if it is missing.
     */
    private fun linkFragment(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentByTag(LinkFragment::class.java.name) as LinkFragment

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * A toast made with text returns it here; for one built from a custom view the fallback reads
     * android.R.id.message from that view, and gives "null" when neither exists.
     */
    private fun toastText(): String = ShadowToast.getTextOfLatestToast()?.toString()?.takeIf { it.isNotEmpty() }
        ?: ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text.toString()

    @Test
    fun tabsSwitchAnimationTextAndFragmentAndFirstBackWarns() {
        signIn()
        val activity = launch(MainActivity::class.java)
        // Index i in tags, texts and svgas names the same tab: Link, Shop, Mine.
        val tags = listOf(LinkFragment::class.java.name, ShopFragment::class.java.name, MineFragment::class.java.name)
        val texts = listOf(R.id.tv_main_link, R.id.tv_main_shop, R.id.tv_main_mine)
        val svgas = listOf(R.id.svga_link, R.id.svga_shop, R.id.svga_mine)
        // Visiting 1, 2 then 0 has every tab selected and unselected at least once and ends back
        // on Link.
        for (selected in listOf(1, 2, 0)) {
            click(activity, texts[selected])
            for (i in 0..2) {
                // The selected tab swaps its label for its animation view, found through the
                // label's parent.
                assertEquals(if (i == selected) View.INVISIBLE else View.VISIBLE, activity.findViewById<View>(texts[i]).visibility)
                assertEquals(if (i == selected) View.VISIBLE else View.INVISIBLE, (activity.findViewById<View>(texts[i]).parent as View).findViewById<View>(svgas[i]).visibility)
                val fragment = activity.supportFragmentManager.findFragmentByTag(tags[i])
                assertEquals(i == selected, fragment != null && fragment.isVisible)
            }
        }
        // The first back press only warns with a toast naming the app; the activity does not
        // finish.
        activity.onBackPressed()
        idleFor(100)
        assertEquals("再按就退出${activity.getString(com.lu.lulib.R.string.app_name)}了!", toastText())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun linkTabWithoutAUserOrAtLevelZeroShowsTheExpiry() {
        // no saved user and no panel to sign in at: a tap on connect treats the missing user as expired
        val closed = ServerSocket(0).use { it.localPort }
        val view = withUrls("http://127.0.0.1:$closed/") {
            val activity = launch(MainActivity::class.java)
            // The failed start shows a MsgBox; the Link tab's view is taken here, inside withUrls,
            // and used after the URL list is restored.
            waitUntil { ShadowDialog.getLatestDialog() is MsgBox }
            linkFragment(activity).requireView()
        }
        view.findViewById<View>(R.id.svga_link).performClick()
        idleFor(100)
        assertTrue(ShadowDialog.getLatestDialog() is VipTimeOutDialog)
        // a saved user at level 0 reads the first level's labels
        PrefersUtil.saveUserInfo(UserInfoMo(class_expire = "2000-01-01 00:00:00", vip_level = 0))
        // Posting RECHARGE_SUCCESS makes the Link tab read the saved user again.
        LiveEventBus.get().with(LEventBus.RECHARGE_SUCCESS, Boolean::class.java).post(true)
        idleFor(100)
        assertEquals(Constants.VipConfig.vip_line_type_configs[0], text(view, R.id.tv_line_type))
        assertEquals(Constants.VipConfig.vip_vip_type_configs_2[0], text(view, R.id.tv_vip_type))
    }

    @Test
    fun linkTabShowsUserAndConnectsOnlyWithTimeLeft() {
        signIn()
        // Built directly instead of through launch, so the finally block below destroys it.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            val activity = controller.get()
            waitUntil { LineRepository.curLine?.name == "hk-01" }
            val fragment = linkFragment(activity)
            val view = fragment.requireView()
            val user = PrefersUtil.getUserInfo()
            assertEquals("ID:${user.id}", text(view, R.id.tv_user_id))
            // A fresh tourist from the stub starts with no time left and 1.0GB of traffic.
            assertEquals("加速时长已用完", text(view, R.id.tv_line_time))
            assertEquals("剩余流量:1.0GB", text(view, R.id.tv_transfer))
            assertEquals(Constants.VipConfig.vip_vip_type_configs_2[0], text(view, R.id.tv_vip_type))
            assertEquals(Constants.VipConfig.vip_line_type_configs[0], text(view, R.id.tv_line_type))

            // mode dialog: smart mode is saved on confirm and the line-change notice follows
            click(activity, R.id.ll_line_mode)
            val mode = ShadowDialog.getLatestDialog() as AllQukDialog
            mode.findViewById<View>(R.id.btn_intelligence).performClick()
            mode.findViewById<View>(R.id.tv_sure).performClick()
            idleFor(100)
            // The smart-mode button saves mode 3.
            assertEquals(3, PrefersUtil.getAutoMode())
            assertEquals("智能加速", text(view, R.id.tv_mode_value))
            assertTrue(ShadowDialog.getLatestDialog() is LineChangeDialog && ShadowDialog.getLatestDialog().isShowing)

            // a tourist starts expired: connect shows the expiry dialog
            view.findViewById<View>(R.id.svga_link).performClick()
            idleFor(100)
            assertTrue(ShadowDialog.getLatestDialog() is VipTimeOutDialog)
            // The tunnel reports 4 here, the same state as after the disconnect below.
            assertEquals(4, ShadowsocksApplication.apps.tunnel.getState())

            // watch three ads and exchange the points for a day, as the ad-points screen does
            val api = ApiManager2.getInstance().getService(UserApiService::class.java)
            // Each ad call must succeed; the points from three are then spent by buy with shop 21.
            repeat(3) { assertTrue(api.Ad().blockingFirst().isSuccess) }
            val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("shop", "21").build()
            assertTrue(api.buy(body).blockingFirst().isSuccess)
            PrefersUtil.saveUserInfo(api.userInfo().blockingFirst().data)
            // Saving the fetched user and cycling pause and resume makes the tab show the
            // remaining time and the level labels for a user with time.
            controller.pause().resume()
            assertTrue(text(view, R.id.tv_line_time).startsWith("剩余时长:"))
            assertEquals(Constants.VipConfig.vip_vip_type_configs_1[0], text(view, R.id.tv_vip_type))

            var linked = false
            // linked keeps the latest LINK_OK value; the activity owns the observer, so it follows
            // that lifecycle.
            LiveEventBus.get().with(LEventBus.LINK_OK, Boolean::class.java).observe(activity) { linked = it }
            view.findViewById<View>(R.id.svga_link).performClick()
            // the system asks for VPN consent once; the user allows it
            waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
            // The test takes the recorded consent request and returns RESULT_OK to the activity,
            // as a user allowing it would.
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
            waitUntil { linked }
            // After connecting the tunnel reports 2, unlike the 4 seen while stopped.
            assertEquals(2, ShadowsocksApplication.apps.tunnel.getState())
            assertEquals("bypass-lan-china", ShadowsocksApplication.apps.profileManager.getProfile(ShadowsocksApplication.apps.profileId())!!.route)
            assertTrue(fragment.animationList.containsAll(listOf(LinkFragment.SVGAAnimation.SUCCESS, LinkFragment.SVGAAnimation.Connected)))
            // a Link tab that binds to the engine while it is connected shows the link
            val again = Robolectric.buildActivity(MainActivity::class.java).setup()
            // A second MainActivity binds to the running engine; its Link tab must reach isRunning
            // with no tap, and it is destroyed at once so only the first activity remains.
            waitUntil { linkFragment(again.get()).isRunning }
            again.pause().stop().destroy()

            // A tap while connected disconnects and clears the animation list.
            view.findViewById<View>(R.id.svga_link).performClick()
            idleFor(100)
            assertEquals(4, ShadowsocksApplication.apps.tunnel.getState())
            assertTrue(fragment.animationList.isEmpty())

            // time running out while connected posts Run_Out, which stops the link
            view.findViewById<View>(R.id.svga_link).performClick()
            waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
            // Reset after the result so the wait below passes only on this connection's LINK_OK.
            linked = false
            waitUntil { linked }
            Thread.sleep(500) // the user that LINK_OK fetches
            idleFor(100)
            var ranOut = false
            LiveEventBus.get().with(LEventBus.Run_Out, Boolean::class.java).observe(activity) { ranOut = it }
            // The expiry is set three seconds ahead, and five seconds of looper time then pass
            // before Run_Out is checked.
            val expiring = PrefersUtil.getUserInfo().copy(class_expire = Utils.getDateToString(System.currentTimeMillis() + 3000))
            PrefersUtil.saveUserInfo(expiring)
            LiveEventBus.get().with(LEventBus.RECHARGE_SUCCESS, Boolean::class.java).post(true)
            idleFor(5000)
            assertTrue(ranOut)
            assertEquals(4, ShadowsocksApplication.apps.tunnel.getState())

            // the server says the free traffic is used up: connect shows that dialog and stays stopped
            assertTrue(server.setUsedTraffic(user.email, 1L shl 40))
            view.findViewById<View>(R.id.svga_link).performClick()
            // contains matches the phrase inside longer dialog text; the ?. calls keep the wait
            // going while no dialog with tv_dialog_content is shown.
            waitUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_dialog_content)?.text?.contains("免费流量已用尽") == true }
            assertEquals(4, ShadowsocksApplication.apps.tunnel.getState())
        } finally {
            // The finally block destroys the activity even when an assertion fails, since it is
            // not in AppTest's list.
            controller.pause().stop().destroy()
        }
    }
}
