package com.galsatix.vpn

import android.widget.TextView
import com.galsatix.vpn.LineFixtures.ssr
import com.galsatix.vpn.LineFixtures.subscription
import com.galsatix.vpn.repository.AppRepository
import com.galsatix.vpn.repository.AutoSelectResult
import com.galsatix.vpn.repository.LineRepository
import com.galsatix.vpn.ui.activity.MainActivity
import com.galsatix.vpn.ui.dialog.MsgBox
import com.galsatix.vpn.ui.util.Utils
import com.jalderio.svpn.database.Profile
import com.valvavio.jiasu.R
import com.valvavio.jiasu.util.PrefersUtil
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger

/** Builds ssr:// links and subscriptions in the format the engine's Parser reads. */
object LineFixtures {
    /**
     * URL-safe alphabet without padding, used for the link body and for each query value; the
     * whole subscription uses the standard alphabet instead.
     */
    private fun b64(text: String): String = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())

    /**
     * Host, port and cipher are fixed, so only name, nodeClass, load and rtts vary; the tests
     * below treat nodeClass as the line's class, load as its user count and rtts as its latency in
     * ms.
     */
    fun ssr(name: String, nodeClass: Int, load: Int, rtts: Int) =
        "ssr://" + b64("127.0.0.1:8388:origin:aes-256-cfb:plain:${b64("pw")}/?remarks=${b64(name)}" +
            "&node_class=${b64("$nodeClass")}&line_person_num=${b64("$load")}&rtts=${b64("$rtts")}")

    /**
     * Links are joined by newlines and the whole block is encoded with the standard, padded
     * alphabet.
     */
    fun subscription(vararg links: String): String = Base64.getEncoder().encodeToString(links.joinToString("\n").toByteArray())
}

class RulesTest : AppTest() {
    private fun names(list: List<Profile>) = list.map { it.name }

    @Test
    fun lineRepositoryParsesSubscriptionAndPicksLines() {
        // the two info links lead the subscription; a link that is no line is skipped
        LineRepository.updateLines(subscription(ssr("剩余流量：1GB", 0, 0, 0), ssr("过期时间：-", 0, 0, 0),
            ssr("far", 1, 1, 250), ssr("busy", 1, 30, 150), "ssr://notaline", ssr("quiet", 1, 10, 100),
            ssr("mid", 3, 0, 50), ssr("top", 4, 0, 20)))
        // Level 1 keeps the class-1 lines in subscription order; the leading class-0 info links
        // and the unparsable link never appear.
        assertEquals(listOf("far", "busy", "quiet"), names(LineRepository.getLinesByLevel(1)))
        assertEquals(listOf("far", "busy", "quiet", "mid", "top"), names(LineRepository.getLinesByLevel(4)))
        // Only the class-4 line counts as senior here; class-3 mid does not.
        assertEquals(listOf("top"), names(LineRepository.getSeniorLines()))
        // No line is at level 0, so nothing is picked and curLine is left alone.
        assertEquals(AutoSelectResult.None, LineRepository.autoSelectLine(0))

        // under 200 ms first, then the fewest users; the same line again is Similar
        LineRepository.setCurLine(Profile())
        // Of the class-1 lines under 200 ms (busy 150, quiet 100), quiet has fewer users (10
        // against 30) and wins; far at 250 ms is passed over though it has only 1 user.
        assertEquals(AutoSelectResult.Success, LineRepository.autoSelectLine(1))
        assertEquals("quiet", LineRepository.curLine!!.name)
        // The same pick again finds quiet already current, so the result is Similar rather than
        // Success.
        assertEquals(AutoSelectResult.Similar, LineRepository.autoSelectLine(1))
        // At level 3, mid (50 ms, 0 users) joins the under-200 ms set and beats quiet on user
        // count.
        assertEquals(AutoSelectResult.Success, LineRepository.autoSelectLine(3))
        assertEquals("mid", LineRepository.curLine!!.name)

        // the saved line is kept while the user's class allows it, else one is picked
        PrefersUtil.save("Last_Line", "busy")
        // busy is class 1, within level 1, so the saved line is restored as current.
        LineRepository.checkLastLine(1)
        assertEquals("busy", LineRepository.curLine!!.name)
        PrefersUtil.save("Last_Line", "mid")
        // mid is class 3, above level 1, so the saved line is dropped and auto-select picks quiet
        // as before.
        LineRepository.checkLastLine(1)
        assertEquals("quiet", LineRepository.curLine!!.name)

        // with every line at 200 ms or more, the least loaded of all is picked
        LineRepository.updateLines(subscription(ssr("i1", 0, 0, 0), ssr("i2", 0, 0, 0),
            ssr("slowA", 1, 9, 300), ssr("slowB", 1, 3, 400)))
        // With no line under 200 ms only user count decides: slowB with 3 beats slowA with 9,
        // though slowB is slower.
        assertEquals(AutoSelectResult.Success, LineRepository.autoSelectLine(1))
        assertEquals("slowB", LineRepository.curLine!!.name)
    }

    @Test
    fun updateUrlListKeepsLeftThenServerThenFailed() {
        try {
            // The list is built as the first list (a), then server URLs not already in it (b, d),
            // then the failed ones (c) last; a from the server list is not repeated.
            AppRepository.updateUrlList(arrayListOf("a"), arrayListOf("a", "b", "c", "d"), arrayListOf("c"))
            assertEquals(listOf("a", "b", "d", "c"), AppRepository.getUrlList())
            // The same order is persisted under base_url_list.
            assertEquals(listOf("a", "b", "d", "c"), PrefersUtil.getList("base_url_list"))
        } finally {
            // Leaves the stub server as the only URL so later tests keep talking to it.
            AppRepository.updateUrlList(arrayListOf(server.baseUrl()), arrayListOf(), arrayListOf())
        }
    }

    @Test
    fun utilsHelpersFormatAndMask() {
        // getNum drops trailing zeros and a bare decimal point.
        assertEquals("12", Utils.getNum("12.00"))
        assertEquals("12.5", Utils.getNum("12.50"))
        assertEquals("07", Utils.timeFormats(7))
        assertEquals("42", Utils.timeFormats(42))
        // timeFormats pads to two digits, and 60 comes back as 59.
        assertEquals("59", Utils.timeFormats(60))
        // Every element except the last keeps its newline.
        assertEquals(listOf("ssr://aaa\n", "ssr://bbb"), Utils.StringToList("ssr://aaa\nssr://bbb"))
        assertNull(Utils.StringToList(""))
        // The phone keeps its first three and last four digits; the email keeps the first and last
        // character of the local part.
        assertEquals("138****5678", Utils.settingPhone("13812345678"))
        assertEquals("a****f@qq.com", Utils.settingEmail("abcdef@qq.com"))
    }

    @Test
    fun splashFallsBackToNextUrlAndOffersRetryWhenAllFail() {
        val hits = AtomicInteger()
        // counts the config requests only (the start also fetches the saved user)
        val dead = loopbackServer { if (it.requestURI.path.endsWith("api/config")) hits.incrementAndGet(); it.sendResponseHeaders(500, -1); it.close() }
        val deadUrl = dead.url()
        try {
            signIn()
            withUrls(deadUrl, server.baseUrl()) {
                // With the dead URL first, one failed config call moves the splash on to the stub
                // server, and the saved list is reordered with the working URL first and the dead
                // one last.
                launch(MainActivity::class.java)
                waitUntil { PrefersUtil.getConfig() != null }
                assertEquals(1, hits.get())
                assertEquals(listOf(server.baseUrl(), deadUrl), AppRepository.getUrlList())
            }

            // every URL fails: one request and three retries, then the retry box
            hits.set(0)
            withUrls(deadUrl) {
                launch(MainActivity::class.java)
                // Both checks are needed: the latest dialog must be a MsgBox and it must still be
                // showing.
                waitUntil { ShadowDialog.getLatestDialog() is MsgBox && ShadowDialog.getLatestDialog().isShowing }
                assertEquals("应用配置信息请求失败，请检查网络后重试",
                    ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_dialog_content).text.toString())
                assertEquals(4, hits.get())
            }
        } finally {
            // Stops the dead server even when an assertion fails.
            dead.stop(0)
        }
    }
}
