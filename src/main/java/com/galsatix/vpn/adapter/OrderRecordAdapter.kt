/*
 * Shows a list of OrderMo records, all using the single item_order_record layout, with no click
 * handling. Each row shows the shop name, the coupon title or a fallback, a formatted time, the
 * total, and a coloured paid or pending status.
 */
package com.galsatix.vpn.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SpanUtils
import com.valvavio.jiasu.R
import com.galsatix.vpn.bean.OrderMo
import com.galsatix.vpn.ui.util.formatNum
import com.galsatix.vpn.ui.util.getDateToString

import java.util.ArrayList

class OrderRecordAdapter(private val context: Context, private val data:ArrayList<OrderMo>) : RecyclerView.Adapter<OrderRecordAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_order_record, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        data[position].apply {
            holder.tvOrderName.text = shop_name
            // The fallback text is used when discount_data is null or its title is null.
            holder.tvOrderCrash.text = discount_data?.title ?: "无"
            // datetime is taken as seconds and multiplied by 1000 to get milliseconds for
            // getDateToString, so 60 becomes 60000.
            holder.tvOrderTime.text = getDateToString(datetime.toLong()*1000)
            // total is converted to Float before formatNum and placed after a currency sign.
            holder.tvOrderMoney.text = SpanUtils().append("¥")
                .append(total.toFloat().formatNum())
                .create()!!
            // Only status 1 counts as paid and gets the first colour. Any other value is shown as
            // pending in grey.
            var color = if (status == 1) "#1AC08E" else "#B0B0B0"

            holder.tvOrderStatus.text = SpanUtils().append(if (status == 1) "已支付" else "待支付")
                .setForegroundColor(Color.parseColor(color))
                .create()!!

        }

    }

    override fun getItemCount(): Int {
       return data.size
    }
    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var tvOrderName: TextView = itemView.findViewById(R.id.tv_order_name)
        var tvOrderCrash: TextView = itemView.findViewById(R.id.tv_order_crash)
        var tvOrderTime: TextView = itemView.findViewById(R.id.tv_order_time)
        var tvOrderMoney: TextView = itemView.findViewById(R.id.tv_order_money)
        var tvOrderStatus: TextView = itemView.findViewById(R.id.tv_order_status)


    }

}
