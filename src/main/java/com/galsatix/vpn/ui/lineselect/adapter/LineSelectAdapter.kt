/*
 * Shows groups of line profiles, one group per country, as a RecyclerView list in which each group
 * is a header that expands or collapses to show its lines. setData stores the groups and expands
 * each group whose country matches the current line's country. A header tap flips that group's
 * flag and redraws the list, and getItemCountForSection returns rows only for expanded groups.
 * Each row shows a line's details and marks the current line, and a row tap goes to the listener
 * given to setOnItemClick, which must be set before any row is tapped. setData and row binding
 * both read LineRepository.curLine, so it must be non-null by then.
 */
package com.galsatix.vpn.ui.lineselect.adapter

import android.content.Context
import android.graphics.Color
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.valvavio.jiasu.R
import com.jalderio.svpn.database.Profile
import com.galsatix.vpn.adapter.LineAdapter.SectionedRecyclerViewAdapter
import com.galsatix.vpn.bean.TagsEntity
import com.galsatix.vpn.repository.LineRepository
import com.galsatix.vpn.ui.util.HotelUtils

class LineSelectAdapter(private val mContext: Context) : SectionedRecyclerViewAdapter<HeaderHolder, DescHolder, RecyclerView.ViewHolder>() {
    /**
     * A country found in neither key uses the "unkonwn" icon when its header is bound.
     */
    val countryMap : Map<String,Int> = mapOf("香港" to R.mipmap.ic_country_hongkong, "新加坡" to R.mipmap.ic_country_singapore, "德国" to R.mipmap.ic_country_germany, "日本" to R.mipmap.ic_country_japan, "美国" to R.mipmap.ic_country_usa,"unkonwn" to R.mipmap.ic_country_unkonwn)
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * Expansion flags keyed by section index; an index never put reads as false, so groups start
     * collapsed.
     */
    private val mBooleanMap: SparseBooleanArray = SparseBooleanArray()
    var list: ArrayList<TagsEntity> = ArrayList()

    /**
     * Keeps the caller's list itself and does not clear earlier flags, so an index expanded before
     * a new call stays expanded afterwards. For example, if list[2] has the current line's
     * country, section 2 opens expanded.
     */
    fun setData(allTagList: ArrayList<TagsEntity>) {
        this.list = allTagList
        for (i in allTagList.indices) {
            if (allTagList[i].country == LineRepository.curLine!!.ssr_country) {
                mBooleanMap.put(i, true)
            }
        }
        this.notifyDataSetChanged()
    }

    override fun getSectionCount(): Int {
        return if (HotelUtils.isEmpty(list)) 0 else list.size
    }

    // Items are shown only for expanded sections
    override fun getItemCountForSection(section: Int): Int {
        // For example, a section with 3 profiles gives 3 rows while its flag is true, gives 0
        // while it is false, and an empty profile list gives 0 either way.
        var count = list[section].list.size
        if (count >= 1 && !mBooleanMap[section]) count = 0
        // The second condition repeats the check above, so section 0 follows the same
        // expanded-only rule as every other section.
        if (section == 0 && mBooleanMap[section]) count = list[section].list.size
        return if (HotelUtils.isEmpty(list[section].list)) 0 else count
    }

    override fun hasFooterInSection(section: Int): Boolean {
        return false
    }

    override fun onCreateSectionHeaderViewHolder(parent: ViewGroup, viewType: Int): HeaderHolder {
        val view: View = mInflater.inflate(R.layout.country_title_item, parent, false)
        return HeaderHolder(view)
    }

    override fun onCreateSectionFooterViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        return null
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): DescHolder {
        val view = mInflater.inflate(R.layout.country_desc_item, parent, false)
        return DescHolder(view)
    }

    override fun onBindSectionHeaderViewHolder(holder: HeaderHolder, section: Int) {
        // The listener keeps the section index from this bind, and the full refresh updates both
        // this header's arrow and its row count.
        holder.lineAllC.setOnClickListener {
            val isExpanded: Boolean = mBooleanMap.get(section)
            mBooleanMap.put(section, !isExpanded)
            notifyDataSetChanged()
        }
        val country = list[section].country
        if(countryMap.containsKey(country)){
            holder.ivCountry.setImageResource(countryMap[country]!!)
        } else {
            holder.ivCountry.setImageResource(countryMap["unkonwn"]!!)
        }
        holder.tvCountryName.setText(country)
        // The up arrow marks an expanded group and the down arrow a collapsed one.
        holder.ivChange.setBackgroundResource((if (mBooleanMap.get(section)) R.mipmap.ic_line_select_arrow_up else R.mipmap.ic_line_select_arrow_down))
    }

    private var onItemClickListener: OnItemClickListener? = null
    override fun onBindSectionFooterViewHolder(holder: RecyclerView.ViewHolder, section: Int) {}
    override fun onBindItemViewHolder(holder: DescHolder, section: Int, position: Int) {
        val profile = list[section].list[position]
        holder.tv_name.text = profile.ssr_name
        holder.tv_desc.text = profile.node_remark
        try {
            // Color.parseColor throws on a string it cannot parse, and any such failure falls back
            // to white text.
            holder.tv_desc.setTextColor(Color.parseColor(profile.node_remark_color))
        } catch (e: Exception) {
            holder.tv_desc.setTextColor(Color.WHITE)
        }
        holder.tv_person_num.text = profile.line_person_num.toString() + "人"
        holder.tv_rtts.text = profile.rtts.toString() + "ms"
        // Latency bands: below 100 is band 1, 100 to 299 is band 2 and 300 to 4999 is band 3; 5000
        // and above shows "----" with band 4. For example, an rtts of 250 gets color_rtts_2.
        if (profile.rtts < 100) {
            holder.tv_rtts.setTextColor(ContextCompat.getColor(mContext, R.color.color_rtts_1))
            holder.iv_rtts.background = ContextCompat.getDrawable(mContext, R.mipmap.ic_line_select_shalou_1)
        } else if (profile.rtts < 300) {
            holder.tv_rtts.setTextColor(ContextCompat.getColor(mContext, R.color.color_rtts_2))
            holder.iv_rtts.background = ContextCompat.getDrawable(mContext, R.mipmap.ic_line_select_shalou_2)
        } else if (profile.rtts < 5000) {
            holder.tv_rtts.setTextColor(ContextCompat.getColor(mContext, R.color.color_rtts_3))
            holder.iv_rtts.background = ContextCompat.getDrawable(mContext, R.mipmap.ic_line_select_shalou_3)
        } else {
            holder.tv_rtts.text = "----"
            holder.tv_rtts.setTextColor(ContextCompat.getColor(mContext, R.color.color_rtts_4))
            holder.iv_rtts.background = ContextCompat.getDrawable(mContext, R.mipmap.ic_line_select_shalou_4)
        }
        // An rtts of 0 gets band 1 styling above, but both latency views are hidden here.
        holder.iv_rtts.visibility = if (profile.rtts == 0) View.GONE else View.VISIBLE
        holder.tv_rtts.visibility = if (profile.rtts == 0) View.GONE else View.VISIBLE
        // The selected marker is matched by name, not by section or position, so a name that
        // appears in several groups is marked in every one.
        if (profile.ssr_name == LineRepository.curLine!!.ssr_name) {
            tempSection = section
            tempPosition = position
            holder.ivRo.setBackgroundResource(R.mipmap.ic_line_select_pre)
        } else {
            holder.ivRo.setBackgroundResource(R.mipmap.ic_line_select_nor)
        }
        // The listener runs before the redraw, and the marker moves only if the listener changes
        // LineRepository.curLine, because binding compares each row against it.
        holder.root.setOnClickListener {
            onItemClickListener!!.onItemClick(section, position, profile)
            tempSection = section
            tempPosition = position
            notifyDataSetChanged()
        }
    }

    /**
     * Written by both row binding and row taps to hold the section and row of the current or last
     * tapped line.
     */
    private var tempSection = 0
    private var tempPosition = 0
    fun setOnItemClick(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    /**
     * Gets the tapped row's section, its index within that section and its profile.
     */
    interface OnItemClickListener {
        fun onItemClick(section: Int, position: Int, profile: Profile)
    }

    private fun getCountry(imageName: String, img: ImageView) {
        try {
            val field = R.mipmap::class.java.getField(imageName)
            img.setImageResource(field.getInt(field.name))
        } catch (e: Exception) {
        }
    }
}
