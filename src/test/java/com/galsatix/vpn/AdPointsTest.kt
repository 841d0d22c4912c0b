/*
 * Checks the ad-points screen for an account signed in by phone. An exchange is refused at zero
 * points, and the rule dialog opens. Three watched ads each add one point and take the daily count
 * from 20 to 17. An exchange then spends the points and extends class_expire, and an ad play fails
 * when there is no network. Each ad play is driven by launching the started AdPlayActivity and
 * idling for ATRewardVideoAd.PLAY_MILLIS.
 */
package com.galsatix.vpn

import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.anythink.rewardvideo.api.ATRewardVideoAd
import com.galsatix.vpn.ui.activity.AdExChangeActivity
import com.galsatix.vpn.ui.activity.AdPlayActivity
import com.valvavio.jiasu.R
import com.valvavio.jiasu.util.PrefersUtil
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AdPointsTest : OwnAccountTest() {
    @Test
    fun adPointsRefuseShortBalanceThenWatchedAdsAreRewardedAndExchangedForTime() {
        val user = phoneSignIn()
        val activity = launch(AdExChangeActivity::class.java)
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals("0", text(R.id.tv_jifen))
        assertEquals("今日还可以观看20个视频", text(R.id.tv_ad_times))
        val list = activity.findViewById<RecyclerView>(R.id.rv_list)
        // The list fills after launch, so rows are read only once both items are in.
        waitUntil { list.adapter!!.itemCount == 2 }
        fun row(position: Int): View {
            idleFor(50)
            // A layout pass by hand makes the RecyclerView bind its rows; without one
            // findViewHolderForAdapterPosition finds no holder and the !! throws.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
            list.layout(0, 0, 1080, list.measuredHeight)
            return list.findViewHolderForAdapterPosition(position)!!.itemView
        }
        fun exchangeFirst() {
            row(0).findViewById<View>(R.id.tv_btn_ad_change).performClick()
            idleFor(0)
        }
        assertEquals("1天免费线路", activity.shopList[0].name)
        // At 0 points the refusal comes as a dialog, not a toast.
        exchangeFirst()
        assertEquals("兑换失败，您的积分不足，快去看视频吧", dialogText())

        click(activity, R.id.tv_rule)
        assertTrue(dialogText().startsWith("1、看视频广告可获得积分"))

        // the item costs 3 points: watch three ads, each reported and rewarded one point
        for (watched in 1..3) {
            click(activity, R.id.iv_ad_play)
            // The play screen is started by intent, and the test launches that intent itself.
            val play = launch(AdPlayActivity::class.java, shadowOf(activity).nextStartedActivity)
            idleFor(ATRewardVideoAd.PLAY_MILLIS)
            assertTrue(play.isFinishing)
            waitUntil { text(R.id.tv_jifen) == "$watched" }
        }
        assertEquals("今日还可以观看17个视频", text(R.id.tv_ad_times))
        // Three ads times the configured ad_time, e.g. 3 * 30 = 90 when ad_time is 30.
        assertEquals("${3 * PrefersUtil.getConfig().ad_time}", text(R.id.tv_exchange_times))

        exchangeFirst()
        waitUntil { text(R.id.tv_jifen) == "0" }
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast())
        assertTrue(PrefersUtil.getUserInfo().class_expire > user.class_expire)
        // After one exchange, the row's remaining daily count reads 1.
        assertEquals("今日剩余兑换次数:1", row(0).findViewById<TextView>(R.id.tv_ad_exchange_num).text.toString())

        // with no network the ad fails to load: the screen closes and its loading goes away
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        click(activity, R.id.iv_ad_play)
        val failed = launch(AdPlayActivity::class.java, shadowOf(activity).nextStartedActivity)
        idleFor(100)
        assertTrue(failed.isFinishing)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("0", text(R.id.tv_jifen))
    }
}
