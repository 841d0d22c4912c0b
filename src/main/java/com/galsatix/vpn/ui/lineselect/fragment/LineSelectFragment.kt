/*
 * Shows the lines of one tier as a list grouped by country and lets the user switch to one of
 * them. The constructor's type picks normal or senior lines. initView creates the adapter, and
 * initData and two bus events fill it through refresh, which rebuilds the country groups from
 * LineRepository. A click either stores the line and posts CHANGE_LINE, or opens a dialog that
 * leads to ShopActivity when the user's VIP level is below the line's node_class. The adapter is
 * lateinit, so initView must run before initData or initEvent.
 */
package com.galsatix.vpn.ui.lineselect.fragment

import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valvavio.jiasu.R
import com.valvavio.jiasu.util.PrefersUtil
import com.jalderio.svpn.database.Profile
import com.lu.lulib.liveeventbus.LiveEventBus
import com.galsatix.vpn.base.BaseFragment
import com.galsatix.vpn.bean.TagsEntity
import com.galsatix.vpn.eventBus.LEventBus
import com.galsatix.vpn.repository.LineRepository
import com.galsatix.vpn.repository.LineType
import com.galsatix.vpn.ui.activity.ShopActivity
import com.galsatix.vpn.ui.dialog.MsgBox
import com.galsatix.vpn.ui.dialog.OnMsgBoxListener
import com.galsatix.vpn.ui.lineselect.adapter.LineSelectAdapter

/**
 * type is only compared with LineType.Normal, so any other value shows the senior lines.
 */
class LineSelectFragment(val type: Int) : BaseFragment() {

    lateinit var lineSelectAdapter: LineSelectAdapter

    override fun getLayoutId(): Int {
        return R.layout.fragment_line_select
    }

    override fun initView(view: View?) {
        lineSelectAdapter = LineSelectAdapter(context!!)
        requireView().findViewById<RecyclerView>(R.id.line_recycle).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.line_recycle).adapter = lineSelectAdapter
    }

    override fun initData() {
        refresh()
    }

    override fun initEvent() {
        lineSelectAdapter.setOnItemClick(object : LineSelectAdapter.OnItemClickListener {
            override fun onItemClick(section: Int, position: Int, profile: Profile) {
                // Lines above the user's VIP level prompt an upgrade instead of switching
                if (PrefersUtil.getUserInfo().vip_level >= profile.node_class) {
                    // The line is stored before CHANGE_LINE is posted, so it is already set when
                    // the event goes out.
                    LineRepository.setCurLine(profile)
                    LiveEventBus.get().with(LEventBus.CHANGE_LINE)
                        .post(true)
                } else {
                    MsgBox.start(context!!)
                        .setTitle("提示")
                        .setContent("您当前会员等级不足，购买高级会员套餐可以使用更高级的线路")
                        .setButtonSure("升级会员").listener =
                        object : OnMsgBoxListener {
                            override fun onCancelClick() {
                            }

                            override fun onSureClick() {
                                ShopActivity
                                    .start(context!!)
                            }
                        }

                }
            }

        })
        // Both events are observed with this fragment as lifecycle owner, and each one just
        // rebuilds the list.
        LiveEventBus.get().with(LEventBus.LINK_UPDATE).observe(
            this,
            object : Observer<Any?> {
                override fun onChanged(any: Any?) {
                    refresh()
                }
            })
        LiveEventBus.get().with(LEventBus.LINK).observe(
            this,
            object : Observer<Any?> {
                override fun onChanged(any: Any?) {
                    refresh()
                }

            })
    }

    fun getLines(): ArrayList<TagsEntity> {
        var list: ArrayList<TagsEntity> = ArrayList()
        val mList: ArrayList<Profile>
        if (type == LineType.Normal) {
            mList = LineRepository.getNormalLines()
        } else {
            mList = LineRepository.getSeniorLines()
        }
        // Sorting by ssr_country puts all lines of a country next to each other, which the
        // grouping loop below needs. For example, JP, US, JP becomes JP, JP, US and yields two
        // tags, not three.
        if (mList.size>1) {
            mList.sortBy { it.ssr_country }
        }
        // Group consecutive lines of the same country into one tag
        for (item in mList) {
            // An empty line list gives no tags, and the first item always opens a new tag.
            if (list.size == 0 || list.last().country != item.ssr_country) {
                list.add(TagsEntity(item.ssr_country, arrayListOf(item)))
            } else {
                list.last().list.add(item)
            }
        }
        return list
    }

    fun refresh() {
        lineSelectAdapter.setData(getLines())
    }
}
