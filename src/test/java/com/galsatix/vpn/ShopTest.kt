/*
 * Drives the shop screen against the stub server: the plan grids and coupons load, the best coupon
 * is preselected, the coupon chooser can clear it, and buying goes through either the web order
 * channel or the in-app billing channel. selectFirstPlan has to run before chooseChannel, since
 * the channel dialog opens from the buy button of a selected plan. tapItem builds the row view
 * itself and runs the main looper so click handlers finish before assertions. The second test
 * edits the stub server's seed data by reflection and puts the plans back in finally.
 */
package com.galsatix.vpn

import android.content.Intent
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.repository.UserRepository
import com.galsatix.vpn.ui.activity.MainActivity
import com.galsatix.vpn.ui.activity.ShopActivity
import com.galsatix.vpn.ui.dialog.MsgBox
import com.galsatix.vpn.ui.shop.adapter.ShopCrashAdapter
import com.galsatix.vpn.ui.shop.dialog.ShopChooseCrashDialog
import com.galsatix.vpn.ui.shop.dialog.ShopChooseWayDialog
import com.galsatix.vpn.ui.shop.fragment.ShopFragment
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lu.lulib.liveeventbus.LiveEventBus
import com.valvavio.jiasu.R
import com.valvavio.jiasu.http.ApiManager2
import com.valvavio.jiasu.http.apiservice.UserApiService
import com.valvavio.jiasu.util.PrefersUtil
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubApiServer

class ShopTest : OwnAccountTest() {
    /**
     * Returns the most recent shown dialog of type T, skipping dialogs of other types opened
     * before or after it.
     */
    private inline fun <reified T> shown() = ShadowDialog.getShownDialogs().filterIsInstance<T>().last()

    private fun tapItem(list: AdapterView<*>, position: Int) {
        // A freshly built row view is passed so the click does not depend on the list having laid
        // out its rows; idleFor(0) then runs queued main-thread work.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        idleFor(0)
    }

    private fun text(fragment: ShopFragment, id: Int) = fragment.requireView().findViewById<TextView>(id).text.toString()

    /** Waits for the plans (2 normal, 2 senior) and the coupons, then selects the first normal plan. */
    private fun selectFirstPlan(fragment: ShopFragment) {
        // Plans and coupons load asynchronously, so all three counts are awaited before any tap; 4
        // is the number of coupons the new account holds.
        waitUntil { fragment.shopAdapter_normal.count == 2 && fragment.shopAdapter_senior.count == 2 && UserRepository.getCrashs().size == 4 }
        tapItem(fragment.requireView().findViewById(R.id.gv_normal), 0)
        assertEquals("月度会员", fragment.cur_shopInfo!!.name)
    }

    private fun chooseChannel(fragment: ShopFragment, position: Int) {
        fragment.requireView().findViewById<TextView>(R.id.tv_buy).performClick()
        val channels = shown<ShopChooseWayDialog>().findViewById<ListView>(R.id.lv_channels)
        // The channel list fills asynchronously; both channels must be present before tapping by
        // position.
        waitUntil { channels.adapter.count == 2 }
        tapItem(channels, position)
    }

    @Test
    fun shopPicksBestCouponChooserDropsItAndWebOrderOpensPaymentPageThenUserStaysUnpaid() {
        val user = phoneSignIn()
        val activity = launch(ShopActivity::class.java)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_shop) as ShopFragment
        assertEquals("ID:${user.id}", text(fragment, R.id.tv_user_id))
        selectFirstPlan(fragment)
        // 18.00 with a list price of 30.00: 满20减5 needs 20, so 8折券 (3.6) beats 新户红包 (3)
        assertEquals("8折券", text(fragment, R.id.tv_coupon))
        // The rate coupon takes 20% of 18.00, which is 3.6, leaving 14.4 to pay.
        assertEquals("-¥3.6", text(fragment, R.id.tv_coupon_discount))
        assertEquals("¥14.4", text(fragment, R.id.tv_price))
        // Total saving is list price minus paid price: 30 - 14.4 = 15.6.
        assertEquals("已优惠¥15.6", text(fragment, R.id.tv_price_discount))

        fragment.requireView().findViewById<android.view.View>(R.id.tv_coupon_discount_click).performClick()
        val chooser = shown<ShopChooseCrashDialog>()
        val coupons = chooser.findViewById<ListView>(R.id.lv_crash)
        val adapter = coupons.adapter as ShopCrashAdapter
        // Five rows: the four coupons plus a leading row at position 0 that clears the choice.
        assertEquals(5, adapter.count)
        // The preselected 8折券 is at position 2, matching the fragment's current choice.
        assertEquals(2, adapter.selectPosition)
        fun state(position: Int) = adapter.getView(position, null, coupons).findViewById<TextView>(R.id.tv_crash_state).text.toString()
        assertEquals("不可用", state(1))
        assertEquals("已过期", state(4))
        // Row 1 is marked 不可用, and tapping it leaves the chooser open, so it cannot be chosen.
        tapItem(coupons, 1)
        assertTrue(chooser.isShowing)
        // Row 0 clears the coupon and closes the chooser.
        tapItem(coupons, 0)
        assertFalse(chooser.isShowing)
        assertEquals("未选择优惠券", text(fragment, R.id.tv_coupon))
        // Without a coupon the price is the plan's 18, and the saving falls to 30 - 18 = 12.
        assertEquals("¥18", text(fragment, R.id.tv_price))
        assertEquals("已优惠¥12", text(fragment, R.id.tv_price_discount))

        // Channel 0 is the web order: it opens the payment page with ACTION_VIEW and shows a
        // MsgBox asking whether payment finished.
        chooseChannel(fragment, 0)
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val payPage = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, payPage.action)
        assertTrue(payPage.dataString!!.startsWith(server.baseUrl() + "pay/"))
        // Reads the created order back from the API to check it was placed at the undiscounted
        // 18.00.
        val order = ApiManager2.getInstance().getService(UserApiService::class.java).payOrder().blockingFirst().data!![0]
        assertEquals("18.00", order.total)
        val paid = shown<MsgBox>()
        assertEquals("是否完成订单支付", dialogText(paid))
        var reloaded = false
        // Confirming posts RECHARGE_SUCCESS; this observer flags it so the test can wait for the
        // reload.
        LiveEventBus.get().with(LEventBus.RECHARGE_SUCCESS, Boolean::class.java).observe(activity, Observer { reloaded = true })
        paid.findViewById<TextView>(R.id.tv_btn_sure).performClick()
        waitUntil { reloaded }
        // The order was never paid on the stub server, so class_expire is unchanged after the
        // reload.
        assertEquals(user.class_expire, PrefersUtil.getUserInfo().class_expire)
    }

    @Test
    fun shopTabGoogleChannelMeetsUnavailableBilling() {
        phoneSignIn()
        val activity = launch(MainActivity::class.java)
        click(activity, R.id.tv_main_shop)
        // In MainActivity the shop fragment is found by its class-name tag, not by an id as in
        // ShopActivity.
        val fragment = (activity as FragmentActivity).supportFragmentManager.findFragmentByTag(ShopFragment::class.java.name) as ShopFragment
        selectFirstPlan(fragment)
        chooseChannel(fragment, 1)
        // Channel 1 goes to in-app billing, which reports itself unavailable here with a toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "购买不可用" }

        // a reload after a login that finds no plans empties both grids
        val seed = StubApiServer::class.java.getDeclaredField("seed").apply { isAccessible = true }.get(server) as JsonObject
        val plans = seed.remove("shop")
        try {
            seed.add("shop", JsonArray())
            // Posting LOGIN makes the fragment reload its plans.
            LiveEventBus.get().with(LEventBus.LOGIN, Boolean::class.java).post(true)
            val grids = listOf(R.id.gv_normal, R.id.gv_senior).map { fragment.requireView().findViewById<GridView>(it) }
            waitUntil { grids.all { it.count == 0 } }
        } finally {
            // Restores the plans for later tests even if the wait fails.
            seed.add("shop", plans)
        }
    }
}
