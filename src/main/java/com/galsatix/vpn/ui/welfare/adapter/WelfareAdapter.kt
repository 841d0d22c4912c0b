/*
 * Binds a list of ShopMo items into rows showing name, description and price, with a mask image on
 * at most one selected row. The caller picks a row through selectPosition(Int), which stores the
 * index and redraws every row, so only the row whose position matches keeps its mask.
 */
package com.galsatix.vpn.ui.welfare.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.valvavio.jiasu.R
import com.galsatix.vpn.bean.ShopMo
import com.galsatix.vpn.ui.util.Utils

class WelfareAdapter(private val context: Context, private val data: ArrayList<ShopMo>) : BaseAdapter() {
    /**
     * Index of the highlighted row; -1 matches no position, so no mask shows. Assigning this
     * property directly skips the redraw that selectPosition(Int) triggers.
     */
    var selectPosition = -1

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        // A recycled row carries its ViewHolder in its tag, so the lookups by id run only once for
        // each inflated view.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_exchange, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        val viewMo = data[position]
        holder.tv_exchange_name.text = viewMo.name
        holder.tv_exchange_des.text = viewMo.info
        holder.tv_exchange_money.text = "${Utils.getNum(viewMo.price)}星币"
        // Both branches set visibility because a reused view keeps the mask state of the row it
        // last showed.
        if (selectPosition == position) {
            holder.iv_bg_mask.visibility = View.VISIBLE
        } else {
            holder.iv_bg_mask.visibility = View.GONE
        }
        return view
    }

    fun selectPosition(position: Int) {
        selectPosition = position
        // Rebinding every row is what hides the mask on the previously selected one.
        notifyDataSetChanged()
    }

    inner class ViewHolder(view: View) {
        var all_exchange: ConstraintLayout = view.findViewById(R.id.all_exchange)
        var tv_exchange_name: TextView = view.findViewById(R.id.tv_exchange_name)
        var tv_exchange_des: TextView = view.findViewById(R.id.tv_exchange_des)
        var tv_exchange_money: TextView = view.findViewById(R.id.tv_exchange_money)
        var iv_bg_mask: ImageView = view.findViewById(R.id.iv_bg_mask)
    }
}
