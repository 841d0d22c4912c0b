/*
 * Checks the welfare screen for an account holding 10 coins from one invite: the coin label, the
 * three banners and where each one leads, and exchanging coins for member time. The 7-day item is
 * refused with a dialog for lack of coins. Then the 1-day item is bought, which spends all 10
 * coins and extends class_expire. buy opens the item's dialog, confirms it and runs the looper.
 */
package com.galsatix.vpn

import android.widget.ListView
import android.widget.TextView
import com.galsatix.vpn.ui.activity.AdExChangeActivity
import com.galsatix.vpn.ui.activity.ShareActivity
import com.galsatix.vpn.ui.activity.Web2Activity
import com.galsatix.vpn.ui.extends_.WrapContentGridView
import com.galsatix.vpn.ui.welfare.WelfareActivity
import com.galsatix.vpn.ui.welfare.dialog.WelfareBuyDialog
import com.valvavio.jiasu.R
import com.valvavio.jiasu.util.PrefersUtil
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class WelfareTest : OwnAccountTest() {
    @Test
    fun welfareShowsCoinsBannersAndItemsRefusesShortBalanceAndExchangesCoinsForTime() {
        val user = invite(phoneSignIn())
        val activity = launch(WelfareActivity::class.java)
        val coins = activity.findViewById<TextView>(R.id.tv_xb)
        assertEquals("持有星币:  10", coins.text.toString())
        val banners = activity.findViewById<ListView>(R.id.lv_banners)
        val items = activity.findViewById<WrapContentGridView>(R.id.gv_exchange)
        // Banners and items load asynchronously, so both counts are awaited before clicking by
        // position.
        waitUntil { banners.adapter.count == 3 && items.adapter.count == 2 }

        // banners by navigation: 0 the web page, 1 ad points, 2 share
        val targets = (0..2).map { position ->
            banners.performItemClick(null, position, position.toLong())
            // nextStartedActivity takes each intent off the queue, so every banner click is read
            // on its own.
            shadowOf(activity).nextStartedActivity
        }
        assertEquals(Web2Activity::class.java.name, targets[0].component!!.className)
        // The web banner opens the stub server's help page.
        assertEquals(server.baseUrl() + "page/help", targets[0].getStringExtra("url"))
        assertEquals(AdExChangeActivity::class.java.name, targets[1].component!!.className)
        assertEquals(ShareActivity::class.java.name, targets[2].component!!.className)

        fun buy(position: Int) {
            items.performItemClick(null, position, position.toLong())
            val dialog = ShadowDialog.getLatestDialog() as WelfareBuyDialog
            // The dialog shows the current expiry from the saved user.
            assertEquals("会员到期时间:${PrefersUtil.getUserInfo().class_expire}", dialog.findViewById<TextView>(R.id.tv_vip_time).text.toString())
            dialog.findViewById<TextView>(R.id.tv_sure).performClick()
            idleFor(0)
        }
        assertEquals("7天普通会员", activity.exchangeList[1].name)
        buy(1)
        val refusal = dialogText()
        // The message is checked for its prefix and the balance of 10, and is shown on failure.
        assertTrue(refusal, refusal.startsWith("兑换失败") && refusal.contains("目前拥有10个"))

        assertEquals("1天普通会员", activity.exchangeList[0].name)
        buy(0)
        // The 1-day item costs all 10 coins, so the label drops to 0.
        waitUntil { coins.text.toString() == "持有星币:  0" }
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast())
        // The new expiry is later than the one before the exchange.
        assertTrue(PrefersUtil.getUserInfo().class_expire > user.class_expire)
    }
}
