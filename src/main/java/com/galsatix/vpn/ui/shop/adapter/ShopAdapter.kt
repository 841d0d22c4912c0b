/*
 * Shows the shop items as rows. Each row has the name, the current price, an optional
 * struck-through original price, an info line, a discount badge and a mask overlay that appears
 * only on the selected row. selectPosition holds the chosen index, and selectPosition(Int) updates
 * it and rebinds all visible rows through notifyDataSetChanged. getView either inflates a new row
 * or reuses a recycled one via its tagged ViewHolder, then overwrites every field. Because it
 * overwrites every field, nothing from a previous item stays on a reused row.
 */
package com.galsatix.vpn.ui.shop.adapter

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.valvavio.jiasu.R
import com.galsatix.vpn.bean.ShopMo
import com.galsatix.vpn.ui.util.Utils
import java.util.ArrayList

class ShopAdapter(private val context: Context,private val data: ArrayList<ShopMo>) : BaseAdapter(){

    //默认不选中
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
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_shop, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        val shopMo = data.get(position)
        val content2 = shopMo.content_2

        holder.tv_shop_name.text = shopMo.name
        holder.tv_price_cur.text = "¥${Utils.formatNum(shopMo.price_yuan)}"
        // The check reads content_2.fake_price but the text shows fake_price_yuan. When fake_price
        // is empty the text is cleared, so a recycled row does not show the previous item's
        // original price.
        holder.tv_price_source.text = if(content2.fake_price!="") "¥${Utils.formatNum(shopMo.fake_price_yuan)}" else ""
        val paint = holder.tv_price_source.paint
        // This applies the strike-through flag on every bind, even when the original-price text is
        // empty.
        paint.setFlags(Paint.STRIKE_THRU_TEXT_FLAG)
        holder.tv_shop_tips.text = shopMo.info

        // The badge is shown only when tip is non-empty; its text is not used.
        holder.tv_discount.visibility = if (shopMo.tip != "") View.VISIBLE else View.GONE

        // With the default selectPosition of -1, every row's mask stays GONE.
        holder.iv_bg_mask.visibility = if (selectPosition != position) View.GONE else View.VISIBLE
        return view
    }

    fun selectPosition(position: Int) {
        selectPosition = position
        notifyDataSetChanged()
    }
    inner class ViewHolder(view: View) {
        var iv_bg_mask : ImageView
        var tv_discount : ImageView
        var tv_shop_name : TextView
        var tv_shop_tips : TextView
        var tv_price_cur : TextView
        var tv_price_source : TextView

        init {
           iv_bg_mask = view.findViewById(R.id.iv_bg_mask)
           tv_discount = view.findViewById(R.id.tv_discount)
           tv_shop_name = view.findViewById(R.id.tv_shop_name)
           tv_shop_tips = view.findViewById(R.id.tv_shop_tips)
           tv_price_cur = view.findViewById(R.id.tv_price_cur)
           tv_price_source = view.findViewById(R.id.tv_price_source)
        }
    }
}
