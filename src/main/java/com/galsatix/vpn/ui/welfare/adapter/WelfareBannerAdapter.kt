/*
 * Supplies banner rows, each one image taken from a BannerMo's banner field and loaded through the
 * loadImage extension. Recycled views keep their ViewHolder in the tag, so the image view is
 * looked up once per inflation.
 */
package com.galsatix.vpn.ui.welfare.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import com.valvavio.jiasu.R
import com.jalderio.svpn.utils.loadImage
import com.galsatix.vpn.bean.BannerMo

class WelfareBannerAdapter(private val context: Context, private val data: ArrayList<BannerMo>) : BaseAdapter() {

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
            view = LayoutInflater.from(context).inflate(R.layout.item_welfare_banner, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        val viewMo = data[position]
        // loadImage runs on every bind, including for recycled views, so each row requests its own
        // banner instead of showing the one it held before.
        holder.iv_bg.loadImage(viewMo.banner)
        return view
    }

    inner class ViewHolder(view: View) {
        var iv_bg: ImageView = view.findViewById(R.id.iv_bg)
    }
}
