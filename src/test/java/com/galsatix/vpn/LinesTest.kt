/*
 * Drives the line-selection screen against the stub server. Each test signs in, starts
 * MainActivity until the repository's current line is hk-01, then opens LineSelectActivity through
 * the Link tab's change button. The page, holder and name helpers find a tab's LineSelectFragment
 * by its type, lay its RecyclerView out at a fixed size so rows are bound, and read a row's line
 * or country label. The assertions cover row order, opening a country, the class check, picking,
 * auto-pick and refresh, all through LineRepository's shared current line, which AppTest clears
 * before each test.
 */
package com.galsatix.vpn

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.flyco.tablayout.SegmentTabLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.galsatix.vpn.LineFixtures.ssr
import com.galsatix.vpn.LineFixtures.subscription
import com.galsatix.vpn.repository.LineRepository
import com.galsatix.vpn.ui.activity.MainActivity
import com.galsatix.vpn.ui.activity.ShopActivity
import com.galsatix.vpn.ui.dialog.MsgBox
import com.galsatix.vpn.ui.fragment.LinkFragment
import com.galsatix.vpn.ui.lineselect.activity.LineSelectActivity
import com.galsatix.vpn.ui.lineselect.fragment.LineSelectFragment
import com.valvavio.jiasu.R
import com.valvavio.jiasu.util.PrefersUtil
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.atomic.AtomicInteger

class LinesTest : AppTest() {
    /**
     * JUnit makes a new instance for each test, so each test signs in and launches MainActivity
     * once; later calls to openLineScreen in the same test reuse it.
     */
    private lateinit var main: MainActivity

    /** Signs in, starts the app until its line is picked, then opens the line screen from the Link tab. */
    private fun openLineScreen(): LineSelectActivity {
        if (!::main.isInitialized) {
            signIn()
            main = launch(MainActivity::class.java)
            // The Link tab is only used once the app has picked hk-01, the line later asserted as
            // current.
            waitUntil { LineRepository.curLine?.name == "hk-01" }
        }
        val link = main.supportFragmentManager.findFragmentByTag(LinkFragment::class.java.name)!!.requireView()
        link.findViewById<View>(R.id.ll_line_change).performClick()
        // Under Robolectric the click only records the intent; the test launches the screen itself
        // with that same intent so its extras carry over.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(LineSelectActivity::class.java.name, intent.component!!.className)
        return launch(LineSelectActivity::class.java, intent)
    }

    /**
     * Type 1 is the normal tab and type 2 the senior tab, as the assertions use them; first throws
     * if no page of that type is attached.
     */
    private fun page(activity: LineSelectActivity, type: Int) =
        activity.supportFragmentManager.fragments.filterIsInstance<LineSelectFragment>().first { it.type == type }

    /** The list's holder at [position], laid out as the screen shows it. */
    private fun holder(page: LineSelectFragment, position: Int): View {
        val list = page.requireView().findViewById<RecyclerView>(R.id.line_recycle)
        // A RecyclerView binds holders during layout, so this pass, 4000 pixels tall, gives
        // holders for every row the tests read, up to position 6.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Line rows carry tv_name and country rows tv_country_name; when tv_name is absent the
     * expression falls back to the country label, laying the list out a second time.
     */
    private fun name(page: LineSelectFragment, position: Int) =
        holder(page, position).findViewById<TextView>(R.id.tv_name)?.text?.toString()
            ?: holder(page, position).findViewById<TextView>(R.id.tv_country_name).text.toString()

    @Test
    fun lineScreenTabsCountriesAndClassCheck() {
        val screen = openLineScreen()
        // The header shows the current line's label, not its repository name hk-01.
        assertEquals("香港 01", screen.findViewById<TextView>(R.id.tv_cur_line).text.toString())
        val normal = page(screen, 1)
        // countries sorted; only the current line's country is open
        assertEquals(listOf("日本", "美国", "香港", "香港 01", "香港 02"), (0..4).map { name(normal, it) })
        // Five items: three country rows plus the two lines of the open country, so closed
        // countries add no hidden rows.
        assertEquals(5, normal.lineSelectAdapter.itemCount)
        // Tapping the first country opens it with its two lines and closes the country that was
        // open, as the next list shows.
        holder(normal, 0).performClick()
        assertEquals(listOf("日本", "日本 01", "日本 02", "美国"), (0..3).map { name(normal, it) })

        // the senior tab lists class 4 lines, all closed
        val tabs = screen.findViewById<SegmentTabLayout>(R.id.tab_line)
        (tabs.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        // Clicking the second segment moves the ViewPager to index 1, which holds the type 2 page.
        assertEquals(1, screen.findViewById<ViewPager>(R.id.viewpager_line_select).currentItem)
        assertEquals(listOf("新加坡", "美国", "韩国"), (0..2).map { name(page(screen, 2), it) })
        assertEquals(3, page(screen, 2).lineSelectAdapter.itemCount)

        // a class 3 line is above the tourist's class: the upgrade prompt leads to the shop
        holder(normal, 6).findViewById<View>(R.id.root).performClick()
        // The tap went to the row's root view; the prompt is read as the latest MsgBox shown.
        val prompt = ShadowDialog.getLatestDialog() as MsgBox
        assertEquals("您当前会员等级不足，购买高级会员套餐可以使用更高级的线路",
            prompt.findViewById<TextView>(R.id.tv_dialog_content).text.toString())
        prompt.findViewById<View>(R.id.tv_btn_sure).performClick()
        // Accepting the prompt starts ShopActivity and leaves the current line as it was.
        assertEquals(ShopActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertEquals("hk-01", LineRepository.curLine!!.name)

        // an allowed line is picked, the screen closes and the Link tab shows it
        holder(normal, 1).findViewById<View>(R.id.root).performClick()
        // Lets the main-thread work after the pick run, so the screen is finishing and the toast
        // is shown before the checks.
        idleFor(100)
        assertEquals("jp-01", LineRepository.curLine!!.name)
        assertTrue(screen.isFinishing)
        assertEquals("日本 01", main.findViewById<TextView>(R.id.tv_line_text).text.toString())
        assertEquals("节点已切换，请重新连接", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun lineScreenAutoPickAndRefresh() {
        var screen = openLineScreen()
        // With hk-01 already current, auto-pick only toasts and keeps the screen open, unlike the
        // manual-switch case at the end.
        screen.findViewById<View>(R.id.tv_auto).performClick()
        assertEquals("当前已选择最优线路!", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)

        // stale lines are replaced by the subscription's on refresh
        Thread.sleep(300)
        idleFor(100)
        // Only one of the three fixture lines lands in the normal tab, as the next assertion
        // checks.
        LineRepository.updateLines(subscription(ssr("i1", 0, 0, 0), ssr("i2", 0, 0, 0), ssr("old", 1, 0, 10)))
        idleFor(100)
        assertEquals(1, page(screen, 1).lineSelectAdapter.itemCount)
        screen.findViewById<View>(R.id.tv_refresh).performClick()
        // The refresh fetches the subscription from the stub server again, so the normal tab
        // returns to its five rows.
        waitUntil { page(screen, 1).lineSelectAdapter.itemCount == 5 }

        // a refresh whose request fails still ends the pull-to-refresh
        val refresh = screen.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        val hits = AtomicInteger()
        // The handler closes each exchange without sending a response, so the refresh request
        // fails; hits proves the request did reach it.
        val broken = loopbackServer { hits.incrementAndGet(); it.close() }
        try {
            // The subscription link setting points the refresh at the broken server and is not
            // restored within this test.
            PrefersUtil.save(PrefersUtil.V2ray_link, broken.url() + "sub")
            screen.findViewById<View>(R.id.tv_refresh).performClick()
            waitUntil { hits.get() > 0 }
            // Each pass also advances the looper clock 100 ms, so the layout's finishing work can
            // bring it back to RefreshState.None.
            waitUntil { idleFor(100); refresh.state == RefreshState.None }
        } finally {
            broken.stop(0)
        }

        // after a manual switch, auto-pick returns to the best line and closes the screen
        LineRepository.setCurLine(LineRepository.getLinesByLevel(1).first { it.name == "jp-01" })
        // main is still set, so this opens a fresh screen without signing in again.
        screen = openLineScreen()
        screen.findViewById<View>(R.id.tv_auto).performClick()
        idleFor(100)
        // Auto-pick after a manual switch sets hk-01 again and closes the screen.
        assertEquals("hk-01", LineRepository.curLine!!.name)
        assertTrue(screen.isFinishing)
    }
}
