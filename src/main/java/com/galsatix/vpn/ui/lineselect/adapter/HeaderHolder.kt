/*
 * Holds a group header's views: the country name, the country image, the change icon and the
 * container. All are looked up once at construction; a missing id fails there, since each property
 * is non-null.
 */
package com.galsatix.vpn.ui.lineselect.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.valvavio.jiasu.R

//头部
class HeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var tvCountryName: TextView = itemView.findViewById(R.id.tv_country_name)
    var ivChange: ImageView = itemView.findViewById(R.id.iv_change)
    var ivCountry: ImageView = itemView.findViewById(R.id.iv_country)
    var lineAllC: ConstraintLayout = itemView.findViewById(R.id.line_all_c)
}
