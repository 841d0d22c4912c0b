/*
 * Shows the list of payment channels as rows, each with the channel name and its icon drawn to the
 * left of the text. It marks the one row whose index equals selectPosition by giving it a
 * different background drawable. Calling selectPosition(Int) stores the index and calls
 * notifyDataSetChanged, so every visible row is rebound through getView. getView reuses recycled
 * rows through the ViewHolder kept in each view's tag.
 */
package com.galsatix.vpn.ui.shop.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.valvavio.jiasu.R
import com.galsatix.vpn.bean.PayChannelMo
import java.util.ArrayList

class PayChannelAdapter(private val context: Context, private val data: ArrayList<PayChannelMo>) : BaseAdapter(){

    //默认不选中
    var selectPosition = -1

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    fun selectPosition(position: Int) {
        selectPosition = position
        notifyDataSetChanged()
    }
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_paychannel, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        val pay = data.get(position)
        holder.tv_item_pay_channel.text = pay.pay_name
        val drawable = ContextCompat.getDrawable(context, pay.getChannelIconId())
        // setCompoundDrawables draws the drawable at its existing bounds, so without setting them
        // first the icon would have zero size.
        drawable?.setBounds(0,0,drawable.minimumWidth,drawable.minimumHeight)
        holder.tv_item_pay_channel.setCompoundDrawables(drawable,null,null,null)
        // Both branches set the background so that a recycled row does not keep the highlight from
        // the position it showed before.
        if(selectPosition == position) {
            holder.iv_item_pay_channel_bg.background = ContextCompat.getDrawable(context,R.drawable.back_rect_8_ecf2ff)
        } else {
            holder.iv_item_pay_channel_bg.background = ContextCompat.getDrawable(context,R.drawable.back_rect_8_ededed)
        }
        return view

    }

    inner class ViewHolder(view: View) {
        var tv_item_pay_channel : TextView
        var iv_item_pay_channel_bg : ImageView

        init {
            tv_item_pay_channel = view.findViewById(R.id.tv_item_pay_channel)
            iv_item_pay_channel_bg = view.findViewById(R.id.iv_item_pay_channel_bg)
        }
    }


}
