/*
 * Shows a list of ShopMo exchange offers, each with a name, a button labelled with its points
 * price, and today's remaining exchange count. getItemViewType picks a row type from the row's
 * position, getViewByType turns that type into a layout, and onCreateViewHolder inflates it.
 * ViewHolder looks up the three TextViews once, and onBindViewHolder fills them for each row.
 * setOnItemClickListener must be called before any button is tapped, because the click handler
 * reads the lateinit listener.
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
import com.galsatix.vpn.bean.ShopMo
import com.galsatix.vpn.ui.activity.OnRecyMItemClickListener
import com.galsatix.vpn.ui.util.getNum

import java.util.ArrayList

class AdExchangeAdapter(private val context: Context,private val data:ArrayList<ShopMo>) : RecyclerView.Adapter<AdExchangeAdapter.ViewHolder>() {
    /**
     * Tapping a button before this is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var mOnItemClickListener: OnRecyMItemClickListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {


        val view = LayoutInflater.from(context).inflate(getViewByType(viewType), parent, false)
        return ViewHolder(view)
    }

    /**
     * The first row gets type 1, the last row type 3, and every row between them type 2, so three
     * items give 1, 2, 3. A single item is both first and last, and the first check wins, so it
     * gets 1.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0){
            return 1
        }else if(position == itemCount - 1){
            return 3
        }else{
            return 2
        }
    }


    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        data[position].apply {
            holder.tv_ad_num.text = name
            // The button text is the price passed through getNum, followed by the fixed label.
            holder.tv_btn_ad_change.text ="${price.getNum()}积分兑换"
            // A positive count is drawn as one grey span. Zero or below is split into three spans
            // so that only the number is red.
            if (can_num > 0) {
                holder.tv_ad_exchange_num.text = SpanUtils()
                    .append("今日剩余兑换次数:${can_num}")
                    .setForegroundColor(Color.parseColor("#6F737B"))
                    .create()
            } else {
                holder.tv_ad_exchange_num.text = SpanUtils()
                    .append("今日剩余兑换次数:")
                    .setForegroundColor(Color.parseColor("#6F737B"))
                    .append(can_num.toString())
                    .setForegroundColor(Color.parseColor("#FF6164"))
                    .append("次")
                    .setForegroundColor(Color.parseColor("#6F737B"))
                    .create()
            }
            holder.tv_btn_ad_change.setOnClickListener {
                // Reports the position the row was bound at, together with that item's price.
                mOnItemClickListener.onClick(position, data[position].price)
            }
        }
    }


    fun setOnItemClickListener(onItemClickListener: OnRecyMItemClickListener) {
        mOnItemClickListener = onItemClickListener
    }


    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
       var tv_btn_ad_change: TextView
       var tv_ad_num: TextView
       var tv_ad_exchange_num: TextView


        init {
            tv_btn_ad_change = itemView.findViewById(R.id.tv_btn_ad_change)
            tv_ad_num = itemView.findViewById(R.id.tv_ad_num)
            tv_ad_exchange_num = itemView.findViewById(R.id.tv_ad_exchange_num)

        }
    }
    /**
     * Any type other than 1, 2 or 3 falls back to the first layout.
     */
    fun getViewByType(type:Int):Int{
        return when(type){
            1->{
                R.layout.item_ad_exchnage1
            }
            2->{
                R.layout.item_ad_exchnage2
            }
            3->{
                R.layout.item_ad_exchnage3
            }
            else->{
                R.layout.item_ad_exchnage1
            }

        }

    }
}
