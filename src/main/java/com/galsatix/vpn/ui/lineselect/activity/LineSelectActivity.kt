/*
 * Shows the line-selection screen: two LineSelectFragment pages (LineType.Normal, then
 * LineType.Senior) in a ViewPager kept in step with a tab bar, a label for LineRepository's
 * current line, and an HTTP fetch of the line list. onCreate wires the views, subscribes to
 * CHANGE_LINE, fills the label, then starts the first fetch; pull-to-refresh and the refresh
 * button rerun the same fetch. OkHttp callbacks arrive off the main thread, so UI and repository
 * updates are posted through handler. Any CHANGE_LINE post, including this screen's own
 * auto-select, closes the activity.
 */
package com.galsatix.vpn.ui.lineselect.activity

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.View.OnClickListener
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import com.valvavio.jiasu.R
import com.valvavio.jiasu.http.ApiManager3
import com.valvavio.jiasu.util.PrefersUtil
import com.flyco.tablayout.listener.OnTabSelectListener
import com.lu.lulib.liveeventbus.LiveEventBus
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.galsatix.vpn.base.BaseActivity
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.repository.AutoSelectResult
import com.galsatix.vpn.repository.LineRepository
import com.galsatix.vpn.repository.LineType
import com.galsatix.vpn.ui.lineselect.adapter.LineSelectFragmentAdapter
import com.galsatix.vpn.ui.lineselect.fragment.LineSelectFragment

import java.io.IOException

import kotlinx.android.synthetic.main.activity_line_select.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class LineSelectActivity : BaseActivity(), OnClickListener {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, LineSelectActivity::class.java))
        }
    }

    private lateinit var fragment_list: ArrayList<Fragment>
    private lateinit var lineSelectFragmentAdapter: LineSelectFragmentAdapter
    /**
     * Built during activity construction on the main thread, so it is bound to the main looper;
     * the OkHttp callbacks use it to get back onto the UI thread.
     */
    var handler: Handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_line_select)
        initView()
        initEvent()
        refreshCurLine()
        getLinks()
    }

    fun initView() {
        tv_toolbar_return.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        // List order sets page indexes: 0 is Normal and 1 is Senior, matching the tab titles set
        // below in the same order.
        fragment_list = arrayListOf(LineSelectFragment(LineType.Normal), LineSelectFragment(LineType.Senior))
        lineSelectFragmentAdapter =
            LineSelectFragmentAdapter(supportFragmentManager, fragment_list)
        viewpager_line_select.adapter = lineSelectFragmentAdapter
        // This listener and the tab listener below mirror each other, so a swipe moves the tab and
        // a tab tap moves the page.
        viewpager_line_select.addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                tab_line.setCurrentTab(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        tab_line.setTabData(arrayOf("普通线路", "高级线路"))
        tab_line.setOnTabSelectListener(object : OnTabSelectListener {

            override fun onTabSelect(position: Int) {
                viewpager_line_select.setCurrentItem(position)
            }

            override fun onTabReselect(position: Int) {
            }

        })
        // Users with vip_level 4 or higher open on the Senior page; for example, level 3 opens on
        // page 0.
        if (PrefersUtil.getUserInfo().vip_level >= 4) {
            viewpager_line_select.setCurrentItem(1)
        } else {
            viewpager_line_select.setCurrentItem(0)
        }
        // Only pull-to-refresh is used; load-more is disabled and its callback left empty.
        refreshLayout.setEnableLoadMore(false)
        refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                getLinks()
            }
        })
        tv_auto.setOnClickListener(this)
        tv_refresh.setOnClickListener(this)

    }

    fun initEvent() {
        // Bound to this activity's lifecycle; any CHANGE_LINE post, whatever its payload, finishes
        // the screen.
        LiveEventBus.get().with(LEventBus.CHANGE_LINE).observe(this, object : Observer<Any> {
            override fun onChanged(t: Any?) {
                finish()
            }
        })
    }

    fun refreshCurLine() {
        // With no current line, the label receives null and shows empty.
        tv_cur_line.setText(LineRepository.curLine?.ssr_name)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_auto -> {
                val userInfo = PrefersUtil.getUserInfo()
                // Auto-selection is based on the stored user's vip_level.
                val result = LineRepository.autoSelectLine(userInfo.vip_level)
                // A Similar result is treated as the best line already being selected, so nothing is
                // broadcast.
                if (result == AutoSelectResult.Similar) {
                    Toast.makeText(this, "当前已选择最优线路!", Toast.LENGTH_SHORT).show()
                } else {
                    // The label is updated first, then the broadcast fires, which also closes this
                    // screen through the observer set in initEvent.
                    refreshCurLine()
                    LiveEventBus.get().with(LEventBus.CHANGE_LINE).post(true)
                }
            }
            R.id.tv_refresh -> {
                // autoRefresh triggers onRefresh, so the button ends up in getLinks like a manual
                // pull.
                refreshLayout.autoRefresh()
            }
        }
    }

    /**
     * 强制竖屏
     */
    override fun onResume() {
        // An explicit landscape request is kept; any other orientation is forced to portrait
        // before super.onResume.
        if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        super.onResume()
    }

    private fun getLinks() {
        // The request URL is read from preferences under V2ray_link.
        ApiManager3.getAsync(PrefersUtil.getString(PrefersUtil.V2ray_link), object : Callback {
            // A failure only stops the spinner and hides the loading state; the existing lines
            // stay as they are.
            override fun onFailure(call: Call, e: IOException) {
                handler.post {
                    refreshLayout.finishRefresh()
                    hideLoading()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                handler.post(object : Runnable {
                    override fun run() {
                        refreshLayout.finishRefresh()
                    }
                })
                // The body is read on the callback thread; the spinner stop is already posted, so
                // an empty body still ends the refresh but leaves the repository unchanged.
                val string = response.body!!.string()
                if (TextUtils.isEmpty(string)) return
                // The repository update is posted to the main thread.
                handler.post { LineRepository.updateLines(string) }
            }

        })
    }
}
