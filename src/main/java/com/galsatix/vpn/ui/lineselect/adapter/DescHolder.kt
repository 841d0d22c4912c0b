/*
 * Caches the views of one line row so a RecyclerView adapter can bind the name, description,
 * person count and rtts text and icon without repeated lookups. Every lookup runs once in the
 * constructor, so the row layout must contain each of these ids.
 */
package com.galsatix.vpn.ui.lineselect.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.valvavio.jiasu.R

class DescHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var root: ConstraintLayout = itemView.findViewById(R.id.root)
    var tv_name: TextView = itemView.findViewById(R.id.tv_name)
    var tv_desc: TextView = itemView.findViewById(R.id.tv_desc)
    var ivRo: ImageView = itemView.findViewById(R.id.iv_ro)
    var tv_person_num: TextView = itemView.findViewById(R.id.tv_person_num)
    var tv_rtts: TextView = itemView.findViewById(R.id.tv_rtts)
    var iv_rtts: ImageView = itemView.findViewById(R.id.iv_rtts)
}
