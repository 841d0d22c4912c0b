/*
 * Checks the Mine tab and the screens it opens against the stub server: order records, coupons,
 * the web page screen, and the tab's user info, entry buttons and phone-binding refresh. Tests
 * create an account with newAccount, set up data through the api and api2 services, launch the
 * screen and wait until its list or labels show the server's data. The row and openMineTab helpers
 * wait for views that appear later, a bound holder or a drawn banner page, before any assertion
 * reads them.
 */
package com.galsatix.vpn

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.galsatix.vpn.constants.Constants
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.ui.activity.*
import com.galsatix.vpn.ui.fragment.MineFragment
import com.galsatix.vpn.ui.mine.Adapter.AbsLoopPagerAdapter
import com.galsatix.vpn.ui.util.Utils
import com.galsatix.vpn.ui.welfare.WelfareActivity
import com.lu.lulib.liveeventbus.LiveEventBus
import com.valvavio.jiasu.R
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class MineTest : AccountAppTest() {
    private fun row(list: RecyclerView, position: Int): View {
        // A holder exists only after the list lays out the data that arrived, so the looper runs
        // until the position has one.
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Opens the Mine tab and waits until the current banner page is drawn, with no swipe. */
    private fun openMineTab(main: MainActivity): View {
        click(main, R.id.tv_main_mine)
        val root = main.supportFragmentManager.fragments.first { it is MineFragment }.requireView()
        val pager = root.findViewById<ViewPager>(R.id.vp_mine_banner)
        // A realCount of 3 means the stub's three banners reached the looping adapter.
        waitUntil { (pager.adapter as AbsLoopPagerAdapter).realCount == 3 }
        // The current page is the child whose left edge equals the pager's scrollX; full alpha and
        // a set drawable mean its image is shown.
        waitUntil { (0 until pager.childCount).map { pager.getChildAt(it) }.any { it.left == pager.scrollX && it.alpha == 1f && (it as ImageView).drawable != null } }
        return root
    }

    @Test
    fun orderRecordsListTheBoughtPlanAsUnpaid() {
        newAccount()
        // Buying shop 1 creates an order without paying, which the list shows as unpaid at 18.
        assertTrue(api2.buy(form("shop" to "1")).blockingFirst().isSuccess)
        val activity = launch(OrderRecordActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.order_recycle)
        waitUntil { list.adapter!!.itemCount == 1 }
        val row = row(list, 0)
        assertEquals("月度会员", text(row, R.id.tv_order_name))
        assertEquals("待支付", text(row, R.id.tv_order_status))
        assertEquals("¥18", text(row, R.id.tv_order_money))
    }

    @Test
    @Config(qualifiers = "h2000dp")
    fun couponListShowsExpiredOnesAndAUsableOneLeadsToTheShop() {
        newAccount()
        val activity = launch(CrashActivity::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.crash_recycle)
        waitUntil { list.adapter!!.itemCount == 4 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_crash_no).visibility)
        val rows = (0 until 4).map { row(list, it) }
        // Exactly one of the four rows shows the used button, with the expired label; every other
        // row is usable.
        val expired = rows.filter { it.findViewById<View>(R.id.btn_crash_used).visibility == View.VISIBLE }
        assertEquals(listOf("已过期"), expired.map { text(it, R.id.btn_crash_used) })
        rows.first { it !in expired }.findViewById<View>(R.id.btn_crash_use).performClick()
        assertEquals(ShopActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun webPageScreenLoadsTheUrlUnderItsTitle() {
        val url = server.baseUrl() + "page/help"
        val intent = Intent(RuntimeEnvironment.getApplication(), Web2Activity::class.java)
            .putExtra("title", "使用帮助").putExtra("url", url)
        val activity = launch(Web2Activity::class.java, intent)
        assertEquals("使用帮助", text(activity.window.decorView, R.id.iv_toolbar_title))
        assertEquals(url, shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        // its starter opens this screen; no page, no screen
        Web2Activity.start(activity, "t", url)
        assertEquals(Web2Activity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        Web2Activity.start(activity, "t", "")
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun mineTabShowsTheUserBannersEntriesAndRefreshesOnBinding() {
        val user = newAccount()
        val main = launch(MainActivity::class.java)
        val root = openMineTab(main)
        assertEquals("ID:${user.id}", text(root, R.id.tv_mine_id))
        // A new account is a tourist, so it shows the tourist label, the level-0 VIP label and the
        // server's expiry.
        assertEquals("游客账户", text(root, R.id.tv_mine_account))
        assertEquals(Constants.VipConfig.vip_vip_type_configs_2[0], text(root, R.id.tv_mine_vip))
        assertEquals("到期时间:${user.class_expire}", text(root, R.id.tv_mine_expire))

        val entries = mapOf(
            R.id.tv_mine_login to LoginActivity::class.java, R.id.tv_mine_bind_phone to BindPhoneActivity::class.java,
            R.id.tv_mine_bind_email to BindEmailActivity::class.java, R.id.tv_mine_invite_code to InviteCodeActivity::class.java,
            R.id.tv_mine_orders to OrderRecordActivity::class.java, R.id.tv_mine_coupons to CrashActivity::class.java,
            R.id.tv_mine_share to ShareActivity::class.java, R.id.tv_mine_welfare to WelfareActivity::class.java)
        // nextStartedActivity removes the intent it returns, so each check sees only the screen
        // its own click started.
        entries.forEach { (id, screen) ->
            root.findViewById<View>(id).performClick()
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }

        // a phone bound elsewhere shows, masked, once BIND_SUCCESS is posted
        val phone = randomPhone()
        // The stub issues a code for the phone, which bindPhone sends back.
        api.sendSms(form("phone" to phone, "type" to "2")).blockingFirst()
        api2.bindPhone(form("phone" to phone, "phoneCode" to server.lastCode(phone), "type" to "2")).blockingFirst()
        LiveEventBus.get().with(LEventBus.BIND_SUCCESS, Boolean::class.java).post(true)
        // Utils.settingPhone masks the number as the next line builds it: 13812345678 becomes
        // 138****5678.
        waitUntil { text(root, R.id.tv_mine_account) == Utils.settingPhone(phone) }
        assertEquals(phone.take(3) + "****" + phone.takeLast(4), text(root, R.id.tv_mine_account))
        // and again after a restart
        openMineTab(launch(MainActivity::class.java))
    }
}
